/*
 * A non-empty link means sharing is on, so both buttons offer to stop it.
 */
package com.zenmetor.bridge

fun renderShareLiveLink(activity: MainActivity, link: String) {
    activity.shareLiveLinkButton.text = if (link.isNotEmpty()) "Stop Live" else "Share Live"
    activity.homeQuickLiveShareBtn.text = if (link.isNotEmpty()) "Stop Live Share" else "Share Live Trip"
}
