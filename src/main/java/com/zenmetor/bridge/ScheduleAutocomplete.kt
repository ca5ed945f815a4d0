/*
 * Debounces an autocomplete query, fetches live suggestions on the IO dispatcher, and shows them
 * after the recents, unless the response is stale.
 */
package com.zenmetor.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun scheduleAutocomplete(seq: Int, c: NativeMapController, recents: List<NavSuggestion>, q: String) {
                delay(280)
                val liveRes = withContext(Dispatchers.IO) { autocompleteLiveSearch(c, q) }
                // The response is dropped if the sequence number has moved on during the wait or
                // the fetch, or if the search overlay has closed.
                if (seq != c.autocompleteRequestSeq || !c.isSearchOverlayOpen) return
                // Live results whose name is already among the recents (or earlier live results) are skipped.
                val recentNames = recents.map { it.mainText.lowercase(Locale.US) }.toHashSet()
                val merged = liveRes.filter { recentNames.add(it.mainText.lowercase(Locale.US)) }
                c.renderSuggestionsList(q, recents + merged, false)
            }
