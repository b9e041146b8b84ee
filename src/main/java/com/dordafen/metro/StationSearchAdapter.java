/*
 * Supplies station suggestions for a text field by searching every station of every line in
 * MyApplication.metroData. The filter builds the list off the UI thread, and publishResults
 * replaces the adapter's items with it and remembers the query. getView then draws each station's
 * display name in its line colour. Rows are tagged with their position plus that query, so a
 * recycled row already showing the same item for the same query is returned untouched.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dordafen.metro.hamburg.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StationSearchAdapter extends ArrayAdapter<JSONObject> {

	static class StationRowHolder {
		private TextView stationName;
		public String tag;
	}

	String lastQuery = "<";

	private int resourceId;
	StationRowHolder holder;
	public MyApplication app;
	
	public StationSearchAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		this.resourceId = layoutResourceId;
		app = (MyApplication)getContext().getApplicationContext();
	}

	@Override
	public Filter getFilter() {
		return searchFilter;
	}

	Filter searchFilter = new Filter() {

		@Override
		public String convertResultToString(Object resultValue)
		{
			String str = "";
			JSONObject station = ((JSONObject) resultValue);

			// This is the text placed in the field when a suggestion is picked: the station's
			// display name.
			str = app.getDisplayString(station,"station_name");

			return str;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			Log.d("filter", "performFiltering start " + constraint.toString());
			FilterResults results = new FilterResults();
			String constraintString = constraint.toString().toLowerCase();
			// Two lists are gathered: stations whose local or English name starts with the query,
			// and stations whose name contains it anywhere. Stations with an empty station_name
			// are skipped.
			ArrayList<JSONObject> result = new ArrayList<JSONObject>();
			ArrayList<JSONObject> resultStart = new ArrayList<JSONObject>();

			try {
				for (int i = 0; i < MyApplication.metroData.getJSONArray("jlines").length(); i++) {
					JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(i);
					for (int ii = 0; ii < line.getJSONArray("stations").length(); ii++) {
						JSONObject station = line.getJSONArray("stations").getJSONObject(ii);
						if (station.getString("station_name").length() > 0) {
							// An empty query adds nothing here but adds every named station to
							// result below, so the whole list is shown.
							if (constraintString != null && constraintString.length() >0 && (station.getString("station_name").toLowerCase().indexOf(constraintString) == 0 || station.getString("station_name_en").toLowerCase().indexOf(constraintString) == 0)) {
								resultStart.add(station);
							}
							if (constraintString == null || constraintString.length() == 0 || station.getString("station_name").toLowerCase().contains(constraintString) || station.getString("station_name_en").toLowerCase().contains(constraintString)) {
								result.add(station);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed station list yields empty results, so publishResults clears the
				// suggestions.
				return new FilterResults();
			}

			// Prefix matches win whenever there is at least one. E.g. for "park", a station named
			// "Parkstraße" hides "Nordpark", which would only show if no name started with "park".
			if (resultStart.size() > 0) {
				results.values = resultStart;
				results.count = resultStart.size();
			} else {
				results.values = result;
				results.count = result.size();
			}

			Log.d("filter", "performFiltering end " + constraint.toString());
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			lastQuery = constraint.toString().toLowerCase();
			clear();

			if (results.count > 0) {
				for (JSONObject station : (ArrayList<JSONObject>)results.values) {
					add(station);
				}
			}
			Log.d("filter", "publishResults end " + constraint.toString());
		}
	};

	@Override
	public View getView(int position, View oldView, ViewGroup oldGroup)
	{
		View row = oldView;

		// E.g. position 2 after the query "ha" gives the tag "2ha".
		String tag = position + lastQuery;

		//Create an object for our holder pattern
		if (row == null) {
			// Create view for list item
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resourceId, null);

			holder = new StationRowHolder();
			holder.stationName = (TextView) row.findViewById(R.id.station_name);
			row.setTag(holder);
		} else {
			holder = (StationRowHolder)row.getTag();
			// Same position and same query means the row already shows this station, so rebinding
			// is skipped.
			if (holder.tag.equals(tag)) {
				Log.d("filter", "reuse: " + tag);
				return row;
			}
		}

		try {
			JSONObject station = getItem(position);
			holder.tag = tag;
			holder.stationName.setText(app.getDisplayString(station,"station_name"));

			JSONObject metroLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));
			holder.stationName.setTextColor(Color.parseColor("#" + metroLine.getString("line_color")));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return row;
	}
	
}
