// Stand-in for the landscape host's Spine manager handle of a landscape.
package rs.lib.mp.spine

class SpineManager(val name: String)
