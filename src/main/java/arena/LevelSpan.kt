package arena

import animal.script.Animal
import base.DirectionUtils
import geom.Vector2
import random.Randoms

/**
 * A place on a village level an actor is sent to: an x (or a nav graph point) on level [levelId],
 * the facing to take there, how to walk there ([speed], [accel], [friction], [limit]) and which
 * ways the actor may leave by afterwards ([options]). A span without an x is not fixed: the actor
 * only turns to [direction]. Spans of a level's paths carry [entries] to the next level up or
 * down. [village.ArenaActivity] adds the action run on arrival.
 */
open class LevelSpan() {
    /** World x of the span's left end; NaN when the span is not fixed. */
    private var x = Float.NaN

    /** Depth; NaN takes the level's depth (or the actor's own). */
    private var z = Float.NaN

    private var width = 0f
    private var point = -1
    private val entryList = ArrayList<Entry>()

    var levelId: LevelRoute.LevelId = LevelRoute.LevelId.NONE

    /** Facing at the span; 0 leaves the actor's facing as it is. */
    var direction = 0

    /** Snap onto the span instead of easing in (intermediate stops). */
    var snap = false

    /** Walk there at the run speed. */
    var fast = false

    @set:JvmName("speedValue")
    var speed = Float.NaN

    var accel = Float.NaN
    var friction = Float.NaN
    var limit = Float.NaN

    @set:JvmName("exclusiveValue")
    var exclusive = false

    /** The action run at the span starts over each time it ends. */
    var isLooped = false
    var offsetX = 0f

    /** Height above the level floor the actor is placed at. */
    var offsetY = 0f
    var levelIndex = 0

    /** Leaving is only possible one way: on in the facing taken at the span. */
    var isLocked = false
        private set

    /** The actor keeps the span's activity after its action ended. */
    var isPersistent = false
        private set

    var isInterruptible = true
        private set

    /** Seconds the action runs at most; negative runs it until it ends by itself. */
    var duration = -1f
        private set

    /** Milliseconds to wait on arrival before the action starts. */
    var delay = 0L
        private set

    /** Spread of the arrival x around the span. */
    var range = 0f
        private set

    /** How many actors may use the span at the same time. */
    var slots = 1
        private set

    constructor(x: Float) : this() {
        this.x = x
    }

    constructor(x: Float, z: Float) : this(x) {
        this.z = z
    }

    constructor(x: Float, levelId: LevelRoute.LevelId) : this(x) {
        this.levelId = levelId
    }

    /**
     * A way to go on from a level-change span: [verticalDirection] 3 leads up, 4 down; the path may
     * be taken walking in any direction in [directions].
     */
    class Entry(val verticalDirection: Int, private val directions: Set<Int>) {
        fun allows(direction: Int): Boolean = direction in directions
    }

    /**
     * A way to leave the span: walking [direction] (1, 2), or up/down a level (3, 4).
     */
    class Option(val direction: Int, private val facing: Int) {
        /** True when the option can be taken by an actor facing [direction]. */
        fun accepts(direction: Int): Boolean = facing == 0 || facing == direction

        override fun toString(): String = "Option(${DirectionUtils.label(direction)})"
    }

    val leftX: Float
        get() = x

    val isFixed: Boolean
        get() = !x.isNaN() || point >= 0

    /**
     * The ways to leave: straight on (only that when locked) or back, and the paths of [entries].
     */
    val options: List<Option>
        get() {
            val list = ArrayList<Option>()
            if (isLocked && direction != 0) {
                list.add(Option(direction, 0))
            } else {
                list.add(Option(1, 0))
                list.add(Option(2, 0))
            }
            for (entry in entryList) {
                for (d in 1..2) {
                    if (entry.allows(d)) list.add(Option(entry.verticalDirection, d))
                }
            }
            return list
        }

    fun entries(): List<Entry> = entryList

    /**
     * Makes this span the foot of a path to the level in [verticalDirection], walkable both ways.
     */
    fun addEntry(verticalDirection: Int) {
        entryList.add(Entry(verticalDirection, setOf(1, 2)))
    }

    /**
     * The x an actor goes to: the span's own, or for a span that is not fixed the edge of an arena
     * [width] wide in [direction].
     */
    fun xFor(width: Float, direction: Int): Float {
        if (!x.isNaN()) return x + this.width / 2f + offsetX
        return DirectionUtils.sign(direction) * width / 2f
    }

    /**
     * The depth an actor stands at on the span: its own z, its nav point's, its level's, or the
     * actor's current depth.
     */
    fun zFor(actor: ActorAnimal): Float {
        if (!z.isNaN()) return z
        if (point >= 0) return actor.getArena().getNavGraph().getNode(point).getPosition().y
        if (levelId != LevelRoute.LevelId.NONE) {
            actor.getArena().root.find(levelId)?.let { return it.depthZ() }
        }
        return actor.worldZ
    }

    /**
     * Where [actor] ends its walk: the x (spread by [range]) and the frame of its walk cycle to
     * arrive on, the one that suits the facing it takes there.
     */
    fun getPlacement(actor: ActorAnimal): Pair<Float, Int> {
        var px = if (point >= 0) actor.getArena().getNavGraph().getNode(point).getPosition().x + offsetX
        else xFor(actor.arenaInfo.width, actor.direction)
        if (range > 0f) {
            px += Randoms.range(-range / 2f, range / 2f)
        }
        val facing = if (direction != 0) direction else actor.direction
        val track = actor.trackEntries[0]
        val frame = if (track != null) actor.getFrameForTrack(track, facing) else 0
        return Pair(px, frame)
    }

    /**
     * Puts [actor] on the span at once: position, height, facing and (for an animal) level.
     */
    fun placeOn(actor: ActorAnimal) {
        actor.worldX = getPlacement(actor).first
        actor.worldZ = zFor(actor)
        actor.worldY = offsetY
        if (direction != 0) actor.direction = direction
        if (actor is Animal && levelId != LevelRoute.LevelId.NONE) {
            actor.levelId = levelId
        }
    }

    // region placement setters

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun setRepeat(value: Boolean) {
        isLooped = value
    }

    fun setFacing(value: Int) {
        direction = value
    }

    fun setLocked(value: Boolean) {
        isLocked = value
    }

    fun setPersistent(value: Boolean) {
        isPersistent = value
    }

    fun setInterruptible(value: Boolean) {
        isInterruptible = value
    }

    fun setLevel(level: LevelRoute.LevelId) {
        levelId = level
    }

    fun setLevelZ(value: Float) {
        z = value
    }

    fun setStartPoint(p: Vector2) {
        x = p.x
        z = p.y
    }

    /**
     * Places the span on nav graph node [id].
     */
    fun setPoint(id: Int) {
        point = id
    }

    fun setSlots(count: Int) {
        slots = count
    }

    fun setDuration(seconds: Float) {
        duration = seconds
    }

    // endregion

    override fun toString(): String {
        val where = if (point >= 0) "point=$point" else "x=$x"
        return "${this::class.simpleName}($where, z=$z, level=${levelId.label}, direction=$direction)"
    }

    companion object {
        /**
         * The world x [actor] walks to for [span].
         */
        fun worldXFor(actor: ActorAnimal, span: LevelSpan): Float {
            return span.getPlacement(actor).first
        }
    }

    /**
     * The lane of the village the span's [levelIndex] counts on (the one lane is 0).
     */
    var laneId = 0

    /**
     * Places the span on nav graph node [index] (as [setPoint]).
     */
    fun setAnchorIndex(index: Int) {
        setPoint(index)
    }

    fun getAnchorIndex(): Int = point

    @JvmName("setDirectionFn")
    fun setDirection(value: Int) {
        direction = value
    }

    @JvmName("getDirectionFn")
    fun getDirection(): Int = direction

    @JvmName("setOffsetXFn")
    fun setOffsetX(value: Float) {
        offsetX = value
    }

    @JvmName("setOffsetYFn")
    fun setOffsetY(value: Float) {
        offsetY = value
    }
}
