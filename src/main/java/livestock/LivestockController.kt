package livestock

/**
 * Something that drives one farm animal (named [name] after its kind): it works on the actor
 * it was attached to.
 */
abstract class LivestockController(val name: String) {
    private var controlled: LivestockActor? = null

    val actor: LivestockActor
        get() = checkNotNull(controlled) { "$name controller is not attached" }
}
