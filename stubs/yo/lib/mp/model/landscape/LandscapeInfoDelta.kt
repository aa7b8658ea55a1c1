// Stand-in for the landscape host's landscape-info change: which property changed (null = all).
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val key: String? = null)
