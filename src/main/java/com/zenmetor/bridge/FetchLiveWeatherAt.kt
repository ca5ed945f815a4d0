package com.zenmetor.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches live weather for the given coordinate through the shared API client. */
suspend fun NativeMapController.fetchLiveWeatherAt(lat: Double, lon: Double):
    WeatherSnapshot? =
    withContext(Dispatchers.IO) { apiClient.fetchLiveWeather(lat, lon) }
