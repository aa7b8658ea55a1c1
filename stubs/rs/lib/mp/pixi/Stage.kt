// Stand-in for the landscape host's stage: the root of a landscape's display tree.
package rs.lib.mp.pixi

/** The root container; it is its own [stage]. */
class Stage : Container() {
    init {
        stage = this
    }
}
