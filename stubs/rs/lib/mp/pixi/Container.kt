// Stand-in for the landscape host's Container.
package rs.lib.mp.pixi

open class Container : DisplayObjectContainer()
