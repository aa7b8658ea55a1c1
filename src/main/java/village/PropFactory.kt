/*
 * Builds the village's Spine props for the arena it is given. The load*Task methods each return a
 * SpineLoadTask for one skeleton in the landscape's grandpa.zip, and hand the loaded object to
 * their callback only when the task succeeded and was not cancelled. The place* methods then wrap
 * such an object in an ActorAnimal, position it at a nav-graph location and add it to the arena's
 * content container. The getOrCreate* methods keep one actor per prop in a slot on the arena, so
 * repeated calls share that actor and its pending load. createSpineActor builds those actors and
 * adds them to the stage only after their asynchronous load.
 */
package village

import arena.ActorAnimal
import app.grandpa.GrandpaSnowmanScene
import geom.Vector2
import landscape.spine.SpineLandscapeActor
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

class PropFactory(private val arena: VillageArena) {
    private fun rootContainer(): Container = arena.getContentContainer()

    /**
     * Every load task below reads its skeleton from this zip in the landscape's base path.
     */
    private fun grandpaZipPath(): String {
        return "${landscape.getBasePath()}/grandpa.zip"
    }

    /**
     * A getter rather than a stored value, so each use asks the arena again instead of capturing
     * the landscape at construction.
     */
    private val landscape: VillageLandscape get() = arena.getVillageLandscape()

    /**
     * Loads snowman.skel with the grandpa atlas. On failure or cancellation onLoaded is never
     * called, so a field the caller fills in the callback keeps its old value.
     */
    fun loadSnowmanTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        return SpineLoadTask(
            landscape.renderer,
            landscape.getAssetManager(),
            grandpaZipPath(),
            "grandpa",
            arrayOf("snowman.skel")
        ).apply {
            setOnFinishCallbackFun {
                if (!isCancelled && isSuccess) {
                    onLoaded(obj)
                }
            }
        }
    }

    /**
     * Same pattern for wood_log.skel, which VillageArena later passes to placeStump.
     */
    fun loadWoodLogTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        return SpineLoadTask(
            landscape.renderer,
            landscape.getAssetManager(),
            grandpaZipPath(),
            "grandpa",
            arrayOf("wood_log.skel")
        ).apply {
            setOnFinishCallbackFun {
                if (!isCancelled && isSuccess) {
                    onLoaded(obj)
                }
            }
        }
    }

    /**
     * Like the other loaders, but it also sets the texture path to "tree", as loadTreeWindTask
     * does.
     */
    fun loadTreeObjectsTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        return SpineLoadTask(
            landscape.renderer,
            landscape.getAssetManager(),
            grandpaZipPath(),
            "grandpa",
            arrayOf("tree_objects.skel")
        ).apply {
            setTexturePath("tree")
            setOnFinishCallbackFun {
                if (!isCancelled && isSuccess) {
                    onLoaded(obj)
                }
            }
        }
    }

    fun loadTreeWindTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        return SpineLoadTask(
            landscape.renderer,
            landscape.getAssetManager(),
            grandpaZipPath(),
            "grandpa",
            arrayOf("tree_wind.skel")
        ).apply {
            setTexturePath("tree")
            setOnFinishCallbackFun {
                if (!isCancelled && isSuccess) {
                    onLoaded(obj)
                }
            }
        }
    }

    fun loadWellTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        return SpineLoadTask(
            landscape.renderer,
            landscape.getAssetManager(),
            grandpaZipPath(),
            "grandpa",
            arrayOf("well.skel")
        ).apply {
            setOnFinishCallbackFun {
                if (!isCancelled && isSuccess) {
                    onLoaded(obj)
                }
            }
        }
    }

    /**
     * Unlike the other loaders, this one listens on onFinishSignal and takes a non-null callback.
     * A successful task that yields no object throws at checkNotNull instead of passing null on.
     */
    fun loadDoorTask(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        return SpineLoadTask(
            landscape.renderer,
            landscape.getAssetManager(),
            grandpaZipPath(),
            "grandpa",
            arrayOf("door.skel")
        ).also { task ->
            task.onFinishSignal.add(object : EventListener<TaskEvent> {
                override fun onEvent(value: TaskEvent) {
                    if (task.isCancelled || !task.isSuccess) return
                    onLoaded(checkNotNull(task.obj))
                }
            })
        }
    }

    /**
     * Returns the single sausage actor and creates it on first use. A loaded actor gets onLoaded
     * at once. An actor that is still loading gets the callback added to its load event, so each
     * caller that arrived during the load is called when it finishes.
     */
    fun getOrCreateSosiska(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        val existing = arena.getSausageActor()
        if (existing != null) {
            if (existing.isLoaded()) {
                onLoaded?.invoke(existing)
                return existing
            }

            existing.getLoadEvent().add {
                onLoaded?.invoke(existing)
            }
            return existing
        }

        // Uses the grandpa file and atlas, with "animation" as the bounds animation; onLoaded runs
        // from createSpineActor's load callback.
        val created = createSpineActor("grandpa", "sosiska", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        arena.setSausageActor(created)
        return created
    }

    /**
     * Same three cases as getOrCreateSosiska, for the stick prop.
     */
    fun getOrCreateStick(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        val existing = arena.getStickActor()
        if (existing != null) {
            if (existing.isLoaded()) {
                onLoaded?.invoke(existing)
                return existing
            }

            existing.getLoadEvent().add {
                onLoaded?.invoke(existing)
            }
            return existing
        }

        val created = createSpineActor("grandpa", "stick", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        arena.setStickActor(created)
        return created
    }

    /**
     * Same three cases, but onLoaded has no default here, and the bucket comes from the grandma
     * file at scale 1.
     */
    fun getOrCreateBucket(onLoaded: ((SpineLandscapeActor) -> Unit)?): SpineLandscapeActor {
        val existing = arena.getBucketActor()
        if (existing != null) {
            if (existing.isLoaded()) {
                onLoaded?.invoke(existing)
                return existing
            }

            existing.getLoadEvent().add {
                onLoaded?.invoke(existing)
            }
            return existing
        }

        val created = createSpineActor(
            "grandma",
            "bucket",
            "grandma",
            "empty",
            1f,
        ) {
            // Before the caller sees it, the bucket is set to a non-looping "empty" animation with
            // a 0.25 default mix and hidden, so the caller decides when it appears.
            it.spine.setDefaultMix(0.25f)
            it.setAnimation(0, "empty", false)
            it.setVisible(false)
            onLoaded?.invoke(it)
        }
        // Stored at once, as the other props are, so a second call returns it while it loads.
        arena.setBucketActor(created)
        return created
    }

    /**
     * Same three cases for the water_pluh prop.
     */
    fun getOrCreateWaterPluh(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        val existing = arena.getWaterPluhActor()
        if (existing != null) {
            if (existing.isLoaded()) {
                onLoaded?.invoke(existing)
                return existing
            }

            existing.getLoadEvent().add {
                onLoaded?.invoke(existing)
            }
            return existing
        }

        val created = createSpineActor("grandpa", "water_pluh", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        arena.setWaterPluhActor(created)
        return created
    }

    /**
     * Same three cases for the water_splash prop, at its own smaller scale.
     */
    fun getOrCreateWaterSplash(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        val existing = arena.getWaterSplashActor()
        if (existing != null) {
            if (existing.isLoaded()) {
                onLoaded?.invoke(existing)
                return existing
            }

            existing.getLoadEvent().add {
                onLoaded?.invoke(existing)
            }
            return existing
        }

        val created = createSpineActor("grandpa", "water_splash", "grandpa", "animation", 0.23437499f) { onLoaded?.invoke(it) }
        arena.setWaterSplashActor(created)
        return created
    }

    /**
     * A null object, as when the snowman task failed or was never added, returns at once and
     * nothing is placed.
     */
    fun placeSnowman(obj: SpineObject?) {
        val spineObj = obj ?: return
        // Location 8 is shifted by (90, -80). The x part moves the snowman sideways and the y
        // part, which becomes world Z, moves it in depth. Example: a location at (400, 300) gives
        // world X 490 and world Z 221.
        val point = arena.getLocations()
            .getLocation(8)
            .getPosition()
            .add(Vector2(90f, -80f))

        val actor = ActorAnimal(arena, spineObj).apply {
            setName("snowman")
            setBoundsAnimation("idle")
            setScale(0.78124994f)
            flipState = 1
            setWorldX(point.getCoords()[0])
            setWorldY(0f)
            setWorldZ(point.getCoords()[1] + 1f)
            bounds.copyFrom(computeBounds())
        }

        rootContainer().addChild(actor)
        // The actor is always added, but it is shown only when the season id is "winter".
        actor.setVisible(landscape.context.model.season.getId() == "winter")

        // A zero default mix makes the blink and head-turn animations switch without blending.
        spineObj.setDefaultMix(0f)
        spineObj.isPlaying = true

        GrandpaSnowmanScene.playBlink(spineObj)
        GrandpaSnowmanScene.playHeadTurn(spineObj)
    }

    fun placeStump(stumpObj: SpineObject) {
        val seasonId = landscape.context.model.season.getId()
        // The skin is chosen by the season id. setToSetupPose after setSkin applies the new skin's
        // attachments before the looping "animation" starts on track 0.
        stumpObj.getSkeleton().setSkin(seasonId)
        stumpObj.getSkeleton().setToSetupPose()
        stumpObj.getState().setAnimation(0, "animation", true)

        // Location 35, used without any offset.
        val point = arena.getLocations()
            .getLocation(35)
            .getPosition()

        val actor = ActorAnimal(arena, stumpObj).apply {
            setBoundsAnimation("animation")
            setName("stump_spn")
            setScale(0.78124994f)
            setWorldX(point.getCoords()[0])
            setWorldY(0f)
            setWorldZ(point.getCoords()[1])
            bounds.copyFrom(computeBounds())
        }

        rootContainer().addChild(actor)
    }

    fun placeTreeObjects(spineObject: SpineObject): ActorAnimal {
        val point = arena.getLocations()
            .getLocation(8)
            .getPosition()

        // No bounds animation is set here, unlike in placeTreeWind. Both tree layers sit at
        // location 8 with a depth of +1, the same depth as the snowman.
        val actor = ActorAnimal(arena, spineObject).apply {
            setName("tree_objects")
            setScale(0.78124994f)
            setWorldX(point.getCoords()[0])
            setWorldY(0f)
            setWorldZ(point.getCoords()[1] + 1f)
            bounds.copyFrom(computeBounds())
        }

        rootContainer().addChild(actor)
        actor.setVisible(true)
        spineObject.setDefaultMix(0f)
        spineObject.isPlaying = true
        spineObject.setUseCulling(false)
        return actor
    }

    fun placeTreeWind(spineObject: SpineObject): ActorAnimal {
        val point = arena.getLocations()
            .getLocation(8)
            .getPosition()

        val actor = ActorAnimal(arena, spineObject).apply {
            setName("tree_wind")
            setBoundsAnimation("storm_leaf")
            setScale(0.78124994f)
            setWorldX(point.getCoords()[0])
            setWorldY(0f)
            setWorldZ(point.getCoords()[1] + 1f)
            bounds.copyFrom(computeBounds())
        }

        rootContainer().addChild(actor)
        actor.setVisible(true)
        spineObject.setDefaultMix(0f)
        spineObject.isPlaying = true
        spineObject.setUseCulling(false)
        return actor
    }

    fun placeWell(wellObj: SpineObject): ActorAnimal {
        // Skinned by season, like the stump.
        wellObj.getSkeleton().setSkin(landscape.context.model.season.getId())
        wellObj.getSkeleton().setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val point = arena.getLocations()
            .getLocation(33)
            .getPosition()

        val actor = ActorAnimal(arena, wellObj).apply {
            setName("well_spn")
            setBoundsAnimation("animation")
            setScale(0.78124994f)
            setWorldX(point.getCoords()[0])
            setWorldY(0f)
            // Z is the location's y plus 2.
            setWorldZ(point.getCoords()[1] + 2f)
            bounds.copyFrom(computeBounds())
        }

        rootContainer().addChild(actor)
        return actor
    }

    /**
     * Returns a hidden ActorAnimal at once, before it has loaded, so the caller must not expect it
     * on stage yet.
     */
    fun createSpineActor(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineLandscapeActor) -> Unit = {}
    ): SpineLandscapeActor {
        val actor = ActorAnimal(arena).apply {
            setVisible(false)
            name = skeletonName
            setAssetName(fileName)
            this.atlasName = atlasName
            // The paths hold the skeleton file name; for example, the bucket gets "bucket.skel".
            atlasPaths = arrayOf("$skeletonName.skel")
            setBoundsAnimation(defAnimation)
            setScale(scale)
        }

        // Once loaded, the actor is added to the stage unless the arena was disposed meanwhile.
        actor.loadAsync { _ ->
            if (arena.isDisposed) return@loadAsync

            // onLoaded runs before addChild, so the setup done by the getOrCreate callbacks (such
            // as hiding the bucket) is in place before the actor joins the container.
            onLoaded(actor)
            arena.getContentContainer().addChild(actor)
        }
        return actor
    }

    fun createSpine(
        fileName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineLandscapeActor) -> Unit = {}
    ): SpineLandscapeActor {
        // Reuses the file name as the atlas name: createSpine("grandpa", "stick", …) equals
        // createSpineActor("grandpa", "stick", "grandpa", …).
        return createSpineActor(
            fileName,
            skeletonName,
            fileName,
            defAnimation,
            scale,
            onLoaded
        )
    }

    companion object
}
