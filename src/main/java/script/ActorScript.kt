package script

/**
 * A step run for an actor, with mode flags set by whoever starts it and an optional timeout.
 */
open class ActorScript : Actor() {
    private var flagBits = 0u
    private var timeoutMs = 0

    /**
     * Seconds since the script started.
     */
    var elapsedTime = 0f
        private set

    val flags: UInt
        get() = flagBits

    fun flags(): UInt = flagBits

    fun setFlags(value: UInt) {
        flagBits = value
    }

    /**
     * True when any bit of [mask] is set.
     */
    fun hasFlag(mask: UInt): Boolean = (flagBits and mask) != 0u

    fun hasFlag(mask: Int): Boolean = hasFlag(mask.toUInt())

    /**
     * A positive timeout finishes the script once that many milliseconds have passed.
     */
    fun setTimeoutMs(ms: Int) {
        timeoutMs = ms
    }

    open fun getScriptName(): String = this::class.simpleName ?: "script"

    fun isCancelRequested(): Boolean = isCancelled

    override fun update2(dt: Float) {
        elapsedTime += dt
        if (timeoutMs > 0 && elapsedTime * 1000f >= timeoutMs) {
            finish()
            return
        }
        doTick()
    }

    /**
     * Called every frame while the script runs.
     */
    open fun doTick() {
    }

    /**
     * Called once however the script ends.
     */
    open fun doFinish() {
    }

    override fun ended(cancelled: Boolean) {
        doFinish()
    }

    private var scriptHost: ScriptHost? = null

    /**
     * The host view of the actor this script runs on (see [ScriptHost]); only while it has a
     * village actor.
     */
    fun host(): ScriptHost {
        val animal = performer as? arena.ActorAnimal
            ?: throw IllegalStateException(getScriptName() + " does not run on a village actor")
        val cached = scriptHost
        if (cached != null && cached.animal === animal) return cached
        val created = ScriptHost(animal, this)
        scriptHost = created
        return created
    }
}
