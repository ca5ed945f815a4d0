/*
 * Computes routes from the current position to the chosen place, applying the controller's travel
 * mode, toll and highway avoidance, and any active waypoint.
 */
package com.zenmetor.bridge

fun placeSheetRoutes(c: NativeMapController, place: NavPlace) = c.apiClient.computeRoutes(
                        c.currentLat,
                        c.currentLon,
                        place.lat,
                        place.lon,
                        c.navMode,
                        c.googleKey(),
                        c.avoidTolls,
                        c.avoidHighways,
                        c.activeWaypoint,
                    )
