package l6

/** A kotlin [Lazy] under its short name [f_2]. */
class LazyHandle(private val lazy: Lazy<Any?>) : f_2, Lazy<Any?> by lazy {
    override fun toString(): String = lazy.toString()
}
