package com.zenmetor.bridge

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import java.util.Locale

/** Speaks the map's voice cues; a cue given before the engine is ready is spoken once it is. */
internal class NavVoice(context: Context) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(context, this)
    private var ready = false
    private var pending: Pair<String, Locale>? = null

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        val cue = pending ?: return
        pending = null
        if (ready) speak(cue.first, cue.second)
    }

    fun speak(text: String, locale: Locale) {
        if (!ready) {
            pending = text to locale
            return
        }
        tts.language = locale
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav_cue")
    }

    fun shutdown() = tts.shutdown()
}

/** MainActivityFunction 0: a voice cue of the map, in the language chosen with navVoiceLangBtn. */
internal fun MainActivity.speakNavCue(cue: String) {
    val voice = navVoice ?: NavVoice(this).also { navVoice = it }
    voice.speak(cue, Locale.forLanguageTag(nativeMapController.voiceLanguage()))
}

/** Hands the position of the service's latest sample (GPS bearing, else compass heading) to the map. */
internal fun MainActivity.feedMapPosition(state: BridgeLiveState) {
    val cell = state.latestCell ?: return
    if (!cell.has("lat") || cell.isNull("lat") || !cell.has("lon") || cell.isNull("lon")) return
    val heading = cell.optDouble("gpsBearing", Double.NaN).takeIf { !it.isNaN() }
        ?: cell.optJSONObject("compass")?.optDouble("headingDeg", Double.NaN)?.takeIf { !it.isNaN() } ?: 0.0
    nativeMapController.onLocationUpdate(cell.optDouble("lat"), cell.optDouble("lon"), cell.optDouble("speedKmh", 0.0), heading)
}

/** ContextSupplier 2 / 3: the screen stays on while navigating. */
internal fun MainActivity.keepScreenOnForNavigation(on: Boolean) {
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
