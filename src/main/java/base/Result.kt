package base

/**
 * The value a callback returns when it has nothing to return; there is one instance,
 * [INSTANCE].
 */
class Result private constructor() {
    override fun toString(): String = "Result"

    companion object {
        @JvmField
        val INSTANCE = Result()
    }
}
