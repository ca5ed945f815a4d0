package com.zenmetor.bridge

/**
 * Forwards the state unchanged to the activity's renderState.
 */
fun renderBridgeLiveState(activity: MainActivity, state: BridgeLiveState) {
    activity.renderState(state)
}
