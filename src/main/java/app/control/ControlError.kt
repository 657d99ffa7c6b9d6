package app.control

/**
 * Immutable code and message pair; equality compares both fields.
 */
public data class ControlError(val code: Int, val message: String)
