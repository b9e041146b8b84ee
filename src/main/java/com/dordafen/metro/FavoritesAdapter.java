/*
 * Lists saved favourite routes in a RecyclerView and hands the chosen one back to the MainFav
 * activity that hosts it. onCreateViewHolder rebuilds the adapter's own favorites array from the
 * shared MyApplication.favorites object. It copies each entry, adds its map key under "key" and
 * orders the entries by descending "n". onBindViewHolder reads that array by position, loads each
 * entry into a MapLayer and fills the row. Each row's view tag holds the favourite's key, which
 * the click listener returns as the "fav" extra before finishing the activity.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.hamburg.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavViewHolder> {

	private Context context;
	private MyApplication app;
	private JSONArray favorites;

	public FavoritesAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Returns a new array sorted by the numeric value of key, largest first. An entry without the
	 * key counts as 0, and a value that cannot be read as a long makes that comparison report
	 * equal. For n values 3, 7 and one missing, the order becomes 7, 3, missing.
	 */
	public static JSONArray sortByKey(JSONArray array, final String key) throws JSONException
	{
		List<JSONObject> jsons = new ArrayList<JSONObject>();

		for (int i = 0; i < array.length(); i++) {
			jsons.add(array.getJSONObject(i));
		}

		if (jsons.size() > 0) {
			Collections.sort(jsons, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {

					long v1 = 0;
					long v2 = 0;
					try {
						if (lhs.has(key)) {
							v1 = lhs.getLong(key);
						}
						if (rhs.has(key)) {
							v2 = rhs.getLong(key);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return 0;
					}

					return Long.compare(v2, v1);
				}
			});
		}
		return new JSONArray(jsons);
	}

	@Override
	public int getItemCount() {
		return MyApplication.favorites.length();
	}

	@Override
	public void onBindViewHolder(final FavViewHolder holder, final int position) {

		MapLayer layer = new MapLayer();
		try {
			layer.load(favorites.getJSONObject(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		holder.from.setText(app.getDisplayString(layer.fromStation, "station_name"));
		try {
			// Each station name takes its line's colour, looked up in metroData by the station's
			// line_id and prefixed with # for Color.parseColor.
			holder.from.setTextColor(Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(layer.fromStation.getString("line_id")).getString("line_color")));
			holder.to.setTextColor(Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(layer.toStation.getString("line_id")).getString("line_color")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.itemView.setTag(favorites.optJSONObject(position).optString("key"));
		holder.to.setText(app.getDisplayString(layer.toStation, "station_name"));

		// One decimal in the default locale, e.g. 12.34 is shown as "12.3 km".
		holder.distance.setText(String.format("%.1f km", layer.distanceKm));
		holder.time.setText(layer.travelTime);
		holder.price.setText(layer.fare);

		holder.diagram.setData(layer);
		holder.diagram.mirrored = true;
	}

	@Override
	public FavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		app = (MyApplication) parent.getContext().getApplicationContext();

		favorites = new JSONArray();

		try {
			Iterator<String> iter = MyApplication.favorites.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// Parsing the serialized entry gives an independent copy, so adding "key" leaves
				// the shared favorites object unchanged.
				JSONObject fav = new JSONObject(MyApplication.favorites.getJSONObject(key).toString());
				fav.put("key", key);
				favorites.put(fav);
			}


			favorites = sortByKey(favorites, "n");

		} catch (Exception ex) {

		}

		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_layout, parent, false);
		v.setOnClickListener(clickListener);

		return new FavViewHolder(v);
	}

	public static class FavViewHolder extends RecyclerView.ViewHolder {

		public View view;
		public TextView from;
		public TextView to;
		public DiagramView diagram;
		public TextView distance;
		public TextView time;
		public TextView price;

		public FavViewHolder(View itemView) {
			super(itemView);
			view = itemView;

			from = (TextView) itemView.findViewById(R.id.from);
			to = (TextView) itemView.findViewById(R.id.to);
			diagram = (DiagramView) itemView.findViewById(R.id.diagram);

			distance = (TextView) itemView.findViewById(R.id.vDist);
			time = (TextView) itemView.findViewById(R.id.vTime);
			price = (TextView) itemView.findViewById(R.id.vPrice);
		}
	}
	private class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent resultIntent = new Intent();
			// This cast only succeeds when the adapter was created with the MainFav activity as
			// its context.
			MainFav parentActivity = (MainFav)context;
			resultIntent.putExtra("fav", v.getTag().toString());
			parentActivity.setResult(Activity.RESULT_OK, resultIntent);
			parentActivity.finish();
		}
	}

	private final View.OnClickListener clickListener = new ItemClickListener();

}
