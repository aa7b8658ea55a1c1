package person

import app.renlatec.Lanes
import app.village.move.MoveScript
import app.village.move.WaitAction
import arena.ActorAnimal
import arena.LevelSpan
import geom.Vector2
import scene.SceneActions
import script.Actor
import village.ActionGroup
import village.ArenaActivity

/**
 * Plays a person's part in an interaction: the person goes to the part's place (at the place's
 * speed, if it has one; with flag bit 1 the person is put there), faces the way the place says
 * and runs what the part stands for: the action of an [ArenaActivity] or the task of an
 * [ActionGroup]. That task is the person's scene task for the interaction
 * ([ActorAnimal.partTask]). A looped part starts its task over each time it finishes, as long as
 * the person is still in the part's activity; a part with a duration stops its task after that
 * many seconds.
 *
 * A place without an x of its own lies [LevelSpan.offsetX] from grandpa, on the level its lane
 * position ([LevelSpan.levelIndex]) names, or else at the person's depth (on the path above the
 * road for a person not out yet).
 */
class PersonPartScript(private val part: LevelSpan) : SceneActions("person_part") {
    private var activityName: String? = null
    private var exclusive = false
    private var task: Actor? = null
    private var taskStart = 0f

    /**
     * The activity the person takes part in.
     */
    fun setActivityName(name: String) {
        activityName = name
    }

    /**
     * An exclusive part holds the person: other scripts wait until it is over.
     */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun isExclusive(): Boolean = exclusive || part.exclusive

    override fun runActivity() {
        val person = actor as ActorAnimal
        activityName?.let { enterActivity(person, it) }
        if (!person.isShown) person.activate()
        person.isVisible = true
        val target = targetOf(person)
        if (hasFlag(1)) {
            place(person, target)
        } else {
            val speed = person.motion.speed
            if (!part.speed.isNaN()) person.motion.speed = part.speed
            add(MoveScript(target))
            addCallback {
                person.motion.speed = speed
                place(person, target)
            }
        }
        if (part.delay > 0L) {
            waitFor(part.delay)
        }
        addCallback { runTask(person) }
    }

    override fun doTick() {
        val running = task ?: return
        if (part.duration >= 0f && elapsedTime - taskStart >= part.duration && running.isRunning) {
            // Cancelled, not finished: a task may hold its queue (a WaitAction) until stopped.
            running.cancel()
        }
    }

    override fun onFinish() {
        val person = performer as? ActorAnimal ?: return
        if (person.partTask === task) person.partTask = null
    }

    private fun runTask(person: ActorAnimal) {
        val created = when (part) {
            is ArenaActivity -> part.createActivity(person)
            is ActionGroup -> part.createTask()
            else -> WaitAction()
        }
        task = created
        taskStart = elapsedTime
        if (created is SceneActions) person.partTask = created
        add(created) {
            if (person.partTask === created) person.partTask = null
            val name = activityName
            if (part.isLooped && created.isFinished && isRunning && (name == null || person.isActivityActive(name))) {
                addCallback { runTask(person) }
            }
        }
    }

    /**
     * Where the person goes: the place's point, or for a place without one [LevelSpan.offsetX]
     * from grandpa on the level of its lane position.
     */
    private fun targetOf(person: ActorAnimal): Vector2 {
        if (part.isFixed) {
            return Vector2(part.getPlacement(person).first, part.zFor(person))
        }
        val arena = person.getArena()
        val x = arena.grandpa.worldX + part.offsetX
        val type = Lanes().levelAt(part.laneId, part.levelIndex)
        val z = when {
            type != null -> arena.root.get(type).depthZ()
            person.isShown && person.worldZ > 0f -> person.worldZ
            else -> arena.root.defaultLevels().depthZ()
        }
        return Vector2(x, z)
    }

    private fun place(person: ActorAnimal, target: Vector2) {
        person.setWorldPositionXZ(target)
        person.worldY = part.offsetY
        if (part.direction != 0) person.direction = part.direction
    }

    private fun enterActivity(person: ActorAnimal, name: String) {
        if (person.isActivityActive(name)) return
        if (person.activity != null || person.goingActivity != null) person.resetActivity()
        person.goingActivity = name
        // A partner whose part began first waits for this person to take part: it looks again.
        val arena = person.getArena()
        val partner = if (person === arena.grandpa) arena.grandma else arena.grandpa
        val task = partner.partTask
        if (task != null && task.isRunning && !task.isInScene() && partner.isActivityActive(name)) task.stopWaiting()
    }
}
