// Stand-in for the landscape host's download-and-load task of a landscape's Spine archive.
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.spine.SpineLoadTask

/** Nothing is downloaded: it loads like [SpineLoadTask], on the landscape's renderer. */
class SpineDownloadForLandscapeTask(
    landscape: Landscape,
    atlasName: String,
    atlasPaths: Array<String>,
    path: String,
    val flags: Int
) : SpineLoadTask(landscape.renderer, landscape.spineManager, path, atlasName, atlasPaths)
