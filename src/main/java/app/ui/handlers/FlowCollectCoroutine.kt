/*
 * Forwards every value from the client's events flow to the settings activity's
 * handleSettingsValue.
 */
package app.ui.handlers

import com.evdavio.ui.SettingsActivity

import app.control.WellariaControlClient

internal suspend fun WellariaControlClient.collectFlowOnSettings(activity: SettingsActivity) {
    events.collect { value -> activity.handleSettingsValue(value) }
}
