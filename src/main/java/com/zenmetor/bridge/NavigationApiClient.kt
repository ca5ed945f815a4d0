/*
 * Wraps blocking HTTP calls to place search, reverse geocoding, weather, Overpass safety points
 * and routing services, and turns each JSON reply into NavSuggestion, NavPlace, WeatherSnapshot,
 * RoadSafetyPoint or NavRoute values. The public entry points autocompletePlaces, searchPlaces and
 * computeRoutes try Google endpoints first when a non-blank key is passed. When Google returns an
 * empty list they fall through to OpenStreetMap-based services. The network methods share one
 * OkHttpClient and turn HTTP errors, parse errors and exceptions into an empty list, null, or, in
 * reverseGeocode, a coordinate-only place. The companion object holds pure helpers for formatting,
 * great-circle distance, polyline decoding and snapping a position onto a route.
 */
package com.zenmetor.bridge

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Client for live navigation features.
 *
 * Uses Google APIs when a key is given, otherwise falls back to OSM services.
 * With a Google key, the route stack tries:
 *   1. Routes API v2 computeRoutes (includes live speed reading intervals)
 *   2. Directions API
 * before OSRM.
 */
class NavigationApiClient {
    /**
     * One client serves every request, so its connection pool is reused. A call that stalls past
     * these timeouts throws, and each caller's catch turns that into its fallback value. execute()
     * blocks the calling thread until the reply arrives or a timeout fires.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Returns typeahead suggestions near lat/lon. Google suggestions carry only a placeId and need
     * fetchGooglePlaceDetails to get coordinates. Photon suggestions already carry a resolved
     * NavPlace. Callers must therefore check resolvedPlace before asking for details. The same
     * sessionToken can be passed here and to the later details call.
     */
    fun autocompletePlaces(
        query: String,
        lat: Double,
        lon: Double,
        googleApiKey: String,
        sessionToken: String = "",
    ): List<NavSuggestion> {
        val q = query.trim()
        // Queries shorter than two characters after trimming return nothing and make no request.
        // For example, " a " trims to "a" and stops here.
        if (q.length < 2) return emptyList()
        if (googleApiKey.isNotBlank()) {
            val g = autocompleteGooglePlacesNew(q, lat, lon, googleApiKey, sessionToken)
            // An empty Google list, whether from no matches or a failed call, falls through to
            // Photon.
            if (g.isNotEmpty()) return g
        }
        return searchPhoton(q, lat, lon).map { place ->
            val secondary = place.address.removePrefix(place.shortName).trimStart(',', ' ').ifEmpty { place.category }
            // OSM suggestions keep their full place in resolvedPlace and pass no placeId, since no
            // details lookup is needed for them.
            NavSuggestion(
                mainText = place.shortName,
                secondaryText = secondary,
                distanceM = place.distanceM,
                resolvedPlace = place,
                source = "osm",
            )
        }
    }

    /** Google Places API (New) — typeahead with placeId for details round-trip. */
    private fun autocompleteGooglePlacesNew(
        query: String,
        lat: Double,
        lon: Double,
        googleApiKey: String,
        sessionToken: String = "",
    ): List<NavSuggestion> {
        // Any exception, including a JSON parse error on the reply, becomes an empty list, so
        // autocompletePlaces falls back to Photon.
        try {
            val payload = JSONObject().apply {
                put("input", query)
                // The token is added only when non-blank, so requests without a session omit the
                // field entirely.
                if (sessionToken.isNotBlank()) put("sessionToken", sessionToken)
                // The origin is what lets the service return distanceMeters on each prediction,
                // which is read further down.
                put(
                    "origin",
                    JSONObject()
                        .put("latitude", lat)
                        .put("longitude", lon),
                )
                // Bias results toward the given location.
                put(
                    "locationBias",
                    JSONObject().put(
                        "circle",
                        JSONObject()
                            .put(
                                "center",
                                JSONObject()
                                    .put("latitude", lat)
                                    .put("longitude", lon),
                            )
                            .put("radius", 50_000.0),
                    ),
                )
            }
            // The field mask limits the reply to the four prediction fields parsed below. A field
            // read here but left out of the mask would arrive missing and fall back to its
            // default.
            val req = Request.Builder()
                .url("https://places.googleapis.com/v1/places:autocomplete")
                .header("Content-Type", "application/json")
                .header("X-Goog-Api-Key", googleApiKey)
                .header(
                    "X-Goog-FieldMask",
                    "suggestions.placePrediction.placeId," +
                        "suggestions.placePrediction.text," +
                        "suggestions.placePrediction.structuredFormat," +
                        "suggestions.placePrediction.distanceMeters",
                )
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                // A missing body ends with no suggestions rather than an exception.
                val body = resp.body?.string() ?: return emptyList()
                val suggestions = JSONObject(body).optJSONArray("suggestions") ?: return emptyList()
                val out = mutableListOf<NavSuggestion>()
                for (i in 0 until suggestions.length()) {
                    val row = suggestions.optJSONObject(i) ?: continue
                    val prediction = row.optJSONObject("placePrediction") ?: continue
                    val placeId = prediction.optString("placeId", "").trim()
                    // Predictions without a placeId are dropped, because nothing could later
                    // resolve their coordinates.
                    if (placeId.isEmpty()) continue
                    val structured = prediction.optJSONObject("structuredFormat")
                    // Main text prefers the structured main text and falls back to the full
                    // prediction text. A row with neither is skipped.
                    val mainText = structured?.optJSONObject("mainText")?.optString("text")?.trim().orEmpty()
                        .ifEmpty { prediction.optJSONObject("text")?.optString("text")?.trim().orEmpty() }
                    if (mainText.isEmpty()) continue
                    val secondary = structured?.optJSONObject("secondaryText")?.optString("text")?.trim().orEmpty()
                    // Distance stays null when it is absent, JSON null, non-numeric or negative.
                    // For example, -5 or "abc" become null, while 1200 is kept.
                    val distanceM = if (prediction.has("distanceMeters") && !prediction.isNull("distanceMeters")) {
                        prediction.optDouble("distanceMeters", Double.NaN).takeIf { !it.isNaN() && it >= 0.0 }
                    } else {
                        null
                    }
                    out.add(
                        NavSuggestion(
                            placeId = placeId,
                            mainText = mainText,
                            secondaryText = secondary,
                            distanceM = distanceM,
                            resolvedPlace = null,
                            source = "google",
                        ),
                    )
                    // At most eight suggestions are returned, even if the service sends more.
                    if (out.size >= 8) break
                }
                return out
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Runs a text search near lat/lon and returns places that already have coordinates, so no
     * details lookup is needed. Results without a usable location are dropped. Distance is
     * measured from the search point with haversineM.
     */
    private fun searchGooglePlacesNew(query: String, lat: Double, lon: Double, googleApiKey: String): List<NavPlace> {
        try {
            val payload = JSONObject().apply {
                put("textQuery", query)
                // The reply is capped at eight places, the same limit the Photon and Nominatim
                // requests use.
                put("maxResultCount", 8)
                // The bias circle here is 25 km, half the 50 km used for autocomplete.
                put(
                    "locationBias",
                    JSONObject().put(
                        "circle",
                        JSONObject()
                            .put(
                                "center",
                                JSONObject()
                                    .put("latitude", lat)
                                    .put("longitude", lon),
                            )
                            .put("radius", 25_000.0),
                    ),
                )
            }
            // The field mask covers exactly the five place fields parsed below. The places. prefix
            // is needed because this reply wraps results in a places array.
            val req = Request.Builder()
                .url("https://places.googleapis.com/v1/places:searchText")
                .header("Content-Type", "application/json")
                .header("X-Goog-Api-Key", googleApiKey)
                .header(
                    "X-Goog-FieldMask",
                    "places.displayName,places.formattedAddress,places.location,places.rating,places.primaryTypeDisplayName",
                )
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val body = resp.body?.string() ?: return emptyList()
                val places = JSONObject(body).optJSONArray("places") ?: return emptyList()
                val out = mutableListOf<NavPlace>()
                for (i in 0 until places.length()) {
                    val p = places.optJSONObject(i) ?: continue
                    val loc = p.optJSONObject("location") ?: continue
                    val pLat = loc.optDouble("latitude", Double.NaN)
                    val pLon = loc.optDouble("longitude", Double.NaN)
                    if (pLat.isNaN() || pLon.isNaN()) continue
                    val name = p.optJSONObject("displayName")?.optString("text")?.trim().orEmpty()
                    val address = p.optString("formattedAddress", "").trim()
                    val category = p.optJSONObject("primaryTypeDisplayName")?.optString("text")?.trim().orEmpty()
                    // Rating is null when absent or JSON null, so a rating of zero stays distinct
                    // from no rating.
                    val rating = if (p.has("rating") && !p.isNull("rating")) p.optDouble("rating") else null
                    // When the name is empty, the text before the first comma of the address is
                    // used, and "Place" if both are empty. For example, an empty name with address
                    // "12 High St, Town" gives "12 High St".
                    val shortName = name.ifEmpty { address.substringBefore(",", address).ifEmpty { "Place" } }
                    out.add(
                        NavPlace(
                            shortName = shortName,
                            address = address.ifEmpty { name },
                            lat = pLat,
                            lon = pLon,
                            category = category.ifEmpty { "Place" },
                            rating = rating,
                            distanceM = haversineM(lat, lon, pLat, pLon),
                            source = "google",
                        ),
                    )
                }
                // The final order comes from SearchGooglePlacesNewComparator. The haversine
                // distance filled in above is set on every place before sorting.
                return out.sortedWith(SearchGooglePlacesNewComparator())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Queries the Photon geocoder, using the position as a location hint, and builds places from
     * GeoJSON features. Any failure yields an empty list, which lets searchPlaces move on to
     * Nominatim and autocompletePlaces return nothing.
     */
    private fun searchPhoton(query: String, lat: Double, lon: Double): List<NavPlace> {
        try {
            // The query text is URL-encoded by enc. Latitude and longitude are inserted with their
            // default Double text.
            val req = Request.Builder()
                .url("https://photon.komoot.io/api/?q=${enc(query)}&limit=8&lat=$lat&lon=$lon")
                .header("User-Agent", "ZenmeTorAndroid/2.6")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                // A null body parses as an empty object, which has no features and so returns an
                // empty list.
                val root = JSONObject(resp.body?.string() ?: "{}")
                val features = root.optJSONArray("features") ?: return emptyList()
                val out = mutableListOf<NavPlace>()
                for (i in 0 until features.length()) {
                    val f = features.optJSONObject(i) ?: continue
                    val geom = f.optJSONObject("geometry") ?: continue
                    val coords = geom.optJSONArray("coordinates") ?: continue
                    // GeoJSON points list longitude first, so a pair needs at least two entries,
                    // read as lon then lat.
                    if (coords.length() < 2) continue
                    val pLon = coords.optDouble(0, Double.NaN)
                    val pLat = coords.optDouble(1, Double.NaN)
                    if (pLat.isNaN() || pLon.isNaN()) continue
                    val props = f.optJSONObject("properties") ?: JSONObject()
                    val name = props.optString("name", "").trim()
                    val street = props.optString("street", "").trim()
                    // City falls back through town and then village. For example, a feature with
                    // only village "Ashby" gets city "Ashby".
                    val city = props.optString("city", props.optString("town", props.optString("village", ""))).trim()
                    val state = props.optString("state", "").trim()
                    // The short name is the first non-empty value of name, street and city, else
                    // "Place".
                    val shortName = when {
                        name.isNotEmpty() -> name
                        street.isNotEmpty() -> street
                        city.isNotEmpty() -> city
                        else -> "Place"
                    }
                    // The address joins the non-empty parts with repeats removed. For example,
                    // name "Oxford", city "Oxford" and state "England" give "Oxford, England".
                    val address = listOf(name, street, city, state).filter { it.isNotEmpty() }.distinct().joinToString(", ").ifEmpty { shortName }
                    // Category prefers osm_value, then type, with underscores shown as spaces. For
                    // example, "bus_stop" becomes "bus stop".
                    val category = props.optString("osm_value", props.optString("type", "Place")).replace("_", " ")
                    out.add(
                        NavPlace(
                            shortName = shortName,
                            address = address,
                            lat = pLat,
                            lon = pLon,
                            category = category,
                            distanceM = haversineM(lat, lon, pLat, pLon),
                            source = "osm",
                        ),
                    )
                }
                // The final order comes from SearchPhotonComparator, applied after every feature
                // has its distance.
                return out.sortedWith(SearchPhotonComparator())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Last-resort place search against Nominatim, reached only when Photon returns nothing.
     * Nominatim sends coordinates as JSON strings. optDouble parses them, and unparsable ones
     * become NaN and are skipped.
     */
    private fun searchNominatim(query: String, lat: Double, lon: Double): List<NavPlace> {
        // The viewbox spans half a degree each way from the position, written as
        // west,north,east,south. For example, lat 51.0 and lon 0.0 give "-0.5,51.5,0.5,50.5".
        val box = "${lon - 0.5},${lat + 0.5},${lon + 0.5},${lat - 0.5}"
        val req = Request.Builder()
            .url("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=8&viewbox=$box&q=${enc(query)}")
            .header("User-Agent", "ZenmeTorAndroid/2.6")
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val arr = JSONArray(resp.body?.string() ?: "[]")
                val out = mutableListOf<NavPlace>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val pLat = obj.optDouble("lat", Double.NaN)
                    val pLon = obj.optDouble("lon", Double.NaN)
                    if (pLat.isNaN() || pLon.isNaN()) continue
                    val display = obj.optString("display_name", "")
                    // The short name is the name field, else the text before the first comma of
                    // display_name, else "Place".
                    val short = obj.optString("name", "").ifEmpty { display.substringBefore(",", display).ifEmpty { "Place" } }
                    // The full address is display_name, or the short name when that is empty. The
                    // category is the type with underscores turned into spaces.
                    out.add(NavPlace(short, display.ifEmpty { short }, pLat, pLon, obj.optString("type", "Place").replace("_", " "), distanceM = haversineM(lat, lon, pLat, pLon), source = "osm"))
                }
                // The final order comes from SearchNominatimComparator.
                return out.sortedWith(SearchNominatimComparator())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Full place search with a three-step fallback. Google text search runs when a key is given,
     * then Photon, then Nominatim, and each is tried only when the one before returned an empty
     * list. A blank query returns empty without any request. Unlike autocompletePlaces, a single
     * character is accepted.
     */
    fun searchPlaces(query: String, lat: Double, lon: Double, googleApiKey: String): List<NavPlace> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        if (googleApiKey.isNotBlank()) {
            val g = searchGooglePlacesNew(q, lat, lon, googleApiKey)
            if (g.isNotEmpty()) return g
        }
        val photon = searchPhoton(q, lat, lon)
        if (photon.isNotEmpty()) return photon
        return searchNominatim(q, lat, lon)
    }

    /**
     * Current conditions at a coordinate from Open-Meteo.
     */
    fun fetchLiveWeather(lat: Double, lon: Double): WeatherSnapshot? {
        // Requests only the three current-condition fields parsed below. Latitude and longitude
        // are inserted unformatted.
        val req = Request.Builder()
            .url(
                "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,weather_code,wind_speed_10m",
            )
            .header("User-Agent", "ZenmeTorAndroid/2.9")
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A reply without a current block yields null.
                val cur = JSONObject(resp.body?.string() ?: "{}").optJSONObject("current") ?: return null
                val temp = cur.optDouble("temperature_2m", Double.NaN)
                // A missing weather code reads as 0 and missing wind reads as 0.0. A missing
                // temperature, however, makes the whole snapshot null.
                val code = cur.optInt("weather_code", 0)
                val wind = cur.optDouble("wind_speed_10m", 0.0)
                if (temp.isNaN()) return null
                // Codes map to an icon, a label and a hazard flag, and unknown codes get the Fair
                // entry. Within the rain group only 63–65 and 81 or above are hazardous. For
                // example, code 61 is non-hazardous rain, while 65 and 82 are hazardous.
                val (icon, condition, hazardous) = when (code) {
                    0 -> Triple("\u2600\uFE0F", "Clear", false)
                    1, 2 -> Triple("\u26C5", "Partly Cloudy", false)
                    3 -> Triple("\u2601\uFE0F", "Cloudy", false)
                    45, 48 -> Triple("\uD83C\uDF2B\uFE0F", "Dense Fog", true)
                    51, 53, 55, 61, 63, 65, 80, 81, 82 -> Triple("\uD83C\uDF27\uFE0F", "Rain", code in 63..65 || code >= 81)
                    56, 57, 66, 67 -> Triple("\uD83E\uDDCA", "Freezing Rain", true)
                    71, 73, 75, 77, 85, 86 -> Triple("\u2744\uFE0F", "Snow", true)
                    95, 96, 99 -> Triple("\u26C8\uFE0F", "Thunderstorm", true)
                    else -> Triple("\uD83C\uDF24\uFE0F", "Fair", false)
                }
                // Wind of 45.0 or more marks any condition as hazardous. For example, code 0 with
                // wind 50.0 is still a hazardous snapshot.
                return WeatherSnapshot(
                    tempC = temp,
                    weatherCode = code,
                    windKmh = wind,
                    icon = icon,
                    label = condition,
                    isHazardous = hazardous || wind >= 45.0,
                )
            }
        } catch (_: Exception) {
            // Network and parse failures give null, so callers must handle a missing snapshot.
            return null
        }
    }

    /**
     * Pulls speed camera, level crossing and school points from Overpass inside a
     * bounding box around the from/to corners.
     *
     * For spans over 0.5° the box is centered on [centerLat]/[centerLon] when both are given.
     */
    fun fetchCorridorSafetyPoints(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
        centerLat: Double = Double.NaN,
        centerLon: Double = Double.NaN,
    ): List<RoadSafetyPoint> {
        // The span test subtracts from-coordinates from to-coordinates in each axis, so it
        // measures size only when from is the south-west corner.
        val wideSpan = (toLat - fromLat > 0.5 || toLon - fromLon > 0.5)
        val hasCenter = !centerLat.isNaN() && !centerLon.isNaN()
        val usedCenter = wideSpan && hasCenter
        // A wide span with a center given switches to a fixed box of ±0.22° around the center.
        // Otherwise the from/to box is padded by 0.015° on every side. For example, center
        // 50.5,0.15 gives south 50.28 and north 50.72.
        val south = if (usedCenter) centerLat - 0.22 else fromLat - 0.015
        val west = if (usedCenter) centerLon - 0.22 else fromLon - 0.015
        val north = if (usedCenter) centerLat + 0.22 else toLat + 0.015
        val east = if (usedCenter) centerLon + 0.22 else toLon + 0.015
        // Boxes wider than 1.2° in either direction return nothing without a request. A centered
        // box is always 0.44° wide, so this only stops large padded from/to boxes.
        if (north - south > 1.2 || east - west > 1.2) return emptyList()
        // Overpass bounding boxes are written south,west,north,east.
        val box = "$south,$west,$north,$east"
        // The query gives the server a 5-second timeout and returns at most 40 nodes from a union
        // of the three tag kinds.
        val overpass = "[out:json][timeout:5];" +
            "(node[\"highway\"=\"speed_camera\"]($box);" +
            "node[\"railway\"=\"level_crossing\"]($box);" +
            "node[\"amenity\"=\"school\"]($box););" +
            "out body 40;"
        // The whole Overpass query is URL-encoded into the data parameter of a GET.
        val req = Request.Builder()
            .url("https://overpass-api.de/api/interpreter?data=${enc(overpass)}")
            .header("User-Agent", "ZenmeTorAndroid/2.9")
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val elements = JSONObject(resp.body?.string() ?: "{}").optJSONArray("elements") ?: return emptyList()
                val out = mutableListOf<RoadSafetyPoint>()
                for (i in 0 until elements.length()) {
                    val el = elements.optJSONObject(i) ?: continue
                    val pLat = el.optDouble("lat", Double.NaN)
                    val pLon = el.optDouble("lon", Double.NaN)
                    if (pLat.isNaN() || pLon.isNaN()) continue
                    val tags = el.optJSONObject("tags") ?: JSONObject()
                    // Kind is chosen by tag in the order camera, railway, school. Any other node
                    // from the union is labelled a school using its name or "Slow Down". For
                    // example, a school named "Elm Primary" gives "School Zone: Elm Primary".
                    val (kind, label) = when {
                        tags.optString("highway") == "speed_camera" -> "camera" to "Speed Camera Ahead"
                        tags.optString("railway") == "level_crossing" -> "railway" to "Railway Crossing Ahead"
                        else -> "school" to ("School Zone: " + tags.optString("name", "Slow Down"))
                    }
                    out.add(RoadSafetyPoint(pLat, pLon, kind, label))
                }
                // Points come back in the order Overpass sent them, with no sorting or distance
                // filtering.
                return out
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /** Resolves coordinates for a Google Places Autocomplete suggestion. */
    fun fetchGooglePlaceDetails(
        placeId: String,
        originLat: Double,
        originLon: Double,
        apiKey: String,
        sessionToken: String = "",
    ): NavPlace? {
        // A blank placeId or key returns null with no request. OSM suggestions, which carry no
        // placeId, therefore resolve nothing here.
        if (placeId.isBlank() || apiKey.isBlank()) return null
        try {
            // When a session token is given it is appended, so this lookup goes out with the same
            // token as the autocomplete requests.
            val sessionQuery = if (sessionToken.isNotBlank()) {
                "?sessionToken=${enc(sessionToken)}"
            } else {
                ""
            }
            // The placeId is URL-encoded into the path. The mask names its fields without the
            // places. prefix because this reply is a single place object.
            val req = Request.Builder()
                .url("https://places.googleapis.com/v1/places/${enc(placeId)}$sessionQuery")
                .header("X-Goog-Api-Key", apiKey)
                .header(
                    "X-Goog-FieldMask",
                    "displayName,formattedAddress,location,rating,primaryTypeDisplayName",
                )
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val p = JSONObject(resp.body?.string() ?: "{}")
                // Without a valid location there is nothing to navigate to, so null is returned
                // rather than a place without coordinates.
                val loc = p.optJSONObject("location") ?: return null
                val pLat = loc.optDouble("latitude", Double.NaN)
                val pLon = loc.optDouble("longitude", Double.NaN)
                if (pLat.isNaN() || pLon.isNaN()) return null
                val name = p.optJSONObject("displayName")?.optString("text")?.trim().orEmpty()
                val address = p.optString("formattedAddress", "").trim()
                val category = p.optJSONObject("primaryTypeDisplayName")?.optString("text")?.trim().orEmpty()
                val rating = if (p.has("rating") && !p.isNull("rating")) p.optDouble("rating") else null
                // The same name fallback as text search: the first comma part of the address, then
                // "Place".
                val shortName = name.ifEmpty { address.substringBefore(",", address).ifEmpty { "Place" } }
                // Distance is measured from originLat/originLon as passed to this call.
                return NavPlace(
                    shortName = shortName,
                    address = address.ifEmpty { name },
                    lat = pLat,
                    lon = pLon,
                    category = category.ifEmpty { "Place" },
                    rating = rating,
                    distanceM = haversineM(originLat, originLon, pLat, pLon),
                    source = "google",
                )
            }
        } catch (_: Exception) {
            return null
        }
    }

    /** Resolves the real street address at a dropped map pin (Nominatim reverse geocoding). */
    fun reverseGeocode(lat: Double, lon: Double): NavPlace {
        // This method never returns null. On any failure it builds a place named by its
        // coordinates, with source "gps".
        try {
            val req = Request.Builder()
                .url("https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat=$lat&lon=$lon&addressdetails=1")
                .header("User-Agent", "ZenmeTorAndroid/2.6")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("http ${resp.code}")
                val obj = JSONObject(resp.body?.string() ?: "{}")
                val address = obj.optJSONObject("address") ?: JSONObject()
                // The short name tries name, road and neighbourhood, then town, village or city,
                // and finally the coordinates to five decimals. For example, an empty reply at
                // 51.5, -0.12 gives "51.50000, -0.12000".
                val shortName = obj.optString("name", "").ifEmpty {
                    address.optString("road", "").ifEmpty {
                        address.optString("neighbourhood", "").ifEmpty {
                            address.optString("town", address.optString("village", address.optString("city", "")))
                        }
                    }
                }.ifEmpty { String.format(Locale.US, "%.5f, %.5f", lat, lon) }
                // The place keeps the pin's own lat/lon rather than any geocoder coordinates, and
                // no distanceM is passed.
                return NavPlace(
                    shortName = shortName,
                    address = obj.optString("display_name", shortName),
                    lat = lat,
                    lon = lon,
                    category = "Dropped Pin",
                    source = "osm",
                )
            }
        } catch (_: Exception) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            val coords = String.format(Locale.US, "%.5f, %.5f", lat, lon)
            return NavPlace(coords, "Dropped pin ($coords)", lat, lon, "Dropped Pin", source = "gps")
        }
    }

    /**
     * Returns at most three routes from the first provider that yields any: Google Routes v2, then
     * Google Directions (both only with a key), then OSRM. The mode values "foot", "cycling" and
     * "two_wheeler" are mapped for each provider, and anything else means driving. distinct drops
     * repeated stops that compare equal, so a destinationPlace also listed in waypoints is sent
     * once.
     */
    fun computeRoutes(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        mode: String,
        googleApiKey: String,
        avoidTolls: Boolean = false,
        avoidHighways: Boolean = false,
        destinationPlace: NavPlace? = null,
        waypoints: List<NavPlace> = emptyList(),
    ): List<NavRoute> {
        // A non-null destinationPlace is sent as the first intermediate stop, ahead of the
        // waypoints. Every provider turns off alternatives whenever intermediates are present.
        val via = (listOfNotNull(destinationPlace) + waypoints).distinct()
        if (googleApiKey.isNotBlank()) {
            // Routes API v2 first (live speed reading intervals), then classic Directions.
            val routesV2 = computeGoogleRoutesV2(
                originLat, originLon, destLat, destLon, mode, googleApiKey, avoidTolls, avoidHighways, via,
            )
            // An empty result, whether a failure or no route, hands over to the next provider.
            if (routesV2.isNotEmpty()) return routesV2
            val googleRoutes = computeGoogleDirections(
                originLat, originLon, destLat, destLon, mode, googleApiKey, avoidTolls, avoidHighways, via,
            )
            if (googleRoutes.isNotEmpty()) return googleRoutes
        }
        // OSRM is reached without a key, or when both Google calls return nothing.
        return computeOsrmRoutes(originLat, originLon, destLat, destLon, mode, avoidTolls, avoidHighways, via)
    }

    /**
     * Routes API v2 (`routes.googleapis.com/directions/v2:computeRoutes`) with
     * TRAFFIC_AWARE routing and traffic-on-polyline extras for driving modes.
     * Returns an empty list on any failure so the caller can fall back.
     */
    private fun computeGoogleRoutesV2(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        mode: String,
        googleApiKey: String,
        avoidTolls: Boolean,
        avoidHighways: Boolean,
        waypoints: List<NavPlace>,
    ): List<NavRoute> {
        try {
            // two_wheeler is a travel mode of its own only here. Directions and OSRM treat it as
            // driving with highways avoided.
            val travelMode = when (mode) {
                "foot" -> "WALK"
                "cycling" -> "BICYCLE"
                "two_wheeler" -> "TWO_WHEELER"
                else -> "DRIVE"
            }
            // Traffic-aware routing, traffic on the polyline and the avoid modifiers are sent only
            // for the two motor modes. Walking and cycling ignore avoidTolls and avoidHighways.
            val isDriving = travelMode == "DRIVE" || travelMode == "TWO_WHEELER"
            val body = JSONObject().apply {
                put("origin", latLngPayload(originLat, originLon))
                put("destination", latLngPayload(destLat, destLon))
                // Intermediate stops are sent in list order as plain coordinates.
                if (waypoints.isNotEmpty()) {
                    put("intermediates", JSONArray().also { arr ->
                        waypoints.forEach { arr.put(latLngPayload(it.lat, it.lon)) }
                    })
                }
                put("travelMode", travelMode)
                put("polylineQuality", "HIGH_QUALITY")
                if (isDriving) {
                    put("routingPreference", "TRAFFIC_AWARE")
                    put("extraComputations", JSONArray().put("TRAFFIC_ON_POLYLINE"))
                }
                // Alternatives are only requested without intermediate stops.
                put("computeAlternativeRoutes", waypoints.isEmpty())
                // The modifiers object is added only when at least one avoid flag is set.
                if (isDriving && (avoidTolls || avoidHighways)) {
                    put(
                        "routeModifiers",
                        JSONObject()
                            .put("avoidTolls", avoidTolls)
                            .put("avoidHighways", avoidHighways),
                    )
                }
                // Instructions are requested in English and distances in metric units.
                put("languageCode", "en-US")
                put("units", "METRIC")
            }
            // The mask must name every field parsed below. speedReadingIntervals feeds
            // buildTrafficSegmentsFromIntervals, and the step fields feed the guide list.
            val fields =
                "routes.distanceMeters," +
                    "routes.duration," +
                    "routes.description," +
                    "routes.polyline.encodedPolyline," +
                    "routes.travelAdvisory.speedReadingIntervals," +
                    "routes.legs.steps.navigationInstruction," +
                    "routes.legs.steps.distanceMeters," +
                    "routes.legs.steps.startLocation"
            val req = Request.Builder()
                .url("https://routes.googleapis.com/directions/v2:computeRoutes")
                .header("Content-Type", "application/json")
                .header("X-Goog-Api-Key", googleApiKey)
                .header("X-Goog-FieldMask", fields)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val routesArr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("routes") ?: return emptyList()
                val outRoutes = mutableListOf<NavRoute>()
                // Only the first three routes are read. A route whose polyline decodes to fewer
                // than two points is skipped.
                for (ri in 0 until minOf(routesArr.length(), 3)) {
                    val route = routesArr.optJSONObject(ri) ?: continue
                    val polyline = route.optJSONObject("polyline")?.optString("encodedPolyline") ?: ""
                    val points = decodePolyline(polyline)
                    if (points.size < 2) continue
                    // When distanceMeters is missing, the length of the decoded polyline is used
                    // instead.
                    val distanceMeters = route.optInt("distanceMeters", polylineLengthM(points).roundToInt())
                    // Duration arrives as seconds with an "s" suffix. For example, "754.5s"
                    // becomes 755. Missing or unparsable values become 60.
                    val durationSec = route.optString("duration", "60s").trimEnd('s').toDoubleOrNull()?.roundToInt()
                        ?: 60
                    val guideSteps = mutableListOf<NavStep>()
                    val legs = route.optJSONArray("legs") ?: JSONArray()
                    for (li in 0 until legs.length()) {
                        val leg = legs.optJSONObject(li) ?: continue
                        val steps = leg.optJSONArray("steps") ?: JSONArray()
                        for (si in 0 until steps.length()) {
                            val step = steps.optJSONObject(si) ?: continue
                            val nav = step.optJSONObject("navigationInstruction")
                            val rawInstr = nav?.optString("instructions")?.trim().orEmpty()
                            // Underscores become spaces, so TURN_LEFT becomes "TURN LEFT".
                            // arrowForManeuver lowercases before matching, so the upper case still
                            // maps to an arrow.
                            val maneuver = nav?.optString("maneuver")?.trim().orEmpty()
                                .replace("_", " ")
                                .ifEmpty { "straight" }
                            val startLoc = step.optJSONObject("startLocation")?.optJSONObject("latLng")
                            // Steps without a start location are placed at the route origin.
                            val stepLat = startLoc?.optDouble("latitude", originLat) ?: originLat
                            val stepLon = startLoc?.optDouble("longitude", originLon) ?: originLon
                            guideSteps.add(
                                NavStep(
                                    instruction = rawInstr.ifEmpty { "Continue" },
                                    distanceM = step.optInt("distanceMeters", 0),
                                    maneuver = maneuver,
                                    lat = stepLat,
                                    lon = stepLon,
                                ),
                            )
                        }
                    }
                    val advisory = route.optJSONObject("travelAdvisory")
                    val intervals = advisory?.optJSONArray("speedReadingIntervals")
                    // Interval indices refer to the decoded polyline, so they must be matched
                    // against this route's own points.
                    val trafficSegments = buildTrafficSegmentsFromIntervals(points, intervals)
                    // The summary is "via <description>", or "Route N" numbered by how many routes
                    // were already added.
                    val labelSuffix = route.optString("description", "").trim()
                    // durationS is floored at 60 seconds, as in the other providers.
                    outRoutes.add(
                        NavRoute(
                            distanceM = distanceMeters,
                            durationS = maxOf(60, durationSec),
                            points = points,
                            steps = guideSteps,
                            summary = if (labelSuffix.isNotEmpty()) "via $labelSuffix" else "Route ${outRoutes.size + 1}",
                            source = "google",
                            trafficSegments = trafficSegments,
                        ),
                    )
                }
                // The final order comes from ComputeGoogleRoutesV2Comparator. Fallback "Route N"
                // labels were assigned in reply order, so after sorting they need not run in
                // sequence.
                return outRoutes.sortedWith(ComputeGoogleRoutesV2Comparator())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Builds the location/latLng wrapper used for origin, destination and every intermediate stop.
     */
    private fun latLngPayload(lat: Double, lon: Double): JSONObject =
        JSONObject().put(
            "location",
            JSONObject().put(
                "latLng",
                JSONObject().put("latitude", lat).put("longitude", lon),
            ),
        )

    /**
     * Cuts the polyline into spans by traffic level. Gaps before, between and after the intervals
     * are filled as normal, and neighbours of equal level are then merged. For example, six points
     * (indices 0–5) with one SLOW interval 2–4 give normal 0–2, moderate 2–4 and normal 4–5.
     */
    private fun buildTrafficSegmentsFromIntervals(
        points: List<Pair<Double, Double>>,
        intervals: JSONArray?,
    ): List<TrafficSegment> {
        // Without usable intervals the whole route is one normal segment. Fewer than two points
        // gives no segments at all.
        if (points.size < 2 || intervals == null || intervals.length() == 0) {
            return if (points.size >= 2) listOf(TrafficSegment(points, "normal")) else emptyList()
        }
        val segments = mutableListOf<TrafficSegment>()
        var cursor = 0
        for (i in 0 until intervals.length()) {
            val interval = intervals.optJSONObject(i) ?: continue
            // Indices are clamped into the polyline. A missing start reads as 0 and a missing end
            // as the last point.
            val start = interval.optInt("startPolylinePointIndex", 0).coerceIn(0, points.lastIndex)
            val end = interval.optInt("endPolylinePointIndex", points.lastIndex).coerceIn(0, points.lastIndex)
            // A gap between the cursor and this interval's start is filled as normal. The span
            // includes the start point, so neighbouring segments share their joining vertex.
            if (start > cursor && start < points.size) {
                val span = points.subList(cursor, start + 1)
                if (span.size >= 2) segments.add(TrafficSegment(span, "normal"))
            }
            // Empty or reversed intervals, where end is not after start, add nothing and leave the
            // cursor where it is.
            if (end > start) {
                // Speed names are compared in upper case. Only TRAFFIC_JAM and SLOW raise the
                // level, and any other value counts as normal.
                val speed = interval.optString("speed", "NORMAL").uppercase(Locale.US)
                val level = when (speed) {
                    "TRAFFIC_JAM" -> "heavy"
                    "SLOW" -> "moderate"
                    else -> "normal"
                }
                val span = points.subList(start, end + 1)
                if (span.size >= 2) segments.add(TrafficSegment(span, level))
                // maxOf stops the cursor moving backwards when intervals overlap or arrive out of
                // order.
                cursor = maxOf(cursor, end)
            }
        }
        // Any points after the last interval become a final normal span, which again starts at the
        // shared vertex.
        if (cursor < points.lastIndex) {
            val tail = points.subList(cursor, points.size)
            if (tail.size >= 2) segments.add(TrafficSegment(tail, "normal"))
        }
        // If no span of two or more points survived, the route falls back to one normal segment.
        return mergeTrafficSegments(segments).ifEmpty { listOf(TrafficSegment(points, "normal")) }
    }

    /**
     * Joins consecutive segments of the same level into one and drops the repeated shared vertex.
     * For example, normal [A,B] then normal [B,C] become normal [A,B,C], while normal, heavy,
     * normal stay as three. Segments with fewer than two points are skipped.
     */
    private fun mergeTrafficSegments(segments: List<TrafficSegment>): List<TrafficSegment> {
        if (segments.isEmpty()) return emptyList()
        val merged = mutableListOf<TrafficSegment>()
        for (seg in segments) {
            if (seg.points.size < 2) continue
            val last = merged.lastOrNull()
            if (last != null && last.level == seg.level) {
                val combined = last.points.toMutableList()
                // The first point is dropped only when it equals the previous last point, so spans
                // that do not touch keep every vertex.
                val skip = if (last.points.last() == seg.points.first()) 1 else 0
                combined.addAll(seg.points.drop(skip))
                merged[merged.lastIndex] = TrafficSegment(combined, seg.level)
            } else {
                merged.add(seg)
            }
        }
        return merged
    }

    /**
     * Classic Directions fallback. Distance and duration are summed over the legs, preferring
     * duration_in_traffic. Traffic levels are estimated per step from the leg's traffic ratio and
     * the step's average speed. The key is sent as a URL query parameter rather than a header.
     */
    private fun computeGoogleDirections(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        mode: String,
        googleApiKey: String,
        avoidTolls: Boolean,
        avoidHighways: Boolean,
        waypoints: List<NavPlace>,
    ): List<NavRoute> {
        try {
            // two_wheeler falls into driving here, with highways added to the avoid list below.
            val googleMode = when {
                mode == "foot" -> "walking"
                mode == "cycling" -> "bicycling"
                else -> "driving"
            }
            // departure_time=now is sent only for driving. duration_in_traffic is read below and
            // falls back to the plain duration when absent.
            val departure = if (googleMode == "driving") "&departure_time=now" else ""
            val avoidParts = mutableListOf<String>()
            if (googleMode == "driving") {
                if (avoidTolls) avoidParts.add("tolls")
                // Avoid values apply only to driving. two_wheeler always avoids highways, even
                // when avoidHighways is false.
                if (avoidHighways || mode == "two_wheeler") avoidParts.add("highways")
            }
            // Several avoid values are pipe-joined and then encoded. For example, tolls and
            // highways give "tolls%7Chighways".
            val avoidQuery = if (avoidParts.isNotEmpty()) {
                "&avoid=" + enc(avoidParts.joinToString("|"))
            } else {
                ""
            }
            // Waypoints are lat,lng pairs joined by pipes, in list order.
            val viaQuery = if (waypoints.isNotEmpty()) {
                "&waypoints=" + enc(waypoints.joinToString("|") { "${it.lat},${it.lon}" })
            } else {
                ""
            }
            val alternatives = if (waypoints.isEmpty()) "true" else "false"
            val req = Request.Builder()
                .url("https://maps.googleapis.com/maps/api/directions/json?origin=$originLat,$originLon&destination=$destLat,$destLon&mode=$googleMode&alternatives=$alternatives$departure$avoidQuery$viaQuery&key=${enc(googleApiKey)}")
                .get()
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val root = JSONObject(resp.body?.string() ?: "{}")
                // Directions reports errors in its status field, so anything other than OK is
                // treated as no routes even after HTTP success.
                if (root.optString("status") != "OK") return emptyList()
                val googleRoutes = root.optJSONArray("routes") ?: return emptyList()
                val routes = mutableListOf<NavRoute>()
                for (ri in 0 until minOf(googleRoutes.length(), 3)) {
                    val rt = googleRoutes.optJSONObject(ri) ?: continue
                    // The overview polyline is only a fallback geometry, used when the step
                    // polylines cannot be stitched together.
                    val overview = rt.optJSONObject("overview_polyline") ?: continue
                    val points = decodePolyline(overview.optString("points"))
                    if (points.size < 2) continue
                    var distanceM = 0
                    var durationSec = 0
                    val trafficSegments = mutableListOf<TrafficSegment>()
                    val guideSteps = mutableListOf<NavStep>()
                    val stitchedPoints = mutableListOf<Pair<Double, Double>>()
                    val legs = rt.optJSONArray("legs") ?: JSONArray()
                    for (li in 0 until legs.length()) {
                        val leg = legs.optJSONObject(li) ?: continue
                        distanceM += leg.optJSONObject("distance")?.optInt("value") ?: 0
                        val legBase = leg.optJSONObject("duration")?.optInt("value") ?: 0
                        val legTraffic = leg.optJSONObject("duration_in_traffic")?.optInt("value") ?: legBase
                        durationSec += legTraffic
                        // The traffic ratio per leg is traffic time over base time. For example,
                        // 900 s in traffic over 600 s base gives 1.5. A zero base gives 1.0.
                        val legRatio = if (legBase > 0) legTraffic.toDouble() / legBase.toDouble() else 1.0
                        val steps = leg.optJSONArray("steps") ?: JSONArray()
                        for (si in 0 until steps.length()) {
                            val step = steps.optJSONObject(si) ?: continue
                            // HTML tags become spaces and runs of whitespace collapse. For
                            // example, "Turn <b>left</b> onto <b>Main St</b>" becomes "Turn left
                            // onto Main St".
                            val rawInstr = step.optString("html_instructions", "Continue")
                                .replace(Regex("<[^>]+>"), " ")
                                .replace(Regex("\\s+"), " ")
                                .trim()
                            // The step position uses start_location, else end_location, else the
                            // route origin.
                            val locObj = step.optJSONObject("start_location") ?: step.optJSONObject("end_location")
                            val stepLat = locObj?.optDouble("lat", originLat) ?: originLat
                            val stepLon = locObj?.optDouble("lng", originLon) ?: originLon
                            val stepDist = step.optJSONObject("distance")?.optInt("value") ?: 0
                            val stepDur = step.optJSONObject("duration")?.optInt("value") ?: 0
                            val stepPoly = step.optJSONObject("polyline")?.optString("points") ?: ""
                            val stepPoints = decodePolyline(stepPoly)
                            if (stepPoints.size >= 2) {
                                // Step polylines are appended end to end, skipping a first point
                                // equal to the previous last point. This builds a finer geometry
                                // than the overview.
                                stitchedPoints.addAll(stepPoints.drop(if (stitchedPoints.lastOrNull() == stepPoints.first()) 1 else 0))
                                // Average step speed in km/h. For example, 500 m over 100 s is 18
                                // km/h. A zero duration assumes 40.
                                val stepSpeed = if (stepDur > 0) stepDist.toDouble() / stepDur * 3.6 else 40.0
                                // "heavy" needs a step longer than 150 m plus either a leg ratio
                                // above 1.35 or a speed under 16 km/h. "moderate" needs a ratio
                                // above 1.15, or a speed under 26 km/h on a step longer than 150
                                // m. For example, ratio 1.2 with a 500 m step at 18 km/h gives
                                // moderate.
                                val level = if (googleMode == "driving") {
                                    when {
                                        (legRatio > 1.35 || stepSpeed < 16.0) && stepDist > 150 -> "heavy"
                                        legRatio > 1.15 || (stepSpeed < 26.0 && stepDist > 150) -> "moderate"
                                        else -> "normal"
                                    }
                                } else {
                                    "normal"
                                }
                                // Each step's own points become one segment. Equal neighbours are
                                // merged after all legs are read.
                                trafficSegments.add(TrafficSegment(stepPoints, level))
                            }
                            // Hyphens in the maneuver become spaces, so "turn-slight-left" reads
                            // "turn slight left" and matches arrowForManeuver. A missing maneuver
                            // reads "straight".
                            guideSteps.add(
                                NavStep(
                                    instruction = rawInstr.ifEmpty { "Continue" },
                                    distanceM = stepDist,
                                    maneuver = step.optString("maneuver", "straight").replace("-", " "),
                                    lat = stepLat,
                                    lon = stepLon,
                                ),
                            )
                        }
                    }
                    // Stitched step geometry is preferred. The overview polyline is used when
                    // fewer than two stitched points exist.
                    val routePoints = if (stitchedPoints.size >= 2) stitchedPoints else points
                    // If no step produced a segment, the whole route geometry becomes one normal
                    // segment.
                    val segments = mergeTrafficSegments(trafficSegments).ifEmpty {
                        listOf(TrafficSegment(routePoints, "normal"))
                    }
                    // The summary is the service's own summary, else "Route N". Distance comes
                    // only from leg values, so a route without legs reports 0.
                    routes.add(
                        NavRoute(
                            distanceM = distanceM,
                            durationS = maxOf(60, durationSec),
                            points = routePoints,
                            steps = guideSteps,
                            summary = rt.optString("summary", "").ifEmpty { "Route ${routes.size + 1}" },
                            source = "google",
                            trafficSegments = segments,
                        ),
                    )
                }
                // The final order comes from ComputeGoogleDirectionsComparator, applied after all
                // up to three routes are built.
                return routes.sortedWith(ComputeGoogleDirectionsComparator())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * OSRM routing fallback. Coordinates are lon,lat pairs joined by semicolons, from origin
     * through the waypoints to the destination. When avoidance applies, a request with exclude is
     * tried first and the plain request is used if it returns nothing, so avoidance is
     * best-effort.
     */
    private fun computeOsrmRoutes(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        mode: String,
        avoidTolls: Boolean,
        avoidHighways: Boolean,
        waypoints: List<NavPlace>,
    ): List<NavRoute> {
        // cycling maps to the bike profile, and two_wheeler uses driving.
        val profile = when {
            mode == "foot" -> "foot"
            mode == "cycling" -> "bike"
            else -> "driving"
        }
        val coordChain = buildList {
            add("$originLon,$originLat")
            waypoints.forEach { add("${it.lon},${it.lat}") }
            add("$destLon,$destLat")
        }
        // alternatives=3 asks for up to three alternatives. false disables them whenever stops are
        // present.
        val alternatives = if (waypoints.isEmpty()) "3" else "false"
        val url = "https://router.project-osrm.org/route/v1/$profile/${coordChain.joinToString(";")}" +
            "?overview=full&geometries=geojson&steps=true&alternatives=$alternatives"
        // Exclusion is tried only on the driving profile, for tolls, highways or the two_wheeler
        // mode.
        if (profile == "driving" && (avoidTolls || avoidHighways || mode == "two_wheeler")) {
            val exclude = mutableListOf<String>()
            if (avoidTolls) exclude.add("toll")
            if (avoidHighways || mode == "two_wheeler") exclude.add("motorway")
            // Exclude classes are comma-joined. For example, avoidTolls with two_wheeler gives
            // exclude=toll,motorway.
            val avoided = executeOsrmRequest("$url&exclude=${exclude.joinToString(",")}", originLat, originLon, mode)
            if (avoided.isNotEmpty()) return avoided
        }
        return executeOsrmRequest(url, originLat, originLon, mode)
    }

    /**
     * Performs one OSRM request and converts up to three routes. English instructions are built
     * from the maneuver type and modifier. Each route is named after its longest named street.
     * Every route gets a single normal traffic segment.
     */
    private fun executeOsrmRequest(url: String, originLat: Double, originLon: Double, mode: String): List<NavRoute> {
        try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "ZenmeTorAndroid/2.6")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val root = JSONObject(resp.body?.string() ?: "{}")
                // OSRM signals success with code "Ok" in the body. Any other code means no routes.
                if (root.optString("code") != "Ok") return emptyList()
                val osrmRoutes = root.optJSONArray("routes") ?: return emptyList()
                val routes = mutableListOf<NavRoute>()
                for (ri in 0 until minOf(osrmRoutes.length(), 3)) {
                    val rt = osrmRoutes.optJSONObject(ri) ?: continue
                    val geo = rt.optJSONObject("geometry") ?: continue
                    val coords = geo.optJSONArray("coordinates") ?: continue
                    val points = mutableListOf<Pair<Double, Double>>()
                    for (ci in 0 until coords.length()) {
                        val pair = coords.optJSONArray(ci) ?: continue
                        // GeoJSON pairs are [lon, lat] and are swapped into (lat, lon) points.
                        if (pair.length() >= 2) points.add(Pair(pair.optDouble(1), pair.optDouble(0)))
                    }
                    if (points.size < 2) continue
                    val distanceM = rt.optDouble("distance", 0.0).roundToInt()
                    val durationSec = rt.optDouble("duration", 60.0)
                    // Walking and cycling ETAs are at least the distance over an assumed speed:
                    // 1.38 m/s on foot and 4.4 m/s cycling. For example, 2760 m on foot gives at
                    // least 2000 s. Only the driving ETA is floored at 60 s.
                    val eta = when (mode) {
                        "foot" -> maxOf(durationSec, distanceM / 1.38).roundToInt()
                        "cycling" -> maxOf(durationSec, distanceM / 4.4).roundToInt()
                        else -> maxOf(60, durationSec.roundToInt())
                    }
                    val guideSteps = mutableListOf<NavStep>()
                    // An insertion-ordered map that totals metres per street name. maxByOrNull
                    // keeps the first of any equal totals, so ties go to the earlier street.
                    val nameLengthM = linkedMapOf<String, Double>()
                    val legs = rt.optJSONArray("legs") ?: JSONArray()
                    for (li in 0 until legs.length()) {
                        val leg = legs.optJSONObject(li) ?: continue
                        val steps = leg.optJSONArray("steps") ?: JSONArray()
                        for (si in 0 until steps.length()) {
                            val step = steps.optJSONObject(si) ?: continue
                            val maneuverObj = step.optJSONObject("maneuver") ?: JSONObject()
                            val loc = maneuverObj.optJSONArray("location")
                            // The maneuver location is [lon, lat], and the origin is used when it
                            // is missing.
                            val mLon = loc?.optDouble(0, originLon) ?: originLon
                            val mLat = loc?.optDouble(1, originLat) ?: originLat
                            val mType = maneuverObj.optString("type", "continue")
                            val mMod = maneuverObj.optString("modifier", "").replace("_", " ")
                            val stepName = step.optString("name", "").trim()
                            val stepMeters = step.optDouble("distance", 0.0)
                            if (stepName.isNotEmpty() && stepMeters > 0) {
                                nameLengthM[stepName] = (nameLengthM[stepName] ?: 0.0) + stepMeters
                            }
                            val onto = if (stepName.isNotEmpty()) " onto $stepName" else ""
                            // For example, a depart with modifier "left" onto "Elm St" gives "Head
                            // left onto Elm St". A turn with no modifier and no name gives "Turn
                            // ahead".
                            val instruction = when (mType) {
                                "depart" -> "Head ${mMod.ifEmpty { "forward" }}$onto"
                                "arrive" -> "Arrive at destination"
                                "roundabout", "rotary" -> "Roundabout$onto"
                                else -> "Turn ${mMod.ifEmpty { "ahead" }}$onto".trim()
                            }
                            // The maneuver joins type and modifier, so "turn" with "sharp left"
                            // gives "turn sharp left", which arrowForManeuver maps to its
                            // sharp-left arrow.
                            guideSteps.add(
                                NavStep(
                                    instruction = instruction,
                                    distanceM = stepMeters.roundToInt(),
                                    maneuver = "$mType $mMod".trim(),
                                    lat = mLat,
                                    lon = mLon,
                                ),
                            )
                        }
                    }
                    // The label uses the street with the most summed metres. For example, 800 m on
                    // A Rd and 300 m on B St gives "via A Rd".
                    val dominantStreet = nameLengthM.maxByOrNull { it.value }?.key.orEmpty()
                    val seg = listOf(TrafficSegment(points, "normal"))
                    routes.add(
                        NavRoute(
                            distanceM = distanceM,
                            durationS = eta,
                            points = points,
                            steps = guideSteps,
                            summary = if (dominantStreet.isNotBlank()) "via $dominantStreet" else "Route ${routes.size + 1}",
                            source = "osm",
                            trafficSegments = seg,
                        ),
                    )
                }
                // The final order comes from ExecuteOsrmRequestComparator. "Route N" labels follow
                // reply order, not this order.
                return routes.sortedWith(ExecuteOsrmRequestComparator())
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    companion object {
        /**
         * Encodes with UTF-8 form encoding, so spaces become "+" and reserved characters are
         * percent-escaped.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /**
         * Clock time of arrival in "h:mm AM/PM" form, computed as now plus the ETA. ETAs under 60
         * s count as one minute. For example, 1800 s at 2:10 PM gives "2:40 PM".
         */
        fun formatArrivalClock(etaSeconds: Int): String {
            val date = Date(etaSeconds.coerceAtLeast(60) * 1000L + System.currentTimeMillis())
            return SimpleDateFormat("h:mm a", Locale.US).format(date).uppercase(Locale.US)
        }

        /**
         * Rounds to the nearest minute with half-minutes going up, and never shows less than one.
         * For example, 29 s gives "1 min", 90 s gives "2 min" and 3690 s gives "1 hr 2 min".
         */
        fun formatDuration(seconds: Int): String {
            val total = maxOf(1, (seconds + 30) / 60)
            if (total >= 60) {
                val h = total / 60
                val m = total % 60
                return "$h hr $m min"
            }
            return "$total min"
        }

        /**
         * Precision drops as distance grows: whole km from 100 km, one-decimal km from 1 km,
         * nearest 10 m from 100 m, and whole metres below that, with negatives shown as 0. For
         * example, 1234 gives "1.2 km", 456 gives "460 m" and 150600 gives "151 km".
         */
        fun formatDistance(meters: Double): String = when {
            meters >= 100_000 -> "${(meters / 1000).roundToInt()} km"
            meters >= 1000 -> "%.1f km".format(Locale.US, meters / 1000.0)
            meters >= 100 -> "${((meters / 10).roundToInt() * 10)} m"
            else -> "${meters.roundToInt().coerceAtLeast(0)} m"
        }

        /**
         * Great-circle distance in metres on a sphere of radius 6371 km. The max(0, 1 - a) keeps
         * the square root defined if rounding pushes a slightly above 1.
         */
        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).let { it * it }
            return r * 2 * atan2(sqrt(a), sqrt(max(0.0, 1.0 - a)))
        }

        /**
         * The sum of haversine distances between consecutive points. Fewer than two points gives
         * 0.
         */
        fun polylineLengthM(points: List<Pair<Double, Double>>): Double {
            if (points.size < 2) return 0.0
            var total = 0.0
            for (i in 0 until points.size - 1) {
                total += haversineM(points[i].first, points[i].second, points[i + 1].first, points[i + 1].second)
            }
            return total
        }

        /**
         * Snaps a position onto the route. Each segment is tested in a local flat metre grid, the
         * true offset is measured with haversineM and the closest segment is kept. Distance
         * travelled and remaining are then read from the cumulative lengths. With fewer than two
         * points it returns zeros and the input position.
         */
        fun projectOntoRoute(
            fromLat: Double,
            fromLon: Double,
            points: List<Pair<Double, Double>>,
        ): RouteProjection {
            if (points.size < 2) {
                return RouteProjection(0, 0.0, 0.0, 0.0, 0.0, fromLat, fromLon, 0.0)
            }

            // cumulative[i] is the route length from point 0 to point i, so cumulative[0] is 0 and
            // the last entry is the total.
            val cumulative = DoubleArray(points.size)
            for (i in 0 until points.lastIndex) {
                cumulative[i + 1] = cumulative[i] + haversineM(
                    points[i].first,
                    points[i].second,
                    points[i + 1].first,
                    points[i + 1].second,
                )
            }
            val totalLength = cumulative[points.lastIndex]

            var bestIndex = 0
            var bestLat = points.first().first
            var bestLon = points.first().second
            // Starting at MAX_VALUE lets any finite offset replace it. Ties keep the earlier
            // segment because the comparison is strict.
            var bestOffset = Double.MAX_VALUE
            var bestT = 0.0

            for (i in 0 until points.lastIndex) {
                val lat1 = points[i].first
                val lon1 = points[i].second
                val lat2 = points[i + 1].first
                val lon2 = points[i + 1].second

                // A degree of longitude shrinks with cos(latitude). Clamping the cosine at 0.15
                // stops the scale collapsing near the poles. For example, at 60° a degree of
                // longitude is about 55,660 m.
                val metersPerDegLon = 111_320.0 * cos(Math.toRadians((lat1 + lat2) * 0.5)).coerceAtLeast(0.15)
                val metersPerDegLat = 111_320.0
                val ax = (lon2 - lon1) * metersPerDegLon
                val ay = (lat2 - lat1) * metersPerDegLat
                val px = (fromLon - lon1) * metersPerDegLon
                val py = (fromLat - lat1) * metersPerDegLat
                val segLenSq = ax * ax + ay * ay

                // t is the clamped fraction along the segment where the perpendicular lands. A
                // point level with the midpoint gives 0.5, and a point past the end gives 1.
                // Segments under about a millimetre long use their start point.
                val t = if (segLenSq > 1e-6) {
                    (((px * ax) + (py * ay)) / segLenSq).coerceIn(0.0, 1.0)
                } else {
                    0.0
                }

                // The projected point is interpolated in degrees. This matches the flat grid
                // because both axes scale linearly within one segment.
                val projLat = lat1 + (lat2 - lat1) * t
                val projLon = lon1 + (lon2 - lon1) * t
                val offset = haversineM(fromLat, fromLon, projLat, projLon)

                if (offset < bestOffset) {
                    bestOffset = offset
                    bestIndex = i
                    bestLat = projLat
                    bestLon = projLon
                    bestT = t
                }
            }

            val segLen = cumulative[bestIndex + 1] - cumulative[bestIndex]
            // Distance travelled is the prefix length plus t times the best segment's haversine
            // length. For example, prefix 400 m, segment 100 m and t 0.3 give 430 m.
            val traveled = (cumulative[bestIndex] + segLen * bestT).coerceIn(0.0, totalLength)
            val remaining = (totalLength - traveled).coerceAtLeast(0.0)
            // The bearing is the direction of the matched segment, not of the user's own movement.
            val bearing = segmentBearingDeg(
                points[bestIndex].first,
                points[bestIndex].second,
                points[bestIndex + 1].first,
                points[bestIndex + 1].second,
            )

            return RouteProjection(
                nearestSegmentIndex = bestIndex,
                distanceFromRouteM = bestOffset,
                distanceAlongRouteM = traveled,
                remainingRouteDistanceM = remaining,
                totalPolylineDistanceM = totalLength,
                projectedLat = bestLat,
                projectedLon = bestLon,
                segmentBearingDeg = bearing,
            )
        }

        /** Compass bearing (0–360°, 0=north) from the first point to the second. */
        private fun segmentBearingDeg(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
        ): Double {
            val dLon = Math.toRadians(lon2 - lon1)
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val y = sin(dLon) * cos(phi2)
            val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
            val deg = Math.toDegrees(atan2(y, x))
            // atan2 yields -180 to 180. Adding 360 and taking the remainder maps that to 0–360, so
            // -90 becomes 270.
            return (deg + 360.0) % 360.0
        }

        /**
         * Decodes the encoded polyline format at 1e5 precision. Each coordinate is a zig-zag
         * signed delta split into 5-bit chunks offset by 63, and a chunk of 0x20 or more means
         * more chunks follow. Deltas accumulate into running integers, so the returned points are
         * absolute. An empty string gives an empty list.
         */
        fun decodePolyline(encoded: String): List<Pair<Double, Double>> {
            val pts = mutableListOf<Pair<Double, Double>>()
            var index = 0
            var lat = 0
            var lng = 0
            val len = encoded.length
            while (index < len) {
                var shift = 0
                var result = 0
                var b: Int
                // The loop also stops at the end of the string, so a truncated latitude uses
                // whatever bits were read.
                do {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20 && index < len)
                // Zig-zag decoding: a low bit of 1 means negative. For example, result 3 gives
                // inv(1) = -2, and result 4 gives 2.
                val dLat = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                lat += dLat
                shift = 0
                result = 0
                // A truncated string leaves the longitude delta at zero.
                while (index < len) {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                    if (b < 0x20) break
                }
                val dLng = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                lng += dLng
                // Scales the running integers back to degrees. For example, 3850000 becomes 38.5.
                pts.add(Pair(lat / 1e5, lng / 1e5))
            }
            return pts
        }

        /**
         * Maps a maneuver string from any provider to an arrow by substring, ignoring case. Sharp
         * and slight checks come before plain left and right, so "sharp left" is not caught by
         * "left". Unknown or empty maneuvers get the straight-ahead arrow.
         */
        fun arrowForManeuver(maneuver: String): String {
            val m = maneuver.lowercase(Locale.US)
            return when {
                // Arrival is checked first, so any maneuver containing "arrive" gets the arrival
                // symbol whatever direction it also names.
                m.contains("arrive") -> "⚑"
                // Roundabout and U-turn are checked before plain directions because maneuvers such
                // as "roundabout left" and "uturn right" also contain a direction word.
                m.contains("roundabout") || m.contains("rotary") -> "↻"
                m.contains("uturn") || m.contains("u-turn") -> "↩"
                m.contains("sharp left") -> "↰"
                m.contains("slight left") -> "↖"
                m.contains("left") -> "←"
                m.contains("sharp right") -> "↱"
                m.contains("slight right") -> "↗"
                m.contains("right") -> "→"
                else -> "↑"
            }
        }
    }
}
