// Stand-in for the landscape host's native Spine runtime: it only hands out manager ids.
package spineruntime

/** Manager ids count up from 1; a manager is consistent while it is created and not destroyed. */
class SpineRuntime private constructor() {
    private val factory = SpineFactory()

    fun getFactory(): SpineFactory {
        return factory
    }

    fun checkConsistency(managerId: Long): Boolean {
        return factory.isLive(managerId)
    }

    companion object {
        private val runtime = SpineRuntime()

        fun getRuntime(): SpineRuntime {
            return runtime
        }
    }
}

class SpineFactory internal constructor() {
    private var nextId = 1L
    private val live = HashMap<Long, String>()

    fun createSpineManager(name: String): Long {
        val id = nextId++
        live[id] = name
        return id
    }

    fun destroySpineManager(managerId: Long) {
        live.remove(managerId)
    }

    internal fun isLive(managerId: Long): Boolean {
        return live.containsKey(managerId)
    }
}
