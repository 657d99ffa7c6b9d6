package app.control

/**
 * Immutable code and message pair; equality compares both fields.
 */
public data class ControlError(@JvmField val code: Int, @JvmField val message: String)
