package app.grandpa

import app.scene.Route
import geom.Vector2
import landscape.spine.SpineLandscapeActor
import levels.VillageLevels
import random.Randoms
import rs.core.log
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageArena
import yo.lib.mp.gl.landscape.context.applyColorTransform

/**
 * The village as the villagers' scenes see it: the arena's actors and props, the levels and their
 * walking lines, and the scenes the village can start.
 */
class World(val arena: VillageArena) {
    val well: SpineLandscapeActor
        get() = arena.well

    val horse
        get() = arena.horse

    val pig
        get() = arena.pig

    val ufo
        get() = arena.ufo

    /**
     * Grandma; while she is out, no visit scene starts.
     */
    val grandma
        get() = arena.grandma

    val routes: LevelRoutes
        get() = LevelRoutes(arena)

    val levels: LevelRoutes
        get() = routes

    /**
     * Where grandpa can walk from where he is now.
     */
    val walkArea: WalkArea
        get() = WalkArea(arena)

    /**
     * True while the scene cannot go on: the landscape is not playing or the arena is gone.
     */
    val isStopped: Boolean
        get() = arena.isDisposed || !arena.getLandscape().isPlay

    /**
     * The container the arena's actors are drawn in.
     */
    val display: Container
        get() = arena.getContainer()

    fun tree() = arena.tree

    fun cat() = arena.cat

    /**
     * A visitor comes: grandma takes a photo or plays patty-cake with grandpa.
     */
    fun startVisitScene() {
        arena.doSpecialEvent(Randoms.pick(arrayOf("photo", "patty_cake")))
    }

    /**
     * Something passes on the road: the tractor drives through.
     */
    fun startRoadScene() {
        arena.doSpecialEvent("tractor")
    }

    /**
     * Grandpa and the dog in the yard: stick play, a sausage or a sugar cube.
     */
    fun startYardScene() {
        arena.doSpecialEvent(Randoms.pick(arrayOf("dog_play", "sausage", "sugar")))
    }

    /**
     * A winter game: a snowball fight with grandma.
     */
    fun startWinterScene() {
        arena.doSpecialEvent("snowball")
    }
}

/**
 * The walking line of each level, taken from the nav graph node that stands on it: the road at
 * node 0, the strip below the road at node 46, above it at node 35, the tree at node 8, the
 * bench and house line at node 34 and the backyard's back row at node 11.
 */
class LevelRoutes(private val arena: VillageArena) {
    fun routeFor(level: VillageLevels.LevelType): Route {
        return Route(NavPlaces(arena).getPoint(nodeOf(level)).toVec().y)
    }

    fun routeOf(level: VillageLevels.LevelType): Route = routeFor(level)

    /**
     * One of [nodes], at random.
     */
    fun pick(nodes: List<Int>): Int = Randoms.pick(nodes)

    companion object {
        fun nodeOf(level: VillageLevels.LevelType): Int {
            return when (level) {
                VillageLevels.LevelType.ROAD -> 0
                VillageLevels.LevelType.BELOW_ROAD -> 46
                VillageLevels.LevelType.ABOVE_ROAD -> 35
                VillageLevels.LevelType.TREE -> 8
                VillageLevels.LevelType.BENCH -> 34
                VillageLevels.LevelType.BACKYARD -> 11
                else -> throw IllegalArgumentException("Level $level has no walking line")
            }
        }
    }
}

/**
 * Where grandpa walks: the level he is on and the ground he can reach from it.
 */
class WalkArea(private val arena: VillageArena) {
    /**
     * The level whose walking line is nearest to grandpa's depth.
     */
    fun levelType(): VillageLevels.LevelType {
        val z = arena.grandpa.worldZ
        val levels = arrayOf(
            VillageLevels.LevelType.BELOW_ROAD,
            VillageLevels.LevelType.ROAD,
            VillageLevels.LevelType.TREE,
            VillageLevels.LevelType.ABOVE_ROAD,
            VillageLevels.LevelType.BENCH,
            VillageLevels.LevelType.BACKYARD
        )
        return levels.minBy { kotlin.math.abs(LevelRoutes(arena).routeFor(it).z - z) }
    }

    /**
     * True when [target] (x, z) lies on the village ground: between the front and back walking
     * lines and within the nav graph's x range.
     */
    fun canReach(target: Vector2): Boolean {
        val routes = LevelRoutes(arena)
        val nearZ = routes.routeFor(VillageLevels.LevelType.BELOW_ROAD).z
        val farZ = routes.routeFor(VillageLevels.LevelType.BACKYARD).z
        val places = NavPlaces(arena)
        val left = places.getPoint(LEFT_END).toVec().x
        val right = places.getPoint(RIGHT_END).toVec().x
        return target.y in nearZ..farZ && target.x in left..right
    }

    companion object {
        /** The two ends of the front road. */
        private const val LEFT_END = 24
        private const val RIGHT_END = 22
    }
}

/**
 * The ground of the front road: a line through the road's nav nodes.
 */
class Terrain(private val arena: VillageArena) {
    /**
     * The point of the road line at the x of [point] (x, z); beyond the ends the line keeps the
     * depth of the nearest end.
     */
    fun project(point: Vector2): Vector2 {
        val places = NavPlaces(arena)
        val line = arena.frontPathNodes.map { places.getPoint(it).toVec() }.sortedBy { it.x }
        val x = point.x
        if (x <= line.first().x) return Vector2(x, line.first().y)
        if (x >= line.last().x) return Vector2(x, line.last().y)
        for (i in 1 until line.size) {
            val a = line[i - 1]
            val b = line[i]
            if (x <= b.x) {
                val t = if (b.x == a.x) 0f else (x - a.x) / (b.x - a.x)
                return Vector2(x, a.y + (b.y - a.y) * t)
            }
        }
        return Vector2(x, line.last().y)
    }
}

/**
 * The stage the arena is drawn on.
 */
class SceneStage(private val arena: VillageArena) {
    /**
     * The arena-local point of the view point [point]: the view's scroll offset is taken off.
     */
    fun globalToLocal(point: Vector2): Vector2 {
        return point - arena.getLandscape().getLandscapeView().getScreenOffset()
    }
}

/**
 * The landscape as a scene uses it: it creates prop actors, takes props over, and lights them.
 */
class SceneLandscape(private val arena: VillageArena) {
    /**
     * The view size, from the projection's centre.
     */
    class ViewBounds(private val w: Float) {
        fun width(): Float = w
    }

    class SceneView(val bounds: ViewBounds)

    /**
     * The daylight and the lamps.
     */
    inner class LightModel {
        inner class Light {
            /**
             * Daylight from 0 (night, sun 6 degrees or more below the horizon) to 1 (sun 24
             * degrees or more above it).
             */
            fun getIntensity(): Float {
                val elevation = arena.getLandscape().context.astro.sun.position.elevation.toFloat()
                return ((elevation + 6f) / 30f).coerceIn(0f, 1f)
            }
        }

        val light = Light()

        /**
         * Writes into [ct] the tint of an object [distanceMeters] away on layer [name].
         */
        fun applyLight(ct: FloatArray, distanceMeters: Float, name: String) {
            arena.getLandscape().context.applyColorTransform(ct, distanceMeters * 100f, name)
        }
    }

    fun getSpineActorFactory(): SceneLandscape = this

    /**
     * A prop actor from archive [fileName] with skeleton [skeletonName], hidden until the caller
     * shows it; [onLoaded] runs once it has loaded, before it is put on the stage.
     */
    fun createActor(
        fileName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineLandscapeActor) -> Unit
    ): SpineLandscapeActor? {
        if (arena.isDisposed) return null
        return arena.spineLoader.createSpine(fileName, skeletonName, defAnimation, scale, onLoaded)
    }

    /**
     * The landscape takes [obj] over: it is kept (as the snowman) and disposed with the arena.
     */
    fun adoptSpineObject(obj: SpineObject?) {
        arena.snowmanSpine = obj
    }

    fun getLightModel(): LightModel = LightModel()

    fun view(): SceneView {
        val projector = arena.getLandscape().getProjector()
        return SceneView(ViewBounds(2f * projector.centerX))
    }

    /**
     * What the landscape is shown under (season, light).
     */
    fun getContext(): yo.lib.mp.gl.landscape.context.LandscapeContext = arena.getLandscape().context

    /**
     * The nav graph points scenes are placed at.
     */
    fun getAnchors(): NavPlaces = NavPlaces(arena)

    /**
     * The walking levels by type.
     */
    fun getSpots(): app.renlatec.Spots = app.renlatec.Spots(arena.root)
}

/**
 * The landscape's model as a scene reads it: the season and the stored timestamps.
 */
class SceneContext(private val arena: VillageArena) {
    inner class SeasonState {
        fun getSeasonId(): String = arena.getLandscape().context.model.season.getId()
    }

    inner class Model {
        fun getSeasonState(): SeasonState = SeasonState()
    }

    inner class Storage {
        /**
         * Stores the model clock's current time (UTC milliseconds) under [key].
         */
        fun setGmtTimestamp(key: String) {
            val now = arena.getHost().getModel().clock.getTime()
            arena.getLandscape().getPreferences().setTimestamp(key, now)
        }
    }

    fun getModel(): Model = Model()

    fun getStorage(): Storage = Storage()
}

/**
 * The yard by the house: the chickens and the house door.
 */
class Yard(private val arena: VillageArena) {
    /**
     * The house door's skeleton.
     */
    inner class Door {
        private fun spine(): SpineObject? {
            val actor = arena.getContainer().getChildByName(DOOR_NAME) as? SpineLandscapeActor
            return actor?.spine
        }

        /**
         * Plays [name] once on the door, at [timeScale].
         */
        fun playAnimation(name: String, timeScale: Float): SpineTrackEntry? {
            val entry = spine()?.state?.setAnimation(0, name, false) ?: return null
            entry.timeScale = timeScale
            return entry
        }

        /**
         * Queues [name] on the door after what it plays.
         */
        fun addAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? {
            val entry = spine()?.state?.addAnimation(0, name, loop, 0f) ?: return null
            entry.timeScale = timeScale
            return entry
        }
    }

    fun getChickens() = arena.chickenFlock

    fun getDoor(): Door = Door()

    companion object {
        private const val DOOR_NAME = "door_spn"
    }
}

/**
 * The apple tree's place: the tree and the tree objects drawn in front of it.
 */
class SceneLocation(private val arena: VillageArena) {
    fun getTreeActor() = arena.tree

    fun getFrontTreeActor(): SpineLandscapeActor = arena.treeObjects
}

/**
 * Plays sounds. The host has no audio here, so each sound is written to the log.
 */
class SoundPlayer(private val owner: String) {
    class Sound(val name: String)

    fun play(name: String, volume: Float = 1f) {
        log("$owner: sound $name volume=$volume")
    }

    fun createSound(name: String): Sound = Sound(name)

    fun play(sound: Sound) {
        play(sound.name)
    }
}
