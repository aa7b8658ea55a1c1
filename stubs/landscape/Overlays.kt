// Stand-in for the landscape host's overlays (rain and the like), kept as an ordered list.
package landscape

/** Named overlays ordered by their z value (lowest first). Nothing is drawn. */
class Overlays {
    class Entry(val name: String, val content: Any?)

    private class Placed(val entry: Entry, val z: Int)

    private val placed = ArrayList<Placed>()

    /** False after [detach] until the landscape attaches again. */
    var isAttached = false
        private set

    /** Adds the entry, replacing one of the same name. */
    fun add(entry: Entry, z: Int) {
        remove(entry.name)
        val index = placed.indexOfFirst { it.z > z }.let { if (it < 0) placed.size else it }
        placed.add(index, Placed(entry, z))
    }

    fun has(name: String): Boolean {
        return placed.any { it.entry.name == name }
    }

    fun remove(name: String) {
        placed.removeAll { it.entry.name == name }
    }

    fun clear() {
        placed.clear()
    }

    fun detach() {
        isAttached = false
    }

    internal fun attach() {
        isAttached = true
    }

    /** Host side: the overlay names, lowest z first. */
    fun getNames(): List<String> {
        return placed.map { it.entry.name }
    }
}
