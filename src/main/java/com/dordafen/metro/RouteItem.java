package com.dordafen.metro;

/**
 * A row of a route; RoutePlanner creates one per transfer but keeps its rows as JSON objects.
 */
public class RouteItem {
}
