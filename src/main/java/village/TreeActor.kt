/*
 * A spine tree actor that the arena shows and hides. show adds it to the content container,
 * registers frame events, picks the skin from the current season, starts an idle loop with a storm
 * layer at zero alpha, and places it at nav graph node 8. The swing attachments are switched off
 * for the winter skin. Other code reads its spine object, waits for track-0 clips through
 * onComplete, and hangs actors on its bones with attach.
 */
package village

import arena.ActorAnimal
import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineObject
import geom.Vector2 as Point

class TreeActor(arena: VillageArena) : ActorAnimal(arena) {

    init {
        name = "tree"
        setBoundsAnimation("idle")
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("tree.skel")
        texturePath = "tree"
    }

    fun show() {
        getArena().getContentContainer().addChild(this)
        val spineState: SpineAnimationData = spine.getStateData()
        // Each call ties an event name to one frame number under the "snd" tag. The mega and mega2
        // events alternate on neighbouring frames, such as 69 then 70.
        spineState.addEvent("kick_apple_tree", 57, "snd")
        spineState.addEvent("shake_apple_tree", 63, "snd")
        spineState.addEvent("shake_apple_tree_mega", 70, "snd")
        spineState.addEvent("shake_apple_tree_mega", 80, "snd")
        spineState.addEvent("shake_apple_tree_mega", 90, "snd")
        spineState.addEvent("shake_apple_tree_mega", 100, "snd")
        spineState.addEvent("shake_apple_tree_mega", 112, "snd")
        spineState.addEvent("shake_apple_tree_mega", 117, "snd")
        spineState.addEvent("shake_apple_tree_mega2", 69, "snd")
        spineState.addEvent("shake_apple_tree_mega2", 79, "snd")
        spineState.addEvent("shake_apple_tree_mega2", 89, "snd")
        spineState.addEvent("shake_apple_tree_mega2", 99, "snd")
        spineState.addEvent("shake_apple_tree_mega2", 111, "snd")
        spineState.addEvent("shake_apple_tree_mega2", 116, "snd")
        setScale(0.78124994f)
        val skinName = landscape.getContext().model.season.getId()
        spine.setDefaultMix(0.25f)
        spine.setPlaying(true)
        spine.getSkeleton().setSkin(skinName)
        spine.getSkeleton().setToSetupPose()
        spine.setAttachmentColor("tree_shadow", getArena().getShadowColor())
        spine.getState().setAnimation(0, "idle", true)
        // Track 1 plays the storm idle over track 0 but starts fully transparent, so only the
        // plain idle shows until its alpha is raised.
        spine.getState().setAnimation(1, "idle_storm", true).setAlpha(0f)
        setWorldPositionXZ(getArena().getNavGraph().getNode(8).getPosition())
        setVisible(true)
        setSwingEnabled(skinName != "winter")
        spine.update(0.0f)
    }

    /**
     * Disposes only the spine object. Removing the tree from its container is done by hide.
     */
    protected override fun doDispose() {
        spine.dispose()
    }

    fun hide() {
        getArena().getContentContainer().removeChild(this)
    }

    private var swingEnabled: Boolean = true

    fun setSwingEnabled(value: Boolean) {
        swingEnabled = value
        // Sets both swing slots together: to their swing attachments when enabled, and to empty
        // names otherwise.
        spine.setAttachment("swing", if (value) "swing" else "")
        spine.setAttachment("swing2", if (value) "swing1" else "")
    }

    fun getSpineObject(): SpineObject {
        return spine
    }

    /** The skeleton the pull-up scene plays its clips on: the tree's own. */
    fun skeleton(): TreeActor {
        return this
    }

    /**
     * Runs [callback] when the clip on track 0 completes; at once when there is none to wait for
     * (no clip, a looping idle, or one that has completed).
     */
    fun onComplete(callback: () -> Unit) {
        val entry = spine.getState().getCurrent(0)
        if (entry == null || entry.loop || !entry.isPlaying()) callback() else entry.runOnComplete { callback() }
    }

    /** Hangs [actor] on the branch [bone] of the tree, drawn through the [slot]. */
    fun attach(actor: SpineLandscapeActor, slot: String, bone: String, x: Float, y: Float) {
        attachActorToSlot(actor, slot, bone, x, y)
    }

    companion object {
        private val defaultPosition = Point(-700f, -400f)

        fun getDefaultPosition(): Point {
            return defaultPosition
        }
    }

}
