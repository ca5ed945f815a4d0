/*
 * Writes a DashcamState into the activity's dashcam status line and into both dashcam toggle
 * buttons.
 */
package com.zenmetor.bridge

fun renderDashcamState(activity: MainActivity, state: DashcamState) {
    activity.dashcamStatusText.text = "${state.status} · ${state.lockedClipCount} locked clips"
    // Both buttons name the action opposite to the current recording flag.
    activity.dashcamToggleButton.text = if (state.recording) "Stop Dashcam" else "Start Dashcam"
    activity.homeQuickDashcamBtn.text = if (state.recording) "Stop Dashcam" else "Start Dashcam"
}
