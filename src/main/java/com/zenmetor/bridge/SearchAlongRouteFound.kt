/*
 * Searches for places near the bias point, measures how far each one lies from the route polyline,
 * and keeps the six closest to the route.
 */
package com.zenmetor.bridge

fun searchAlongRouteFound(c: NativeMapController, query: String, biasLat: Double, biasLon: Double, route: NavRoute) = c.apiClient.searchPlaces(query, biasLat, biasLon, c.googleKey())
        .map { place ->
            val dist = NavigationApiClient.projectOntoRoute(place.lat, place.lon, route.points).distanceFromRouteM
            place to dist
        }.sortedBy { it.second }.take(6)
