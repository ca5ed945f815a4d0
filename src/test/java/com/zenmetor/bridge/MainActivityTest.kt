/*
 * Checks MainActivity's navigation: each bottom-bar button shows only its own tab, and the
 * settings panel opens and closes over them. Each click is followed by draining the main looper,
 * so visibility changes posted by the activity land before they are read.
 */
package com.zenmetor.bridge

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun eachBottomNavTabShowsItsOwnViewAndSettingsOpenAndClose() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Maps each bottom-bar button to the tab it should reveal.
        val tabs = mapOf(
            R.id.nav_live to R.id.tabLive,
            R.id.nav_map to R.id.tabMap,
            R.id.nav_sensors to R.id.tabSensors,
            R.id.nav_home to R.id.tabHome,
        )
        for ((button, tab) in tabs) {
            activity.findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            for (other in tabs.values) {
                val name = activity.resources.getResourceEntryName(other)
                // The message is the tab's resource name, so a failure names the tab whose
                // visibility is wrong; exactly one tab may be visible per click.
                assertEquals(name, other == tab, activity.findViewById<View>(other).visibility == View.VISIBLE)
            }
        }
        // Settings is not in the bottom bar; it starts hidden and only its own buttons show or
        // hide it.
        val settings = activity.findViewById<View>(R.id.tabSettings)
        assertEquals(View.GONE, settings.visibility)
        activity.findViewById<View>(R.id.settingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, settings.visibility)
        activity.findViewById<View>(R.id.closeSettingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, settings.visibility)
    }
}
