/*
 * Manages "from" and "to" station text fields, each with a coloured line badge, plus a swap
 * button. Pressing Go or swap posts "route" on EventBus. Incoming bus messages fill or clear the
 * fields from the station ids held in MyApplication and the station data, hide the keyboard, and
 * show or hide the badges. The fragment listens to the bus only while resumed, and views are
 * looked up in onActivityCreated, which must run before any message is handled.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.hamburg.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroToolbar extends Fragment {

    View rootView;
    InstantAutoComplete fromField;
    TextView fromLineMark;
    InstantAutoComplete toField;
    TextView toLineMark;
    ImageButton swapButton;
    /**
     * Taken from the application context in onActivityCreated.
     */
    public MyApplication app;

    public MetroToolbar() {
        super();
    }

    /**
     * Only posts "route"; this fragment's own handler also receives it and drops field focus.
     */
    public void requestRoute() {
        EventBus.getDefault().post(new MessageEvent("route"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so messages posted while paused are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();
        app = (MyApplication)getActivity().getApplicationContext();

        fromField = (InstantAutoComplete) rootView.findViewById(R.id.from);
        fromField.setTag("from");
        fromLineMark = (TextView)rootView.findViewById(R.id.fromLineMark);
        // Both badge backgrounds must be GradientDrawable shapes; they start red and blue.
        GradientDrawable circle = (GradientDrawable) fromLineMark.getBackground();
        circle.setColor(Color.RED);
        toLineMark = (TextView)rootView.findViewById(R.id.toLineMark);
        circle = (GradientDrawable) toLineMark.getBackground();
        circle.setColor(Color.BLUE);
        // The Go action clears focus, hides the keyboard and requests a route; any other action
        // returns false so the default handling runs.
        fromField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    fromField.clearFocus();
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    requestRoute();
                    return true;
                }
                return false;
            }
        });

        toField = (InstantAutoComplete) rootView.findViewById(R.id.to);
        toField.setTag("to");
        toField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    toField.clearFocus();
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    requestRoute();
                    return true;
                }
                return false;
            }
        });
        swapButton = (ImageButton) rootView.findViewById(R.id.swap);
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps only the two id fields in MyApplication. The text fields are redrawn
                // through setFrom and setTo, which this fragment handles, and the route request
                // follows 500 ms later.
                String swapString = MyApplication.fromStationId;
                MyApplication.fromStationId = MyApplication.toStationId;
                MyApplication.toStationId = swapString;
                app.interstitialCount = 1;
                EventBus.getDefault().post(new MessageEvent("setFrom."+MyApplication.fromStationId));
                EventBus.getDefault().post(new MessageEvent("setTo."+MyApplication.toStationId));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        requestRoute();
                    }
                }, 500);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        // Splits on a dot, so "setFrom.12" gives ["setFrom", "12"], while a name without a dot
        // gives one element.
        String[] eventData = event.eventName.split("\\.");
        // Both "clearFocus" and "route" drop focus and hide the keyboard for whichever field has
        // focus.
        if (event.eventName.equals("clearFocus") || event.eventName.equals("route")) {
            if (fromField.isFocused()) {
                fromField.clearFocus();
                InputMethodManager imm = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            if (toField.isFocused()) {
                toField.clearFocus();
                InputMethodManager imm = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
        if (event.eventName.equals("cancelRoute")) {
            fromField.setText("");
            fromLineMark.setText("");
            fromLineMark.setVisibility(View.GONE);
            toField.setText("");
            toLineMark.setText("");
            toLineMark.setVisibility(View.GONE);
        }
        if (event.eventName.equals("showMarkFrom")) {
            // A badge is shown only if it already has text; otherwise it stays hidden.
            if (((fromLineMark.getText() != null))&&(fromLineMark.getText().length() > 0)) {
                fromLineMark.setVisibility(View.VISIBLE);
            } else {
                fromLineMark.setVisibility(View.GONE);
            }
        }
        if (event.eventName.equals("showMarkTo")) {
            if (((toLineMark.getText() != null))&&(toLineMark.getText().length() > 0)) {
                toLineMark.setVisibility(View.VISIBLE);
            } else {
                toLineMark.setVisibility(View.GONE);
            }
        }
        if (event.eventName.equals("hideMarkFrom")) {
            fromLineMark.setVisibility(View.GONE);
        }
        if (event.eventName.equals("hideMarkTo")) {
            toLineMark.setVisibility(View.GONE);
        }
        if (eventData[0].equals("setFrom")) {
            try {
                // A bare "setFrom" or an id of "0" clears the field. Otherwise the station is
                // looked up by MyApplication.fromStationId, not by the id in the message, so that
                // id must be set before posting. An unknown id throws JSONException, and the trace
                // is printed.
                if ((eventData.length==1)||(eventData[1].equals("0"))){
                    fromField.setText("");
                    fromLineMark.setText("");
                    fromLineMark.setVisibility(View.GONE);
                } else {
                    JSONObject fromCode = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.fromStationId);
                    fromField.setText(app.getDisplayString(fromCode, "station_name"));
                    app.styleLineMark(fromCode.getString("line_id"), fromLineMark);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (eventData[0].equals("setTo")) {
            try {
                // Follows the same rules as setFrom, using MyApplication.toStationId.
                if ((eventData.length==1)||(eventData[1].equals("0"))){
                    toField.setText("");
                    toLineMark.setText("");
                    toLineMark.setVisibility(View.GONE);
                } else {
                    JSONObject toCode = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.toStationId);
                    toField.setText(app.getDisplayString(toCode, "station_name"));
                    app.styleLineMark(toCode.getString("line_id"), toLineMark);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_metro_toolbar, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
