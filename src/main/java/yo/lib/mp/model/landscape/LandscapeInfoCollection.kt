package yo.lib.mp.model.landscape

/**
 * The landscapes known to the app, keyed by id in the order they were first put.
 */
object LandscapeInfoCollection {
    private val infos = LinkedHashMap<String, LandscapeInfo>()

    /**
     * Putting an id again replaces the earlier info and keeps its place.
     */
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    fun getAll(): List<LandscapeInfo> {
        return infos.values.toList()
    }
}
