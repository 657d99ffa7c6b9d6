/*
 * Forwards every value from the client's updates flow to the settings activity's
 * handleSettingsValue.
 */
package app.ui.handlers

import com.evdavio.ui.SettingsActivity

import app.control.WellariaControlClient

internal suspend fun WellariaControlClient.collectViewModelFlow(activity: SettingsActivity) {
    updates.collect { value -> activity.handleSettingsValue(value) }
}
