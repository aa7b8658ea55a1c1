package app.grandpa

import grandfather.BenchActivityScript

/**
 * When he is tired, grandpa takes a nap on the bench.
 */
class GrandpaNapScript : BenchActivityScript(4) {
    override fun isAvailable(): Boolean = grandpa.isTired()
}
