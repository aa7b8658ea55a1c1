// Stand-in for the landscape host's actor stage: the container an arena keeps its actors in.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

open class ActorStage : Container()
