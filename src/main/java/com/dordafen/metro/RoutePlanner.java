/*
 * Plans up to four alternative metro routes between two stations from the app's shared JSON
 * network data, and publishes them as MapLayer entries in MyApplication.mapLayers. For each plan
 * step, planRoutes rebuilds a graph from scratch: addNode creates nodes on demand, expandNode adds
 * track and cross edges, and repeated relaxation passes lower node costs outward from the
 * zero-cost start nodes. The cheapest reached destination node is traced back through parent
 * indices, and every transfer on that path queues a new exclusion set in plans, so later steps are
 * forced around those transfers. Each accepted path is turned into display items, per-zone
 * distances, a fare computed from the "rules" array, a travel time and colour segments, and the
 * final list is sorted to favour fewer transfers. The methods share the fields stations, lines,
 * nodes, nodeCount, excluded and toGroups, which planRoutes must fill before it calls addNode or
 * expandNode.
 */
package com.dordafen.metro;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dordafen.metro.hamburg.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one planning run; planRoutes writes its results into static MyApplication
 * fields instead of returning them.
 */
public class RoutePlanner {

    /**
     * Station ids used as keys into the "stations" JSON object; toId is the requested destination.
     */
    public String fromId;
    public String toId;
    static String logTag = "route";

    /**
     * Station objects keyed by station id and line objects keyed by line id, both taken from
     * MyApplication.metroData at the start of planRoutes; addNode and expandNode read them.
     */
    JSONObject stations;
    JSONObject lines;

    /**
     * Start station plus the stations crossing it, up to two levels deep; insertion order decides
     * the order in which start nodes are created.
     */
    LinkedHashSet<String> fromStations;
    /**
     * Destination station plus its crossing stations, collected the same way; any of them counts
     * as reaching the destination.
     */
    LinkedHashSet<String> toStations;
    /**
     * Line ids of the destination stations.
     */
    LinkedHashSet<String> toLines;
    /**
     * Non-"0" line groups of the destination stations; expandNode uses them to prefer transfers
     * that lead toward the destination.
     */
    LinkedHashSet<String> toGroups;

    /**
     * Default transfer time in minutes, replaced by config "transfer" when present; it is
     * converted to seconds for edge weights.
     */
    int transferMinutes = 5;
    private Context context;
    private MyApplication app;

    /**
     * Queue of exclusion sets discovered while tracing routes; plan step n (n >= 1) runs with
     * plans.get(n - 1) as its exclusions.
     */
    ArrayList<Set> plans;
    /**
     * Station ids that the current plan step may not use as start nodes or as transfer targets.
     */
    Set<String> excluded;

    /**
     * Only stores the inputs; all work happens in planRoutes. The application context is cast to
     * MyApplication for display-string and JSON helpers.
     */
    public RoutePlanner(Context context, String fromId, String toId) {
        this.fromId = fromId;
        this.toId = toId;
        this.context = context;
        app = ((MyApplication)context.getApplicationContext());
    }

    /**
     * Directed edge between two node indices. isTransfer is 1 only for cross edges that charge
     * transfer time.
     */
    class Edge {
        int target;
        /**
         * Weight is in seconds, so node costs are total travel seconds.
         */
        int weight;     // seconds between nodes
        int isTransfer;
    }

    /**
     * One graph node per station id in the current plan step, with its outgoing edges and its
     * relaxation state.
     */
    class RouteNode {
        String stationId;
        String lineId;
        boolean noCross;
        /**
         * edges and edgeCount are increased together; the relaxation loop iterates up to
         * edgeCount.
         */
        ArrayList<Edge> edges = new ArrayList< Edge > ();
        int edgeCount;
        /**
         * Copied from the isTransfer of the edge that last lowered this node's cost, so the route
         * trace can tell where a transfer happened.
         */
        int viaTransfer;

        /**
         * Integer.MAX_VALUE means unreached; start nodes are set to 0.
         */
        int cost;       // node cost, sum of edge weights from start
        /**
         * Set when the node first receives a cost and never cleared during a step, so a reached
         * node re-relaxes its edges on every pass.
         */
        boolean updated;
        /**
         * Guards expandNode so that the edges of a node are built only once per plan step.
         */
        boolean expanded;
        /**
         * Index of the predecessor in nodes, or -1 for start nodes and unreached nodes.
         */
        int parent;     // parent index in nodes array

        @Override
        public String toString() {
            return "#" + stationId + ", done: " + updated;
        }
    }

    /**
     * Graph for the current plan step; cleared at the start of each step. nodeCount bounds the
     * loops over it and grows while nodes are appended.
     */
    ArrayList<RouteNode> nodes;
    int nodeCount = 0;
    /**
     * Field used as the index of the relaxation loop in planRoutes.
     */
    int cursor = 0;

    // return index of added node.
    // provide existing index if found
    int addNode (String stationId) {

        // Search existing station
        for (int i=0; i<nodeCount; i++) {
            // Linear scan, so each station id maps to a single node within a step; for example,
            // asking twice for station "42" returns the same index.
            if (nodes.get(i).stationId.equals(stationId)) {
                return i;
            }
        }

        try {
            // The station's line_id selects its line object; a missing key throws JSONException
            // and is caught below.
            JSONObject node = stations.getJSONObject(stationId);
            JSONObject line = lines.getJSONObject( node.getString("line_id") );

            RouteNode n = new RouteNode();

            n.lineId = node.getString("line_id");
            // A nonzero "nocross" value marks the node as nocross; expandNode uses this to make
            // transfers between nocross and regular nodes free.
            n.noCross = (0 != node.getInt("nocross"));

            line.getString("line_group");

            n.stationId = stationId;
            // MAX_VALUE ensures that any real path cost is lower, so the first relaxation that
            // reaches this node always updates it.
            n.cost = Integer.MAX_VALUE;
            n.parent = -1;

            nodes.add(n);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Return new item index
        return ++nodeCount -1;
    }

    // Expand edges for node index
    void expandNode (int sourceIndex) {

        // Builds at most one forward edge, one backward edge and a set of cross edges for the
        // node, then marks it expanded.
        RouteNode node = nodes.get(sourceIndex);

        try {
            JSONObject station = stations.getJSONObject(node.stationId);

            // Put existing one edge (forward or backward)
            int transport = station.getInt("m");

            // "0" in next_station_id or parent_station_id means there is no neighbour in that
            // direction.
            String nextId = station.getString("next_station_id");

            // Travel mode "m": 0 allows both directions, 1 allows only the forward edge to
            // next_station_id, and 2 allows only the backward edge to parent_station_id.
            if ((transport == 0 || transport == 1) && !nextId.equals("0")) {
                Edge e = new Edge();
                // The forward edge costs this station's time_sec, which is the travel time from
                // this station to its next station.
                e.weight = station.getInt("time_sec");
                e.target = addNode(nextId);
                node.edges.add(e);
                node.edgeCount++;
            }

            String parentId = station.getString("parent_station_id");

            if ((transport == 0 || transport == 2) && !parentId.equals("0")) {
                Edge e = new Edge();
                // The backward edge reuses the parent's time_sec because the parent holds the time
                // of the segment between the two stations, so both directions of a segment cost
                // the same.
                e.weight = stations.getJSONObject(parentId).getInt("time_sec");
                e.target = addNode(parentId);
                node.edges.add(e);
                node.edgeCount++;
            }

            // Cross edges
            if (station.getInt("tunnel") == 0) {

                // Cross edges are built only for stations whose "tunnel" is 0; stationsToAddR
                // collects the cross stations in destination line groups.
                Set stationsToAdd = new HashSet();
                Set stationsToAddR = new HashSet();

                if (station.has("cross")) {

                    JSONArray cross = station.getJSONArray("cross");

                    // 1. Collect cross stations that are not excluded and not marked with d = 1
                    for (int k = 0; k < cross.length(); k++) {

                        // Excluded stations get no transfer edge, which forces this plan step to
                        // route around the transfers chosen for it.
                        if (!excluded.contains(cross.getString(k))) {

                            JSONObject s2 = stations.getJSONObject(cross.getString(k));

                            // Cross stations marked d = 1 never receive an edge from here.
                            if (s2.getInt("d") != 1) {
                                stationsToAdd.add(cross.getString(k));

                                // 1.1. Mark stations whose line group leads to the destination
                                String group = lines
                                        .getJSONObject(s2.getString("line_id"))
                                        .getString("line_group");

                                // For example, with toGroups {5}, a cross station on a group-5
                                // line goes into both sets, while one on a group-2 line goes only
                                // into stationsToAdd.
                                if (toGroups.contains(group)) {
                                    stationsToAddR.add(cross.getString(k));
                                }
                            }
                        }
                    }

                    // 2. Prefer the destination-group stations if there are any
                    if (stationsToAddR.size() > 0) {
                        // When any cross station leads into a destination group, only those
                        // stations get edges; in the example above only the group-5 station would
                        // be kept.
                        stationsToAdd = stationsToAddR;
                    }

                }

                // 3. Add transfer edges

                for (Object key : stationsToAdd) {

                    // Each transfer costs transferMinutes * 60 seconds by default, for example 5
                    // minutes becomes 300.
                    Edge e = new Edge();
                    e.weight = transferMinutes * 60;
                    e.isTransfer = 1;

                    // try custom weight
                    if (station.has("ct")) {
                        // "ct" on the source station maps a target station id to a custom transfer
                        // time in minutes; for example, 3 gives a 180-second edge.
                        JSONObject ct = station.getJSONObject("ct");
                        if (ct.has((String) key)) {
                            e.weight = ct.getInt((String) key)*60;
                        }
                    }

                    // May append a new node, which is expanded later when the relaxation loop
                    // reaches its index.
                    int addedNodeIndex = addNode((String)key);

                    // No transfer cost between nocross and regular stations
                    boolean n1nc = node.noCross;
                    boolean n2nc = nodes.get(addedNodeIndex).noCross;

                    // Exactly one of the two nodes is nocross; such a move is free and is not
                    // counted as a transfer.
                    if ((n1nc && !n2nc) || (!n1nc && n2nc)) {
                        e.weight = 0;
                        e.isTransfer = 0;
                    }

                    // Same line: no transfer cost
                    if (nodes.get(sourceIndex).lineId.equals(nodes.get(addedNodeIndex).lineId) ) {
                        // A cross edge to a station on the same line costs nothing and is not a
                        // transfer.
                        e.weight = 0;
                        e.isTransfer = 0;
                    }

                    e.target = addedNodeIndex;
                    // The edge is stored on the source node, so only this direction is added here;
                    // the reverse edge is created when the target is expanded.
                    nodes.get(sourceIndex).edges.add(e);
                    nodes.get(sourceIndex).edgeCount++;
                }
            }

            // Mark node as expanded
            nodes.get(sourceIndex).expanded = true;

        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }


    // Route planning routine
    //
    // Each plan step searches the cheapest route while skipping
    // the stations excluded for that step; transfers used by a found
    // route become exclusions for the following steps.


    public void planRoutes() {

        // Runs the whole pipeline: builds the start and destination sets, runs up to 16 plan
        // steps, formats each accepted route and sorts the results.
        Log.d(logTag, "Route begin");

        // Tells EventBus subscribers to reset their route display before the results are rebuilt.
        EventBus.getDefault().post(new MessageEvent("resetRoute"));

        // Previous results are dropped here, so they are gone even if planning fails later.
        MyApplication.selectedIndex = -1;
        MyApplication.mapLayers.clear();

        // A missing or unreadable "transfer" setting leaves the current transferMinutes value
        // unchanged.
        try {if (MyApplication.config.has("transfer")) transferMinutes = MyApplication.config.getInt("transfer");} catch (JSONException ex) {};

        try {

            // Fill start and finish stations
            lines       = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines");
            // Binds the shared station and line tables that addNode and expandNode read.
            stations    = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
            JSONObject station;

            station = stations.getJSONObject(fromId);
            // Writes line_color into the shared station object itself, so the value stays in
            // metroData after this call.
            station.put("line_color", lines.getJSONObject( station.getString("line_id") ).getString("line_color"));
            MyApplication.fromStation = station;

            station = stations.getJSONObject(toId);
            station.put("line_color", lines.getJSONObject( station.getString("line_id") ).getString("line_color"));
            MyApplication.toStation = station;

            // The same station object already stored as MyApplication.fromStation.
            JSONObject fromStation = stations.getJSONObject(fromId);

            // Line of the start station; reused below as the current line while formatting routes
            JSONObject thisLine = lines.getJSONObject(fromStation.getString("line_id"));

            // Collect start and destination station sets
            fromStations = new LinkedHashSet<>();
            // New sets for each call, so nothing carries over from an earlier run.
            toStations = new LinkedHashSet<>();
            toLines = new LinkedHashSet<>();
            toGroups = new LinkedHashSet<>();

            // Collect from station and all cross stations

            fromStations.add(fromId);

            // Crossings are followed two levels deep, and only through stations with tunnel 0; for
            // example, if A crosses B and B crosses C, fromStations becomes {A, B, C}, and the set
            // drops repeats such as A listed again under B.
            if (stations.getJSONObject(fromId).has("cross") && (stations.getJSONObject(fromId).getInt("tunnel") == 0)) {
                JSONArray cross = stations.getJSONObject(fromId).getJSONArray("cross");
                for (int i=0; i<cross.length(); i++) {
                    fromStations.add( cross.getString(i) );

                    // double-level cross

                    if (stations.getJSONObject( cross.getString(i) ).has("cross") && (stations.getJSONObject( cross.getString(i) ).getInt("tunnel") == 0)) {
                        JSONArray cross1 = stations.getJSONObject( cross.getString(i) ).getJSONArray("cross");
                        for (int j=0; j<cross1.length(); j++) {
                            fromStations.add(cross1.getString(j));
                        }
                    }
                }
            }

            Log.d(logTag, "allFrom = " + fromStations.toString());

            // Collect to station and all cross stations

            toStations.add(toId);

            // The destination's cross list is read first, but it is used only when the
            // destination's tunnel is 0; the second level follows the same rule.
            if (stations.getJSONObject(toId).has("cross")) {
                JSONArray cross = stations.getJSONObject(toId).getJSONArray("cross");

                if (stations.getJSONObject(toId).getInt("tunnel") == 0) {
                    for (int i = 0; i < cross.length(); i++) {
                        toStations.add(cross.getString(i));

                        // double-level cross

                        if (stations.getJSONObject( cross.getString(i) ).has("cross") && (stations.getJSONObject(cross.getString(i)).getInt("tunnel") == 0)) {
                            JSONArray cross1 = stations.getJSONObject(cross.getString(i)).getJSONArray("cross");
                            for (int j = 0; j < cross1.length(); j++) {
                                toStations.add(cross1.getString(j));
                            }
                        }
                    }
                }
            }

            Log.d(logTag, "allTo = " + toStations.toString());

            // Fill set of to-lines
            for (String key : toStations) {
                // Each destination station adds its line id to toLines and its line group to
                // toGroups.
                JSONObject s2 = stations.getJSONObject(key);
                toLines.add(s2.getString("line_id"));

                // Set of groups
                String group = lines
                        .getJSONObject(s2.getString("line_id"))
                        .getString("line_group");

                // Group "0" means the line has no group, so it is left out and cannot trigger the
                // destination-group preference.
                if (!group.equals("0")) toGroups.add(group);
            }

            Log.d(logTag, "toLines = " + toLines.toString());
            Log.d(logTag, "toGroups = " + toGroups.toString());

            // bestCost is the cheapest route time over all steps so far; firstHops is the transfer
            // count of the first accepted route.
            int bestCost = Integer.MAX_VALUE;               // Best route time found so far
            int planStep = -1;
            int firstHops = -1;

            // Step 0 runs with no exclusions.
            excluded = new HashSet<>();
            nodes = new ArrayList<>();
            plans = new ArrayList<>();

            // Up to 16 plan steps
            for (int ps=0; ps<16; ps++) {

                // The graph is rebuilt each step because the exclusions change which start nodes
                // and cross edges exist.
                nodes.clear();

                planStep ++;

                // Get exclude plan for this step
                if (planStep > 0) {
                    // Stops when no exclusion set is queued for this step; for example, step 2
                    // needs at least two entries in plans.
                    if (planStep > plans.size()) break;
                    // The step uses the queued set as its exclusions; sets created from it copy
                    // it, so they keep these exclusions and add one more station.
                    excluded = plans.get(planStep-1);
                }

                Log.d(logTag, "Plan step "+planStep+" X:"+excluded.toString());

                // Resets the counters that addNode and the relaxation loop rely on, to match the
                // cleared list.
                nodeCount = 0;
                cursor = 0;

                // Add starting nodes
                for (String key : fromStations) {
                    // Excluded start stations get no node; if every start station is excluded, no
                    // node is reached and this step produces nothing.
                    if (!excluded.contains(key)) {
                        int index = addNode(key);
                        RouteNode startNode = nodes.get(index);
                        // Cost 0 marks a start node; the route trace stops at the first node with
                        // cost 0.
                        startNode.stationId = key;
                        startNode.cost = 0;
                        startNode.updated = true;
                    }
                }

                // Find route to any toLine

                int loop = 0;

                // Up to ten relaxation passes; the loop stops early after a pass that changes no
                // cost.
                for (loop = 0; loop<10; loop++) {

                    // Loop through all nodes until no changes occurs
                    boolean hasUpdates = false;

                    // nodeCount is re-read on each iteration, so nodes appended by expandNode
                    // during a pass are visited later in the same pass, which lets one pass spread
                    // over many hops.
                    for (cursor = 0; cursor < nodeCount; cursor++) {

                        // Expand node
                        if (!nodes.get(cursor).expanded) expandNode(cursor);

                        // Update child routes
                        if (nodes.get(cursor).updated) {

                            // Only nodes that have been reached have a meaningful cost to
                            // propagate.
                            int sourceWeight = nodes.get(cursor).cost;

                            for (int k = 0; k < nodes.get(cursor).edgeCount; k++) {

                                // For example, a node with cost 120 and an edge of weight 300
                                // offers 420, which replaces MAX_VALUE or any cost above 420.
                                int neighbor = nodes.get(cursor).edges.get(k).target;

                                // Calculate other route cost
                                int newWeight = sourceWeight + nodes.get(cursor).edges.get(k).weight;

                                // New route chosen
                                if (newWeight < nodes.get(neighbor).cost) {

                                    // New node routes

                                    nodes.get(neighbor).cost = newWeight;

                                    // And put update flag
                                    nodes.get(neighbor).updated = true;

                                    // Put parent
                                    nodes.get(neighbor).parent = cursor;

                                    // Remember whether the node was reached by a transfer
                                    nodes.get(neighbor).viaTransfer = nodes.get(cursor).edges.get(k).isTransfer;

                                    // Not stabilized yet
                                    hasUpdates = true;
                                }
                            }
                        }
                    }

                    // A pass without any improvement means the costs are stable.
                    if (!hasUpdates) break;
                }

                // Find minimum cost node out of all target stations
                // and remember position

                Iterator<String> toIterator = toStations.iterator();

                // bestTarget becomes the cheapest reached node among all destination stations.
                int bestCostPlan = Integer.MAX_VALUE;
                int bestTarget = -1;

                while (toIterator.hasNext()) {
                    // addNode returns the existing node, or appends an unreached one whose updated
                    // flag is false, so the check below skips it.
                    int tryStation = addNode(toIterator.next());

                    // Ties keep the destination station that comes first in toStations.
                    if (nodes.get(tryStation).updated) {
                        if (bestCostPlan > nodes.get(tryStation).cost) {
                            bestTarget = tryStation;
                            bestCostPlan = nodes.get(tryStation).cost;
                        }
                    }
                }

                // Have at least one route
                //
                if (bestCostPlan != Integer.MAX_VALUE) {


                    // If route time went 11 minutes longer or it is 70% longer than optimal
                    // stop searching
                    if ((bestCostPlan - bestCost > 60 * 11) || (((float)bestCostPlan / (float)bestCost) > 1.7D)) {
                        // Ends all planning once a route is more than 660 seconds slower or more
                        // than 1.7 times the best cost; for example, with a best of 1200 s, a 2100
                        // s route stops the search. On step 0 bestCost is MAX_VALUE, so the first
                        // route always passes.
                        break;
                    }

                    // Adjust best cost
                    if (bestCost > bestCostPlan) {
                        // Keeps the best cost for the cutoff test in later steps.
                        bestCost = bestCostPlan;
                    }

                    // Go trace up
                    int cursor2;
                    // Always true here, because a finite bestCostPlan means that a target was
                    // chosen.
                    if (bestTarget >= 0) {

                        // weight starts as the total path seconds; formatting may add transfer
                        // time to it, and it later feeds the "min" fare unit and the travel time.
                        cursor2 = bestTarget;
                        int weight = nodes.get(cursor2).cost;

                        ArrayList<String> traceRoute = new ArrayList<>();

                        // hops counts the transfer edges on the traced path.
                        int hops = 0;

                        while (true) {

                            // Node reached through a transfer
                            if (nodes.get(cursor2).viaTransfer > 0) {

                                // Add set of stations to exclusions (and mark for another plan)

                                // Form exclude set
                                Set excl = new HashSet(excluded);
                                // The new exclusion set is the step's exclusions plus the station
                                // reached by this transfer, so a later step must avoid this
                                // particular transfer.
                                excl.add(nodes.get(cursor2).stationId);

                                // Check if this one exists
                                boolean exists = false;

                                Iterator planIter = plans.iterator();
                                while (planIter.hasNext()) {
                                    Set exclCheck = (Set) planIter.next();
                                    // A new set is not queued when some queued set already
                                    // contains it; for example, {X} is dropped if {X, Y} is
                                    // queued.
                                    if (exclCheck.containsAll(excl)) {
                                        exists = true;
                                        break;
                                    }
                                }

                                if (!exists) plans.add(excl);

                                hops++;
                            }

                            // Walks from the destination toward the start, so traceRoute is in
                            // reverse travel order. A node reached only through zero-weight edges
                            // from a start also has cost 0, and the walk stops there too.
                            traceRoute.add(nodes.get(cursor2).stationId);

                            // Start node reached
                            if (nodes.get(cursor2).cost == 0) break;

                            // Crossing to next node from list
                            cursor2 = nodes.get(cursor2).parent;
                            // Stops at a node with no parent.
                            if (cursor2 < 0) break;
                        }

                        // Have route
                        if (traceRoute.size() >= 2) {

                            // Check duplicates
                            boolean alreadyHas = false;
                            // A route is a duplicate if its station set contains every station of
                            // a route already stored.
                            Set routeChecker = new HashSet(traceRoute);

                            for (int t=0; t<MyApplication.mapLayers.size(); t++) {
                                if (routeChecker.containsAll(MyApplication.mapLayers.get(t).key)) {
                                    alreadyHas = true; break;
                                }
                            }

                            // Add if not found
                            if (!alreadyHas) {

                                // The first route's hop count limits all others
                                if (firstHops < 0) {
                                    // The first accepted route sets the transfer limit for all
                                    // later routes.
                                    firstHops = hops;
                                }

                                // Route without transfers:
                                // next plan excludes its start station
                                if (hops == 0) {
                                    // A route with no transfers cannot create exclusions, so a
                                    // plan excluding its start station (the last traced element)
                                    // is queued to make a later step start elsewhere.
                                    Set setZero = new HashSet();
                                    setZero.add(traceRoute.get(traceRoute.size() - 1));
                                    plans.add(setZero);
                                }

                                // Do not add routes with more hops than the first one
                                if (hops > firstHops) {
                                    // Moves on to the next plan step; any plans queued while
                                    // tracing this route stay queued.
                                    continue;
                                }

                                // Format route
                                // "-1" marks a transfer

                                MapLayer layer = new MapLayer();
                                // Stored so that later routes can be checked against this one for
                                // duplicates.
                                layer.key = routeChecker;
                                layer.fromStation = stations.getJSONObject(fromId);
                                layer.toStation = stations.getJSONObject(toId);
                                layer.rawRoute = new ArrayList<>();
                                layer.routeIds = new ArrayList<>();

                                for (int i = traceRoute.size() - 1; i >= 0; i--) {
                                    // rawRoute is the traced path in travel order, including
                                    // stations that routeIds may leave out.
                                    layer.rawRoute.add(traceRoute.get(i));
                                }

                                // routeIds is built in travel order, with "-1" inserted where a
                                // transfer is shown.
                                String prevLine = null;
                                boolean prevNoCross = false;

                                for (int i = traceRoute.size() - 1; i >= 0; i--) {
                                    String cur = traceRoute.get(i);
                                    // Going backwards through traceRoute means traceRoute.get(i -
                                    // 1) is the next station in travel order.
                                    boolean nc = stations.getJSONObject(cur).getInt("nocross") > 0;

                                    // Line change
                                    if (prevLine != null && !stations.getJSONObject(cur).getString("line_id").equals(prevLine)) {

                                        // Look-ahead applies only when a next station exists.
                                        if (i>0) {
                                            String prevStationId = traceRoute.get(i-1);
                                            boolean prevStationNC = stations.getJSONObject(prevStationId).getInt("nocross") > 0;

                                            // Following station is nocross: transfer here and skip it
                                            if (prevStationNC && !nc && prevNoCross) {
                                                // Moving from nocross to a regular station and then
                                                // back to a nocross station: the next station is
                                                // skipped, a transfer marker is shown, and the
                                                // transfer time is added to the route time.
                                                layer.routeIds.add("-1");
                                                weight += transferMinutes * 60;
                                                i--;
                                                prevLine = stations.getJSONObject(prevStationId).getString("line_id");
                                                layer.routeIds.add(cur);
                                                prevNoCross = false;
                                                continue;
                                            }
                                        }

                                        // On a line change, a marker is added only if both
                                        // stations have the same nocross state; a switch between
                                        // nocross and regular stations is shown without a
                                        // transfer.
                                        if (nc == prevNoCross) {
                                            layer.routeIds.add("-1");
                                        }
                                    }

                                    // Records this station's nocross state and line for the next
                                    // comparison.
                                    prevNoCross = stations.getJSONObject(cur).getInt("nocross") > 0;
                                    prevLine = stations.getJSONObject(cur).getString("line_id");

                                    layer.routeIds.add(cur);
                                }

                                Log.d("rawRoute", layer.rawRoute.toString());

                                // Display list built below from routeIds: station objects,
                                // transfer items and direction hints.
                                layer.routeItems = new ArrayList<>();

                                // has path
                                //
                                if (layer.routeIds.size() > 1) {

                                    // Total distance of the route in kilometres.
                                    double distanceKm = 0;

                                    // Zone "z" of the previous station item, 0 before the first
                                    // one.
                                    int lastStationZ = 0;

                                    // distrTable counts stations per zone, distrTable2 sums
                                    // kilometres per zone, and rangesSet holds the zones the route
                                    // touches; the fare rules read all three.
                                    HashMap<Integer,Integer> distrTable = new HashMap<>();
                                    HashMap<Integer,Double> distrTable2 = new HashMap<>();

                                    // Distribution in ranges

                                    Set<Integer> rangesSet = new HashSet<>();
                                    // Position of the previous station with coordinates, used for
                                    // straight-line distances.
                                    Location lastLocation;

                                    // Translate ids to nodes
                                    HashMap<Integer,String> mapZStationFirst = new HashMap<>();
                                    // First and last station id seen in each zone; the "TABLE"
                                    // fare looks up prices between them.
                                    HashMap<Integer,String> mapZStation = new HashMap<>();

                                    // tmp starts as the first route station and later holds the
                                    // last station item handled, which is where a transfer's "ct"
                                    // time is read.
                                    JSONObject tmp = stations.getJSONObject(layer.routeIds.get(0));
                                    lastLocation = new Location("");
                                    lastLocation.setLatitude(tmp.getDouble("lat"));
                                    lastLocation.setLongitude(tmp.getDouble("lon"));

                                    // Distance from the destination to the route's first station, used by "kmi" fares
                                    JSONObject destination = stations.getJSONObject(MyApplication.toStationId);
                                    Location destinationLocation = new Location("");
                                    destinationLocation.setLatitude(destination.getDouble("lat"));
                                    destinationLocation.setLongitude(destination.getDouble("lon"));
                                    // Straight-line kilometres between the destination and the
                                    // first route station; only the "kmi" fare unit uses it.
                                    double prepend = (destinationLocation.distanceTo(lastLocation) / 1000);

                                    // lastLine holds the line group of the previous station item.
                                    String lastLine = "0";
                                    JSONObject lastStation = null;

                                    int routeStationCount = 0;
                                    int transferCount = 0;
                                    int routePos = 0;
                                    int firstStationZ = -1;
                                    int finalStationZ = 0;

                                    // fall is set by a transfer until the next named station is
                                    // handled; needHint requests a direction hint at the start and
                                    // after each transfer.
                                    boolean fall = false;
                                    boolean needHint = true;

                                    // Single pass over routeIds that builds the display items, the
                                    // zone tables and the distances together.
                                    for (String item : layer.routeIds) {

                                        // Index of the next route item
                                        routePos++;

                                        // Transfer (negative)
                                        if (Integer.parseInt(item) < 0) {

                                            // Every marker counts as a transfer, but a transfer
                                            // inside the same line group is taken back below.
                                            transferCount++;

                                            // A marker is always followed by a station id, because
                                            // each "-1" is added right before a station.
                                            JSONObject nextStation = stations.getJSONObject(layer.routeIds.get(routePos));
                                            // The next station's line is shown, or the line named
                                            // by its "line_link" when that is nonzero.
                                            thisLine = lines.getJSONObject(nextStation.getString("line_id"));

                                            if (thisLine.getInt("line_link") != 0) {
                                                thisLine = lines.getJSONObject(thisLine.getString("line_link"));
                                            }

                                            String lineName = app.getDisplayString(thisLine, "line_name");

                                            // The transfer time in minutes comes from "ct" on the
                                            // station before the marker when it has an entry for
                                            // the next station; otherwise the default applies.
                                            int transferTime = transferMinutes;

                                            if (tmp.has("ct")) {
                                                // ct = custom transfer times in minutes, keyed by station id
                                                JSONObject ct = tmp.getJSONObject("ct");
                                                if (ct.has(nextStation.getString("station_id"))) {
                                                    transferTime = ct.getInt(nextStation.getString("station_id"));
                                                }
                                            }

                                            JSONObject itemObject = new JSONObject();
                                            // Transfer items carry no line_id, so the segment
                                            // count at the end skips them.
                                            itemObject.put("station_name", context.getString(R.string.Transfer));
                                            itemObject.put("station_name_en", "");
                                            itemObject.put("transfer_time", transferTime + " " + context.getString(R.string.m));
                                            itemObject.put("line_name", lineName);
                                            itemObject.put("line_color", thisLine.getString("line_color"));

                                            // Add transfer station
                                            layer.routeItems.add(itemObject);

                                            // Clearing lastStation stops track distance and
                                            // duplicate checks from linking across the transfer.
                                            lastStation = null;

                                            fall = true;
                                            needHint = true;
                                            continue;
                                        }

                                        // Real station item

                                        tmp = stations.getJSONObject(item);

                                        // thisGroup is the line group of the current station.
                                        String thisGroup = lines.getJSONObject(tmp.getString("line_id")).getString("line_group");

                                        // Direction hint after the start or a transfer
                                        if (needHint) {
                                            // Scans ahead until the next marker or a change of
                                            // line group; if a station on another line of the same
                                            // group appears, that line's line_hint becomes the
                                            // hint, and the last one found wins.
                                            String hint = "";

                                            for (int k = routePos; k < layer.routeIds.size(); k++) {
                                                String aheadId = layer.routeIds.get(k);
                                                if (Integer.parseInt(aheadId) < 0) {
                                                    break;
                                                }
                                                JSONObject aheadStation = stations.getJSONObject(aheadId);
                                                JSONObject aheadLine = lines.getJSONObject(aheadStation.getString("line_id"));
                                                if (!aheadLine.getString("line_group").equals(thisGroup)) {
                                                    break;
                                                }
                                                if (!aheadStation.getString("line_id").equals(tmp.getString("line_id"))) {
                                                    hint = aheadLine.getString("line_hint");
                                                }
                                            }

                                            // Without a group hint, the hint becomes the terminal
                                            // station in the direction of travel on the current
                                            // line.
                                            if (hint.length() == 0) {
                                                try {
                                                    // Reads the next item; if the current station is
                                                    // last, or the next item is a marker, the exception
                                                    // is caught and no terminal hint is set.
                                                    JSONObject e = stations.getJSONObject(layer.routeIds.get(routePos));
                                                    if (tmp.getString("line_id").equals(e.getString("line_id"))) {
                                                        thisLine = lines.getJSONObject(e.getString("line_id"));

                                                        boolean forward;
                                                        boolean adjacent;
                                                        // Travel is forward if the next item is this
                                                        // station's next_station_id, backward if it is its
                                                        // parent_station_id; otherwise no terminal hint is
                                                        // set.
                                                        if (tmp.getInt("next_station_id") == e.getInt("station_id")) {
                                                            adjacent = true;
                                                            forward = true;
                                                        } else {
                                                            adjacent = tmp.getInt("parent_station_id") == e.getInt("station_id");
                                                            forward = false;
                                                        }

                                                        if (adjacent) {
                                                            String direction = forward ? "next_station_id" : "parent_station_id";

                                                            // Walk to the terminal station in travel direction
                                                            while (e.getInt(direction) != 0) {
                                                                e = stations.getJSONObject(e.getString(direction));
                                                            }

                                                            hint = app.getDisplayString(e, "station_name");

                                                            // If the terminal crosses a station on a line of the
                                                            // same group, that line is followed to its own
                                                            // terminal in the same direction, and its name
                                                            // replaces the hint.
                                                            if (e.has("cross") && !thisGroup.equals("0")) {
                                                                JSONArray cross = e.getJSONArray("cross");
                                                                for (int l = 0; l < cross.length(); l++) {
                                                                    JSONObject ee = stations.getJSONObject(cross.getString(l));
                                                                    if (lines.getJSONObject(ee.getString("line_id")).getString("line_group").equals(thisGroup)) {

                                                                        while (ee.getInt(direction) != 0) {
                                                                            ee = stations.getJSONObject(ee.getString(direction));
                                                                        }

                                                                        hint = app.getDisplayString(ee, "station_name");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            // Hint items get the name and colour but no line_id,
                                            // so the segment count skips them too.
                                            if (hint.length() > 0) {
                                                JSONObject hintItem = new JSONObject();
                                                hintItem.put("station_name", hint);
                                                hintItem.put("station_name_en", "");
                                                hintItem.put("line_color", thisLine.getString("line_color"));
                                                layer.routeItems.add(hintItem);
                                            }

                                            needHint = false;
                                        }

                                        // Loop station: use its cross station unless that one is on the route

                                        if (tmp.getInt("loop") > 0 && tmp.has("cross") && tmp.getString("station_name").length() > 0) {
                                            // A named loop station is replaced by its first cross
                                            // station, unless that station is itself on the route.
                                            String check = tmp.getJSONArray("cross").getString(0);
                                            if (!layer.routeIds.contains(check)) {
                                                tmp = stations.getJSONObject(check);
                                            }
                                        }

                                        // Zone that this station's distance is charged to; the
                                        // track-distance logic below may change it.
                                        int thisStationZ;

                                        // Stations with a non-empty name become display items; the
                                        // others only take part in distance and may add the
                                        // destination item.
                                        if (tmp.getString("station_name").length() > 0) {

                                            thisLine = lines.getJSONObject(tmp.getString("line_id"));
                                            // Writes line_color into the shared station object,
                                            // which the duplicate check and the segment colours
                                            // read.
                                            tmp.put("line_color", thisLine.getString("line_color"));

                                            // Skip repeated station with the same name and color
                                            if (lastStation != null
                                                    && lastStation.getString("station_name").equals(tmp.get("station_name"))
                                                    && lastStation.getString("line_color").equals(tmp.get("line_color"))) {
                                                // A station right after one with the same name and
                                                // colour is not shown again; lastStation stays on
                                                // the earlier one.
                                                lastLine = thisGroup;
                                                continue;
                                            }

                                            // Counts displayed stations for the "st" fare unit.
                                            routeStationCount++;

                                            // Add each StationItem
                                            layer.routeItems.add(tmp);

                                            // Get current Z
                                            thisStationZ = tmp.getInt("z");

                                            // First station after a transfer
                                            if (fall) {
                                                // A transfer that stays in the same positive line
                                                // group is not counted as a transfer.
                                                if (thisGroup.equals(lastLine) && Integer.parseInt(lastLine) > 0) {
                                                    transferCount--;
                                                }

                                                // A transfer within the same zone is not counted again
                                                if (lastStationZ == thisStationZ) {
                                                    // If the transfer stays in the same zone, the zone's
                                                    // station count and the route station count are each
                                                    // reduced by one, so the interchange counts once.
                                                    if (distrTable.get(thisStationZ) > 0) {
                                                        distrTable.put(thisStationZ, distrTable.get(thisStationZ) - 1);
                                                    }
                                                    routeStationCount--;
                                                }

                                                fall = false;
                                            }

                                            // Create Z-stations table
                                            if (firstStationZ < 0) {
                                                // Zone of the first displayed station, checked by
                                                // "start" rule conditions.
                                                firstStationZ = thisStationZ;
                                            }

                                            rangesSet.add(thisStationZ);
                                            // The first station per zone is kept, the last is
                                            // overwritten on each visit.
                                            if (!mapZStationFirst.containsKey(thisStationZ)) {
                                                mapZStationFirst.put(thisStationZ, tmp.getString("station_id"));
                                            }
                                            mapZStation.put(thisStationZ, tmp.getString("station_id"));

                                            // A new zone starts with one station and zero
                                            // kilometres.
                                            if (!distrTable.containsKey(thisStationZ)) {
                                                distrTable.put(thisStationZ, 1);
                                                distrTable2.put(thisStationZ, 0.0);
                                            } else {
                                                distrTable.put(thisStationZ, distrTable.get(thisStationZ) + 1);
                                            }

                                            // Ends as the zone of the last displayed station,
                                            // checked by "stop" rule conditions.
                                            finalStationZ = thisStationZ;

                                        } else {

                                            // Add destination station
                                            if (routePos == layer.routeIds.size()) {
                                                // An unnamed last item is shown as the destination
                                                // station object instead.
                                                layer.routeItems.add(stations.getJSONObject(toId));
                                            }

                                            // An unnamed station keeps the previous station's
                                            // zone.
                                            thisStationZ = lastStationZ;
                                        }

                                        // Updated on every item, so the layer ends with the final
                                        // transfer count.
                                        layer.transferCount = transferCount;

                                        // put possible distance

                                        double dist = 0;

                                        // Coordinates of 0,0 are treated as missing, so the
                                        // straight-line distance is not measured and lastLocation
                                        // stays put.
                                        double lat = tmp.getDouble("lat"), lon = tmp.getDouble("lon");

                                        if (!(lat == 0 && lon == 0)) {
                                            Location currentLocation = new Location("");
                                            currentLocation.setLatitude(lat);
                                            currentLocation.setLongitude(lon);

                                            // distanceTo returns metres.
                                            dist = currentLocation.distanceTo(lastLocation);

                                            lastLocation = currentLocation;
                                        }

                                        double trackDist = 0;

                                        // Track distance applies only between adjacent stations on
                                        // the same track; it is not used after a transfer, when
                                        // lastStation is null.
                                        if (lastStation != null) {

                                            int pParent = tmp.getInt("parent_station_id");
                                            int pNext = tmp.getInt("next_station_id");

                                            int pastStationId = lastStation.getInt("station_id");

                                            // Prev now is parent
                                            if (pParent == pastStationId) {
                                                // Moving forward from the parent: the segment length
                                                // is stored on the parent, and the segment is
                                                // charged to the current station's zone.
                                                trackDist = lastStation.getDouble("distance_m");
                                                thisStationZ = tmp.getInt("z");
                                            }

                                            // Prev now is next
                                            if (pNext == pastStationId) {
                                                // Moving backward: the length is stored on the
                                                // current station, and the segment is charged to the
                                                // previous station's zone, so each segment is
                                                // charged to the zone of the station on its
                                                // next_station_id side.
                                                trackDist = tmp.getDouble("distance_m");
                                                thisStationZ = lastStation.getInt("z");
                                            }
                                        }

                                        // Prefer the track distance, fall back to the straight distance
                                        if (trackDist != 0 || !(dist > 0)) {
                                            dist = trackDist;
                                        }

                                        // Kilometres go to the chosen zone and to the total.
                                        if (dist > 0) {
                                            if (!distrTable2.containsKey(thisStationZ)) {
                                                distrTable2.put(thisStationZ, 0D);
                                            }
                                            double km = dist / 1000;
                                            distrTable2.put(thisStationZ, distrTable2.get(thisStationZ) + km);
                                            distanceKm += km;
                                        }

                                        // State carried to the next item.
                                        lastStation = tmp;
                                        lastLine = thisGroup;
                                        lastStationZ = thisStationZ;
                                    }

                                    // Sum of all segment kilometres.
                                    layer.distanceKm = distanceKm;

                                    // Collect route stations and their cross stations

                                    layer.routeAndCrossStations = new HashSet<>();

                                    // Built from rawRoute, so it also includes stations that
                                    // routeIds left out, together with their cross stations.
                                    for (String s : layer.rawRoute) {

                                        layer.routeAndCrossStations.add(s);
                                        JSONObject station1 = stations.getJSONObject(s);

                                        if (station1.has("cross")) {

                                            for (int r=0; r<station1.getJSONArray("cross").length(); r++) {
                                                layer.routeAndCrossStations.add(station1.getJSONArray("cross").getString(r));
                                            }
                                        }
                                    }

                                    // Calculate price

                                    try {

                                        // Fare rules
                                        JSONArray rules = app.toJsonArray(MyApplication.metroData.get("rules"));

                                        // Each rules entry holds a zone list, then one or more
                                        // actions, then optionally an object of zone conditions.
                                        double fare = 0d;

                                        // Single-zone flat price rules
                                        for (int k=0; k<rules.length(); k++) {

                                            // First pass: a rule with one zone and one "p" action
                                            // sets the fare and removes that zone from rangesSet;
                                            // for example, zones {1, 2} and a rule for zone 1
                                            // priced 2.5 give fare 2.5 and leave {2}.
                                            JSONArray rule = rules.getJSONArray(k).getJSONArray(0);
                                            JSONArray actionSet = app.toJsonArray(rules.getJSONArray(k).get(1));

                                            if ((rule.length() == 1) && (actionSet.length() == 1)) {

                                                int ruleZone = Integer.parseInt(rule.getString(0).replace("#", ""));

                                                if (rangesSet.contains(ruleZone) && actionSet.getJSONObject(0).getString("t").equals("p")) {

                                                    fare = actionSet.getJSONObject(0).getDouble("1");

                                                    rangesSet.remove(ruleZone);
                                                }
                                            }
                                        }

                                        // Zone 0 is dropped when other zones remain.
                                        if (rangesSet.size() > 1) {
                                            rangesSet.remove(0);
                                        }

                                        // prices collects the best option of each matching rule;
                                        // rPrices holds prices of single-zone rules by zone, and
                                        // rPricesMap holds them by zone-list key for "l"
                                        // references.
                                        ArrayList<Double> prices = new ArrayList<>();

                                        HashMap<Integer, Double> rPrices = new HashMap<>();

                                        HashMap<String, Double> rPricesMap = new HashMap<>();

                                        for (int k=0; k<rules.length(); k++) {

                                            JSONArray ruleEntry = rules.getJSONArray(k);

                                            boolean ok = false;

                                            // "#n" rules apply only when the route has n zones
                                            if (ruleEntry.getJSONArray(0).getString(0).indexOf("#") >= 0) {
                                                // A "#n" rule applies only when rangesSet has
                                                // exactly n zones, and it skips the exact zone-set
                                                // test below.
                                                if (Integer.parseInt(ruleEntry.getJSONArray(0).getString(0).replace("#", "")) != rangesSet.size()) {
                                                    continue;
                                                }
                                                ok = true;
                                            }

                                            JSONArray rule = ruleEntry.getJSONArray(0);
                                            JSONArray actionSet = app.toJsonArray(ruleEntry.get(1));

                                            Set<Integer> ruleZones = new HashSet<>();
                                            // The key is built from the rule's zone strings, so
                                            // ["1", "2"] gives "1|2|"; an "l" action can refer
                                            // only to a rule stored earlier in the array.
                                            String prefix = "";

                                            for (int r = 0; r < rule.length(); r++) {
                                                prefix = prefix + rule.getString(r) + "|";
                                                ruleZones.add(Integer.parseInt(rule.getString(r).replace("#", "")));
                                            }

                                            ArrayList<Double> priceOptions = new ArrayList<>();

                                            // Distance and station count inside the rule's zones
                                            double ruleKm = 0d;
                                            // Kilometres and station counts summed over the rule's
                                            // zones.
                                            int ruleStations = 0;

                                            for (int r = 0; r < rule.length(); r++) {
                                                int zone = Integer.parseInt(rule.getString(r).replace("#", ""));
                                                if (distrTable2.containsKey(zone)) {
                                                    ruleKm += distrTable2.get(zone);
                                                }
                                                if (distrTable.containsKey(zone)) {
                                                    ruleStations += distrTable.get(zone);
                                                }
                                            }

                                            // linkedCost and stationCost are added up; the other
                                            // actions only offer options, and the cheapest one is
                                            // chosen.
                                            double linkedCost = 0d;
                                            double stationCost = 0d;

                                            for (int r=0; r<actionSet.length(); r++) {

                                                JSONObject action = actionSet.getJSONObject(r);

                                                // Cost Reference
                                                if (action.getString("t").equals("l")) {

                                                    // An "l" action adds the stored price of the
                                                    // referenced rule; an unknown key adds nothing.
                                                    if (rPricesMap.containsKey(action.getString("0"))) {
                                                        linkedCost += rPricesMap.get(action.getString("0"));
                                                    }
                                                    continue;
                                                }

                                                // Actions with a threshold in "0" compare a measured
                                                // quantity d against it; "u" selects the unit and
                                                // "m" the comparison.
                                                if (action.has("0") && action.getString("0").length() > 0) {

                                                    double price1 = action.has("0") ? action.getDouble("0") : 0;
                                                    String math = action.has("m") ? action.getString("m") : "";
                                                    String units = action.has("u") ? action.getString("u") : "";

                                                    // For an unknown unit, d stays at this large value,
                                                    // so a "<" test fails and a ">" test passes unless
                                                    // the threshold is larger.
                                                    double d = 9999999;

                                                    if (units.equals("transfer")) {
                                                        double distance = transferCount;
                                                        // Transfers are charged per transfer; with "<", the
                                                        // count is capped at threshold - 1, so 5 transfers
                                                        // under a threshold of 3 charge 2.
                                                        if (math.equals("<") && distance >= price1) distance = price1 - 1;
                                                        stationCost += distance * action.getDouble("1");
                                                        continue;
                                                    }

                                                    if (units.equals("st")) {
                                                        // "#n" rules count the stations of the whole route;
                                                        // other rules count only the stations in their
                                                        // zones.
                                                        d = ruleStations;
                                                        if (ok) {
                                                            d = routeStationCount;
                                                        }
                                                    }

                                                    if (units.equals("min")) {
                                                        // Integer division gives whole minutes, so 1799
                                                        // seconds counts as 29.
                                                        d = weight / 60;
                                                    }

                                                    if (units.equals("km")) {
                                                        d = ruleKm;
                                                    }

                                                    if (units.equals("mi")) {
                                                        d = ruleKm * 0.621371192D;
                                                    }

                                                    if (units.equals("kmi")) {
                                                        // Miles of the average of the in-zone track
                                                        // kilometres and the straight-line kilometres to the
                                                        // destination.
                                                        d = 0.621371192D * ((ruleKm + prepend) * 0.5);
                                                    }

                                                    // Under the threshold, the action's price becomes an
                                                    // option.
                                                    if (math.equals("<") && d < price1) {
                                                        priceOptions.add(action.getDouble("1"));
                                                    }

                                                    if (math.equals(">") && d > price1) {

                                                        if (action.getString("t").equals("p") && units.equals("km")) {

                                                            // Over the threshold with a "p" km action, each full
                                                            // step of "d" km is charged: ruleKm 12.5, threshold
                                                            // 10 and step 1 give floor(2.5) = 2 charges. A step
                                                            // of 0 is treated as 1.
                                                            double k1 = action.getDouble("d");
                                                            double over = ruleKm - action.getDouble("0");
                                                            if (k1 == 0) k1 = 1;

                                                            stationCost += Math.floor(over / k1) * action.getDouble("1");

                                                        } else {
                                                            priceOptions.add(action.getDouble("1"));
                                                        }
                                                    }

                                                    if (math.equals("...")) {

                                                        // A range from threshold to "3" is charged in steps
                                                        // of "d" using the lower of the upper bound and
                                                        // ruleKm: bounds 5 and 20 with 12.3 km give
                                                        // ceil(7.3) = 8 steps.
                                                        double price2 = action.getDouble("3");

                                                        if ((d >= price1) && action.getString("t").equals("p")) {

                                                            double fractional = action.getDouble("d");

                                                            if (!(ruleKm > price2)) price2 = ruleKm;

                                                            double n = price2 - price1;

                                                            if (fractional == 0) fractional = 1;

                                                            stationCost += Math.ceil(n / fractional) * action.getDouble("1");
                                                        }
                                                    }

                                                    // Threshold actions never fall through to the price
                                                    // types below.
                                                    continue;
                                                }

                                                if (action.get("t").equals("p")) {

                                                    // A "p" action with a price adds it directly;
                                                    // without one, it offers the sum of the stored
                                                    // single-zone prices of the rule's zones.
                                                    if (action.has("1") && (action.getString("1").length() > 0)) {

                                                        stationCost += action.getDouble("1");

                                                    } else {

                                                        // Calculate price of stations

                                                        double tmpCost = 0;

                                                        for (int n=0; n<rule.length(); n++) {

                                                            int key = Integer.parseInt(rule.getString(n).replace("#",""));

                                                            if (null != rPrices.get(key)) tmpCost += rPrices.get(key);
                                                        }

                                                        priceOptions.add(tmpCost);
                                                    }
                                                }
                                                else if (action.has("1") && (action.getString("1").equals("free"))) {
                                                    // "free" offers a large negative price, so it wins
                                                    // the minimum and the total fare turns negative.
                                                    priceOptions.add(-1000000d);
                                                }
                                                else if (action.has("1") && (action.getString("1").equals("TABLE"))) {

                                                    // "TABLE" takes the price from metroData
                                                    // "pricetable" between the first and last route
                                                    // station in the rule's first zone.
                                                    int r1 = Integer.parseInt(rule.getString(0).replace("#", ""));

                                                    // First and last station of the route in this zone
                                                    String ep1 = mapZStationFirst.get(r1);
                                                    String ep2 = mapZStation.get(r1);

                                                    if (ep1 != null && ep2 != null) {

                                                        if (MyApplication.metroData.getJSONObject("pricetable").has(ep1) &&
                                                                MyApplication.metroData.getJSONObject("pricetable").getJSONObject(ep1).has(ep2)) {

                                                            double price = MyApplication.metroData.getJSONObject("pricetable").getJSONObject(ep1).getDouble(ep2);

                                                            priceOptions.add(price);
                                                        }
                                                    }

                                                } else {
                                                    priceOptions.add(action.getDouble("1"));
                                                }
                                            }

                                            // A linked cost above zero competes with the other
                                            // options.
                                            if (linkedCost > 0.0) {
                                                priceOptions.add(linkedCost);
                                            }

                                            // With no options, the best option is 0, which counts
                                            // as no price below.
                                            double bestOption = priceOptions.size() > 0 ? Collections.min(priceOptions) : 0.0;

                                            // A non-"#" rule whose zones are all on the route is
                                            // stored for later references, even if it does not
                                            // match the zones exactly.
                                            if (!ok && rangesSet.containsAll(ruleZones)) {

                                                // Each condition is keyed by zone: "start" needs the
                                                // route's first zone to equal that key, "stop" needs
                                                // its final zone to; otherwise this rule's price and
                                                // station cost are zeroed.
                                                if (ruleEntry.length() >= 3) {
                                                    // Add only if the ranges match the route's start or end zone
                                                    for (int e = 0; e < ruleEntry.getJSONObject(2).names().length(); e++) {
                                                        String index = ruleEntry.getJSONObject(2).names().getString(e);
                                                        int rang = Integer.parseInt(index);
                                                        JSONObject v = ruleEntry.getJSONObject(2).getJSONObject(index);

                                                        double vPrice = v.has("1") ? v.getDouble("1") : 0d;

                                                        if (v.getString("1").equals("start") && rang != firstStationZ) {
                                                            bestOption = 0;
                                                            stationCost = 0;
                                                        }

                                                        if (v.getString("1").equals("stop") && rang != finalStationZ) {
                                                            bestOption = 0;
                                                            stationCost = 0;
                                                        }
                                                    }
                                                }

                                                // A rule priced 0 is never stored; a single-zone
                                                // rule is also stored by its zone for "p" sums.
                                                if (bestOption != 0.0) {
                                                    if (rule.length() == 1) {
                                                        rPrices.put(rule.getInt(0), bestOption + stationCost);
                                                    }
                                                    rPricesMap.put(prefix, bestOption + stationCost);
                                                }
                                            }

                                            // Apart from "#n" rules, only a rule whose zones equal
                                            // the remaining route zones adds to the fare.
                                            if (!ok && !rangesSet.equals(ruleZones)) {
                                                continue;
                                            }

                                            // The cheapest option of each matching rule competes
                                            // with the other matching rules below.
                                            if (bestOption != 0.0) {
                                                prices.add(bestOption);
                                            }

                                            // Step charges of every matching rule are added, not
                                            // compared.
                                            fare += stationCost;
                                        }

                                        if (prices.size() > 0) {
                                            // Only the cheapest matching option is added to the
                                            // fare.
                                            fare += Collections.min(prices);
                                        }

                                        // A positive fare is shown with two decimals and the
                                        // currency of the first "metro" entry; without a currency,
                                        // no fare is shown.
                                        if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && fare > 0) {
                                            layer.fare = String.format("%.2f %s", fare, MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getString("currency"));
                                        } else {
                                            layer.fare = "";
                                        }

                                        if ((MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && fare < 0)) {
                                            // A negative total, which comes from the "free"
                                            // option, is shown as "Free".
                                            layer.fare = "Free";
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // Any error in the rules leaves the fare empty but keeps
                                        // the route.
                                        layer.fare = "";
                                    }

                                    // Seconds are cut off, so 4530 seconds gives hours 1 and
                                    // remainder 930, shown as "01:15".
                                    layer.travelSeconds = weight;
                                    int hours = weight / 3600;
                                    int remainder = weight - hours * 60 * 60;
                                    int mins = remainder / 60;

                                    layer.travelTime = String.format("%02d:%02d", hours, mins);

                                    // Run lengths of display items by line colour; adjacent lines
                                    // with the same colour merge into one segment.
                                    layer.segmentCounts = new ArrayList<>();
                                    layer.segmentColors = new ArrayList<>();

                                    int lineCounter = 0;
                                    int itemCount = 0;
                                    String lastLineId = "";
                                    for (int i = 0; i < layer.routeItems.size(); i++) {

                                        JSONObject ts = layer.routeItems.get(i);

                                        // Transfer and hint items have no line_id and are skipped,
                                        // so they do not split or extend segments; for example,
                                        // red, red, transfer, blue gives counts [2, 1].
                                        if (!ts.has("line_id")) {
                                            continue;
                                        }

                                        String lineID = ts.getString("line_id");

                                        if (!lineID.equals(lastLineId)) {
                                            if (lastLineId.length() > 0) {
                                                JSONObject modelLine1 = lines.getJSONObject(lastLineId);
                                                JSONObject modelLine2 = lines.getJSONObject(lineID);

                                                // A new segment starts only when the colour changes,
                                                // not merely the line.
                                                if (!modelLine1.getString("line_color").equals(modelLine2.getString("line_color"))) {
                                                    layer.segmentCounts.add(lineCounter);
                                                    layer.segmentColors.add(modelLine1.getString("line_color"));

                                                    lineCounter = 0;
                                                }
                                            }
                                            lastLineId = lineID;
                                        }

                                        lineCounter++;
                                        itemCount++;
                                    }

                                    // Closes the last open segment.
                                    if (lineCounter > 0 && lastLineId.length() > 0) {
                                        layer.segmentCounts.add(lineCounter);
                                        layer.segmentColors.add(lines.getJSONObject(lastLineId).getString("line_color"));
                                    }

                                    // Number of items that have a line_id.
                                    layer.lineCount = itemCount;

                                    MyApplication.mapLayers.add(layer);

                                    // Selects the first route added and leaves later selections
                                    // alone.
                                    if (MyApplication.selectedIndex < 0) MyApplication.selectedIndex++;

                                    Log.d(logTag, "Route: " + layer.rawRoute.toString());

                                    // Limit routes to 4
                                    if (MyApplication.mapLayers.size() >= 4) {
                                        // Leaves the plan-step loop, so at most four routes are
                                        // kept.
                                        break;
                                    }
                                }
                            }
                        }

                    } // if best target

                }

            } // plans


            // Routes are sorted by travel time, except that a route with fewer transfers goes
            // first when it is at most 180 seconds slower.
            Collections.sort(MyApplication.mapLayers, new Comparator<MapLayer>() {

                @Override
                public int compare(MapLayer v1, MapLayer v2) {

                    // For example, v1 with 1 transfer at 1500 s and v2 with none at 1650 s: 1470
                    // <= 1500, so v2 goes first; at 1700 s, time order applies.
                    if ((v2.transferCount < v1.transferCount) && (v2.travelSeconds-180 <= v1.travelSeconds)) {
                        return 1;
                    }

                    if ((v1.transferCount < v2.transferCount) && (v1.travelSeconds-180 <= v2.travelSeconds)) {
                        return -1;
                    }

                    // Plain ascending travel time.
                    return (v1.travelSeconds) - (v2.travelSeconds);
                }
            });

        } catch (Exception ex) {
                // Any failure ends planning; routes already added stay in mapLayers, and the sort
                // is skipped.
                ex.printStackTrace();
            }


        Log.d(logTag, "Route end");
    }
}
