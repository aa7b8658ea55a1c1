// Stand-in for the landscape host's start: loads the built-in catalogue as the host does on launch.
package host

import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * With no arguments, prints the catalogue of built-in landscapes, one line each.
 */
fun main(args: Array<String>) {
    NativeLandscapeInfos.load()
    for (info in LandscapeInfoCollection.getAll()) {
        println("${info.id}  ${info.name}  ${info.width}x${info.height}  trial days: ${info.trialDaysCounter}")
    }
}
