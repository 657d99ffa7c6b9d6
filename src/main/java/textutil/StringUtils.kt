package textutil

/** Renamed string helper: a key is invalid when it is blank. */
object StringUtils {
    @JvmStatic
    fun isInvalid(value: String): Boolean = value.isBlank()
}
