/*
 * Holds one planned route: its stations, ids, items, fare, time, distance and per-line segment
 * data, converted to and from JSON. toJson writes each field under a fixed name and load reads the
 * same names back, so the two must be changed together. serialize and deserialize wrap them as
 * strings. key is never stored; load rebuilds it from rawRoute.
 */
package com.dordafen.metro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One planned route, as RoutePlanner fills it; saved as JSON for favourites and between starts.
 */
public class MapLayer {
    /**
     * The set of raw route entries. Because load rebuilds it from rawRoute, two routes with the
     * same entries get equal keys whatever their order.
     */
    public Set<String> key = new HashSet<>();
    public JSONObject fromStation, toStation;
    public ArrayList<String> rawRoute;
    public ArrayList<String> routeIds;
    public ArrayList<JSONObject> routeItems;
    public Set<String> routeAndCrossStations;
    public String fare = "", travelTime = "";
    public int travelSeconds, transferCount, lineCount;
    public double distanceKm;
    public ArrayList<Integer> segmentCounts;
    public ArrayList<String> segmentColors;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // routeAndCrossStations is stored under the name cost, which load reads back. A
            // failing put, such as a NaN distance, stops the chain and is only logged, so the
            // fields written so far are returned.
            json.put("fromStation", fromStation).put("toStation", toStation)
                    .put("rawRoute", new JSONArray(rawRoute)).put("routeIds", new JSONArray(routeIds))
                    .put("routeItems", new JSONArray(routeItems)).put("cost", new JSONArray(routeAndCrossStations))
                    .put("fare", fare).put("travelTime", travelTime).put("travelSeconds", travelSeconds)
                    .put("distanceKm", distanceKm).put("transferCount", transferCount).put("lineCount", lineCount)
                    .put("segmentCounts", new JSONArray(segmentCounts)).put("segmentColors", new JSONArray(segmentColors));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Every field is required. A missing name throws JSONException, and the fields assigned before
     * it stay overwritten.
     */
    public void load(JSONObject json) throws JSONException {
        fromStation = json.getJSONObject("fromStation");
        toStation = json.getJSONObject("toStation");
        rawRoute = strings(json.getJSONArray("rawRoute"));
        routeIds = strings(json.getJSONArray("routeIds"));
        routeItems = new ArrayList<>();
        JSONArray items = json.getJSONArray("routeItems");
        for (int i = 0; i < items.length(); i++) routeItems.add(items.getJSONObject(i));
        // Read back as a set, so duplicates collapse and the order is lost.
        routeAndCrossStations = new HashSet<>(strings(json.getJSONArray("cost")));
        fare = json.getString("fare");
        travelTime = json.getString("travelTime");
        travelSeconds = json.getInt("travelSeconds");
        distanceKm = json.getDouble("distanceKm");
        transferCount = json.getInt("transferCount");
        lineCount = json.getInt("lineCount");
        segmentCounts = new ArrayList<>();
        JSONArray counts = json.getJSONArray("segmentCounts");
        for (int i = 0; i < counts.length(); i++) segmentCounts.add(counts.getInt(i));
        segmentColors = strings(json.getJSONArray("segmentColors"));
        key = new HashSet<>(rawRoute);
    }

    public String serialize() {
        return toJson().toString();
    }

    public void deserialize(String text) throws JSONException {
        load(new JSONObject(text));
    }

    /**
     * getString converts non-string elements, so a number 5 becomes "5".
     */
    static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }
}
