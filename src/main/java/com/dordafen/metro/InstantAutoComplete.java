/*
 * A station text field that opens the station list on focus without any typing and reports choices
 * through EventBus. Its tag decides which end it edits: "from" writes the start id and any other
 * tag writes the destination id. Choosing a station posts setFrom or setTo with the id, then a
 * show-mark event, then a route request, in that order. Clearing the text blanks that id and posts
 * a hide-mark event and softCancelRoute.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dordafen.metro.hamburg.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

// Station field of the toolbar: lists the stations as soon as it gets focus; picking one sets the route's
// start (tag "from") or destination (tag "to"), shows its line mark and asks for the route; emptying it drops them.
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new StationSearchAdapter(context, R.layout.station_row));
        setSelectAllOnFocus(true);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Adapter items are station JSON objects. A missing station_id throws and is
                    // only logged, so no event is posted.
                    String stationId = ((JSONObject) getAdapter().getItem(position)).getString("station_id");
                    if ("from".equals(getTag())) {
                        MyApplication.fromStationId = stationId;
                        EventBus.getDefault().post(new MessageEvent("setFrom." + stationId));
                    } else {
                        MyApplication.toStationId = stationId;
                        EventBus.getDefault().post(new MessageEvent("setTo." + stationId));
                    }
                    EventBus.getDefault().post(new MessageEvent("from".equals(getTag()) ? "showMarkFrom" : "showMarkTo"));
                    // The route request comes last, after the id is stored in the shared field, so
                    // the planner sees the station just picked.
                    EventBus.getDefault().post(new MessageEvent("route"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only when the field is emptied, not for the empty text that TextView's constructor sets.
        if (text.length() > 0 || lengthBefore == 0) return;
        if ("from".equals(getTag())) {
            MyApplication.fromStationId = "";
        } else {
            MyApplication.toStationId = "";
        }
        EventBus.getDefault().post(new MessageEvent("from".equals(getTag()) ? "hideMarkFrom" : "hideMarkTo"));
        EventBus.getDefault().post(new MessageEvent("softCancelRoute"));
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Filters with empty text as soon as focus arrives, so the list is ready before anything
        // is typed.
        if (focused) performFiltering("", 0);
    }

    @Override
    public boolean performClick() {
        // A tap on an already focused field reopens a dismissed dropdown; the first tap is covered
        // by the focus handler.
        if (hasFocus() && !isPopupShowing()) showDropDown();
        return super.performClick();
    }
}
