package app.village.task

import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.grandpa.LevelRoutes
import app.grandpa.NavPlaces
import app.grandpa.WalkArea
import app.village.move.IdleAction
import app.village.move.MoveScript
import geom.Vector2
import levels.VillageLevels

/**
 * A walk grandpa takes to a point of the village (x, z): [prepare] picks the point ([target]),
 * [activate] books the nav node nearest to it, and [Runner] takes him there, out of the house
 * first if he is in, and lets him stand a moment. The kinds differ in where the point lies.
 */
abstract class VillageTask(protected val grandpa: Grandpa, protected val area: WalkArea) {
    private var point = Vector2(0f, 0f)

    fun prepare() {
        point = pickTarget()
    }

    fun target(): Vector2 = Vector2(point.x, point.y)

    fun activate() {
        grandpa.reserveNode(NavPlaces(grandpa.getArena()).nearest(point))
    }

    protected abstract fun pickTarget(): Vector2

    /**
     * The depth (z) of the walking line of [level].
     */
    protected fun lineZ(level: VillageLevels.LevelType): Float = LevelRoutes(grandpa.getArena()).routeFor(level).z

    inner class Runner : GrandpaScene("village_task") {
        override fun doStart() {
            prepareWalk()
            addAction(MoveScript(target()))
            addAction(IdleAction())
        }
    }
}
