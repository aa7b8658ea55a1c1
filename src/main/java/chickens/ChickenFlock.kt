package chickens

import geom.Vector2
import naming.NameSequence
import random.Randoms
import rs.core.task.CompositeTask
import rs.core.task.Task
import scene.SceneActions
import village.AnimationStep
import village.LoadStep
import village.TravelStep
import village.VillageArena

/**
 * The hens of the yard behind the house. They follow the season: in winter they stay in the coop
 * (hidden); otherwise they wander about the yard pecking, and come running when grandpa feeds
 * them.
 */
class ChickenFlock(private val arena: VillageArena) {
    private val chickens = NameSequence.build("chicken", COUNT, 1).map { Chicken(arena, it) }
    private var active = false

    init {
        for (chicken in chickens) {
            chicken.isVisible = false
            arena.getContainer().addChild(chicken)
        }
    }

    /** Loads the hens; null when they are all loaded already. */
    fun load(): Task? {
        val task = CompositeTask()
        for (chicken in chickens) {
            task.addOrNot(chicken.load())
        }
        if (task.getChildren().isEmpty()) return null
        task.start()
        return task
    }

    /**
     * Follows a change of season: the hens go into the coop for the winter and come out again
     * after it, wandering on if they were.
     */
    fun update() {
        if (isWinter()) {
            for (chicken in live()) {
                chicken.reset()
                chicken.isVisible = false
            }
        } else if (active) {
            for (chicken in live()) {
                if (chicken.getScript() == null) {
                    chicken.runScript(Wander(chicken))
                }
            }
        }
    }

    /** Stops the hens and takes them back to the coop. */
    fun reset() {
        active = false
        for (chicken in live()) {
            chicken.reset()
            chicken.isVisible = false
        }
    }

    fun dispose() {
        active = false
        for (chicken in chickens) {
            if (!chicken.isDisposed) {
                chicken.dispose()
            }
        }
    }

    /** From now on the hens wander about the yard, outside winter. */
    fun startRandomActivity() {
        active = true
        update()
    }

    /**
     * Grandpa throws [grains] grains at the feeding place (location 20): the hens that are out
     * run there and peck them up between them.
     */
    fun feed(grains: Int) {
        if (isWinter()) return
        val place = arena.getLocations().getLocation(FEEDING_LOCATION).getPosition()
        val hens = live()
        if (hens.isEmpty()) return
        val share = (grains + hens.size - 1) / hens.size
        for ((i, chicken) in hens.withIndex()) {
            chicken.runScript(Feeding(chicken, place, i, share))
        }
    }

    private fun live(): List<Chicken> {
        return chickens.filter { !it.isDisposed }
    }

    private fun isWinter(): Boolean {
        return arena.helper.getSeason() == "winter"
    }

    private fun randomYardPoint(): Vector2 {
        return Vector2(Randoms.range(YARD_MIN_X, YARD_MAX_X), Randoms.range(YARD_MIN_Z, YARD_MAX_Z))
    }

    /**
     * A hen's day: walk to a spot in the yard, peck a few times, stand a while; again and again.
     */
    private inner class Wander(private val chicken: Chicken) : SceneActions("chicken_wander") {
        override fun runActivity() {
            add(LoadStep(chicken))
            addCallback {
                val start = randomYardPoint()
                chicken.worldX = start.x
                chicken.worldY = 0f
                chicken.worldZ = start.y
                chicken.isVisible = true
            }
            queueRound()
        }

        override fun onActivityStep() {
            queueRound()
        }

        private fun queueRound() {
            val target = randomYardPoint()
            addCallback { chicken.setAnimation(0, "walk", true) }
            add(TravelStep(target.x, 0f, target.y, WALK_SPEED))
            repeat(1 + Randoms.range(0f, 3f).toInt()) {
                add(AnimationStep("peck"))
            }
            add(AnimationStep("idle", Randoms.range(1f, 4f)))
        }
    }

    /**
     * A hen runs to its place around the grains, pecks its [share] of them, then wanders on.
     */
    private inner class Feeding(
        private val chicken: Chicken,
        private val place: Vector2,
        private val index: Int,
        private val share: Int
    ) : SceneActions("chicken_feeding") {
        override fun runActivity() {
            add(LoadStep(chicken))
            addCallback {
                if (!chicken.isVisible) {
                    val start = randomYardPoint()
                    chicken.worldX = start.x
                    chicken.worldZ = start.y
                    chicken.isVisible = true
                }
                chicken.setAnimation(0, "run", true)
            }
            // The hens stand in a ring around the grains.
            val angle = index * 2.0 * Math.PI / COUNT
            val x = place.x + (FEEDING_RADIUS * Math.cos(angle)).toFloat()
            val z = place.y + (FEEDING_RADIUS * 0.5 * Math.sin(angle)).toFloat()
            add(TravelStep(x, 0f, z, RUN_SPEED))
            repeat(share) {
                add(AnimationStep("peck"))
            }
            addCallback {
                if (active) {
                    chicken.runScript(Wander(chicken))
                } else {
                    chicken.setAnimation(0, "idle", true)
                }
            }
        }
    }

    companion object {
        private const val COUNT = 4

        /** Where grandpa feeds the hens. */
        private const val FEEDING_LOCATION = 20
        private const val FEEDING_RADIUS = 40f

        /** The hens' yard, around the feeding place. */
        private const val YARD_MIN_X = 150f
        private const val YARD_MAX_X = 450f
        private const val YARD_MIN_Z = 1170f
        private const val YARD_MAX_Z = 1330f

        private const val WALK_SPEED = 30f
        private const val RUN_SPEED = 90f
    }
}
