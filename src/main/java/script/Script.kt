package script

import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class Script {
    open fun runOn(actor: LandscapeActor, onEnd: () -> Unit) {
    }

    open fun cancel() {
    }
}
