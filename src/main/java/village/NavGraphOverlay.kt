/*
 * Draws a debug overlay of the village navigation graph into the arena's content container,
 * switched by the landscape info's "show_nav_graph" flag. update compares that flag with whether
 * the drawn actors are still attached. On a change it removes every actor it added and, when
 * showing, adds boundary markers, edge lines with labelled node circles, and one line per
 * registered level. Every drawn object goes through addActor so that removeActors can later detach
 * them all. The graph is a fixed set of nodes and edges, built on first use.
 */
package village

import font.FontRegistry
import geom.Vector2
import navigation.NavGraph
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Line
import text.TextFieldFactory
import text.TextStyle
import util.StringUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class NavGraphOverlay(private val arena: VillageArena) {
    /**
     * Everything addActor has attached, in order. Only removeActors clears it.
     */
    private val actors: ArrayList<DisplayObject> = ArrayList()

    val container: Container
        get() = arena.getContentContainer()

    /**
     * Built on first read through the companion's lazyGraph and kept afterwards. Kotlin's default
     * lazy mode is synchronized.
     */
    val graph: NavGraph by lazy { lazyGraph(this) }

    val villageLandscape: VillageLandscape
        get() = arena.getVillageLandscape()


    /**
     * Redraws only on a change. If the flag is true and actors are attached, or false and none
     * are, it returns at once. Otherwise it clears everything and, when showing, draws afresh.
     */
    fun update() {
        val show = villageLandscape.getLandscapeInfo().getBoolean("show_nav_graph")
        if (hasActors == show) {
            return
        }
        // Clearing first keeps a hide-then-show cycle from stacking duplicate actors.
        removeActors()
        if (show) {
            addBoundaryMarkers()
            addEdgesAndNodes()
            addLevelLines()
        }
    }

    private fun addEdgesAndNodes() {
        val p = villageLandscape.getProjector()

        // draw edges
        val edgeCount: Int = graph.getEdgeCount()
        for (i in 0 until edgeCount) {
            // A null edge at an index throws IllegalStateException and stops the rest of the
            // drawing.
            val edge = graph.getEdge(i) ?: throw IllegalStateException("Required value was null.")
            val a = graph.getNode(edge.getFrom())
            val b = graph.getNode(edge.getTo())
            val da = a.getPosition()
            val db = b.getPosition()
            val line = Line()
            line.setColor(0xAAAAAA)
            line.setAlpha(0.25f)
            // Node positions are (world x, world z). Screen x uses both values, and screen y uses
            // only z with height 0, so each edge lies on the ground. For example, node 0 at (0,
            // 820) goes through worldToScreenX(0, 820) and worldToScreenY(0, 820).
            val sa = Vector2(p.worldToScreenX(da.getCoords()[0], da.getCoords()[1]), p.worldToScreenY(0.0f, da.getCoords()[1]))
            val sb = Vector2(p.worldToScreenX(db.getCoords()[0], db.getCoords()[1]), p.worldToScreenY(0.0f, db.getCoords()[1]))
            line.setStart(sa)
            line.setEnd(sb)
            line.setThickness(1.0f)
            val actor = LandscapeActor(villageLandscape.getLandscapeView(), line)
            actor.setName("debug_edge")
            // The line already holds screen coordinates, so projection is off. The start node's z
            // is still set as the actor's world z.
            actor.setProjected(false)
            actor.setWorldZ(da.getCoords()[1])
            addActor(actor)
        }

        // draw nodes
        for ((key, value) in graph.getNodes()) {
            val pos = value.getPosition()
            val circle = Circle()
            circle.setColor(0x888888)
            circle.setAlpha(0.45f)
            circle.setRadius(15f)
            val actor = LandscapeActor(villageLandscape.getLandscapeView(), circle)
            actor.setName("debug_node")
            // Nodes are placed by world x, y 0 and z rather than by screen coordinates.
            actor.setWorldX(pos.getCoords()[0])
            actor.setWorldY(0.0f)
            actor.setWorldZ(pos.getCoords()[1])
            addActor(actor)
            val format = TextStyle(FontRegistry.defaultFont(), 18)
            val label = TextFieldFactory.create(format)
            label.setText(key.toString())
            // Centers the label on the circle with a small pixel nudge. A label 30 wide gets x =
            // -15 + 1 = -14.
            label.setX(-label.getWidth() / 2f + 1)
            label.setY(-label.getHeight() / 2f + 2)
            label.setColor(0)
            label.setAlpha(0.7f)
            actor.addChild(label)
        }
    }

    /**
     * Marks both edges of the undisclosed area of manifest orientation 1. The pivot x and the
     * undisclosed width are scaled by the view's vector scale, then each edge's screen x becomes a
     * world x at world z 730. For example, pivot 500, width 400 and scale 1 give screen edges 300
     * and 700.
     */
    private fun addBoundaryMarkers() {
        val info = villageLandscape.getLandscapeInfo()
        val orientationInfo = info.getManifest().getOrientationInfo(1)
        // A missing orientation 1 throws IllegalArgumentException here.
        requireNotNull(orientationInfo)


        val view = villageLandscape.getLandscapeView()
        val projector = villageLandscape.getProjector()
        val scale = view.getVectorScale()
        val pivotX_dp = orientationInfo.getPivot().getCoords()[0] * scale
        val widthVirtualPx = orientationInfo.getUndisclosedSize().width * scale

        val baseWorldZ = 730f

        val markerLeft = DebugMarker(view)
        markerLeft.setColor(0xC67711)
        // Place markers at both edges of the undisclosed area
        val leftBoundaryDp = pivotX_dp - widthVirtualPx / 2f + 0f
        val rightBoundaryDp = pivotX_dp + widthVirtualPx / 2f - 0f
        val leftAbsX = projector.screenToWorldX(leftBoundaryDp, baseWorldZ)
        val rightAbsX = projector.screenToWorldX(rightBoundaryDp, baseWorldZ)
        markerLeft.setWorldX(leftAbsX)
        markerLeft.setWorldZ(baseWorldZ)
        addActor(markerLeft)

        val markerRight = DebugMarker(view)
        markerRight.setColor(0xC67711)
        markerRight.setWorldX(rightAbsX)
        markerRight.setWorldZ(baseWorldZ)
        addActor(markerRight)
    }


    /**
     * True only when the list is non-empty and its first actor still has a parent. If something
     * else detached them, update treats the overlay as hidden and redraws it.
     */
    private val hasActors: Boolean
        get() = !actors.isEmpty() && actors[0].parent != null

    /**
     * Detaches each actor from whatever parent currently holds it and skips actors that have none.
     */
    private fun removeActors() {
        for (actor in actors) {
            val container = actor.parent
            container?.removeChild(actor)
        }
        actors.clear()
    }

    private fun addActor(actor: DisplayObject) {
        container.addChild(actor)
        actors.add(actor)
    }

    /**
     * Draws a horizontal line for each registered level at the screen y of its depth, spanning
     * world x -1200 to 1200 at that depth. The label is placed 300 to the left of the line's
     * midpoint.
     */
    private fun addLevelLines() {
        val p = villageLandscape.getProjector()
        for (level in arena.getLevelRegistry().getLevels()) {
            val z = level.depthZ()
            val yDp = p.worldToScreenY(0f, z)
            val group: Container = Container()
            val lineLeft = p.worldToScreenX(-1200f, z)
            val lineRight = p.worldToScreenX(1200f, z)
            val line = Line()
            line.setStart(Vector2(lineLeft, yDp))
            line.setEnd(Vector2(lineRight, yDp))
            line.setAlpha(0.5f)
            group.addChild(line)

            val format = TextStyle(FontRegistry.defaultFont(), 12)
            val label = TextFieldFactory.create(format)
            val h = p.getScale(z).toDouble()
            // The label reads the projector scale at that z to two decimals, then the level id
            // name.
            val text = StringUtil.format(h, "%.2f ${level.getLevelId().getName()}")
            label.setText(text)
            var dx = (lineRight + lineLeft) / 2 - 300
            label.setX(dx)
            label.setY(yDp - label.getHeight() / 2)
            label.setColor(0xFFFFFF)
            label.setAlpha(0.7f)
            group.addChild(label)

            val actor = LandscapeActor(villageLandscape.getLandscapeView(), group)
            actor.setProjected(false)
            // The line and label are in screen coordinates, so projection is off. The world z sits
            // one past the level's depth, and z-order updates are on so the group sorts by it.
            actor.setWorldZ(z + 1f)
            actor.setZOrderUpdateEnabled(true)
            addActor(actor)
        }
    }

    // Debug navigation graph: nodes by id at world x/z, then the edges between them
    private fun buildGraph(): NavGraph {
        // Positions are world (x, z). Many back nodes share py, and some are raised by 10 to 30.
        val g = NavGraph()

        g.addNode(0, Vector2(0f, 820f))
        g.addNode(1, Vector2(150f, 820f))
        g.addNode(53, Vector2(75f, 820f))

        g.addNode(5, Vector2(-170f, 820f))
        g.addNode(23, Vector2(-351.56247f, 820f))
        g.addNode(47, Vector2(-453.12497f, 820f))
        g.addNode(48, Vector2(281.24997f, 820f))
        g.addNode(24, Vector2(-1249.9999f, 820f))
        g.addNode(21, Vector2(640.62494f, 820f))
        g.addNode(22, Vector2(1437.4999f, 820f))

        g.addNode(35, Vector2(-650f, 940f))
        g.addNode(33, Vector2(-820f, 896f))
        // py follows the landscape's back depth. For example, a back z of 1600 puts these nodes at
        // 1400.
        val py = VillageLandscape.getBackZ() - 200f
        g.addNode(12, Vector2(-460f, 1230f))
        g.addNode(14, Vector2(-510f, 1350f))
        g.addNode(15, Vector2(-510f, py))

        g.addNode(20, Vector2(234.37498f, 1230f))
        g.addNode(13, Vector2(249.99998f, 1330f))
        g.addNode(11, Vector2(218.74998f, py))

        g.addNode(42, Vector2(328.12497f, py))
        g.addNode(46, Vector2(-60f, 670f))

        g.addNode(10, Vector2(-437.49997f, py))
        g.addNode(29, Vector2(517.18744f, py))
        g.addNode(30, Vector2(703.12494f, py))
        g.addNode(31, Vector2(1249.9999f, py + 10))
        g.addNode(32, Vector2(2812.4998f, py + 20))
        g.addNode(37, Vector2(-1312.4999f, py + 30))
        g.addNode(43, Vector2(-650f, py))
        g.addNode(38, Vector2(-1718.7499f, py + 30))
        g.addNode(39, Vector2(-2343.7498f, py + 30))

        g.addNode(25, Vector2(390.62497f, 1170f))
        g.addNode(26, Vector2(499.99997f, 1170f))
        g.addNode(27, Vector2(0f, py + 20f))
        g.addNode(28, Vector2(993.74994f, py))

        g.addNode(9, Vector2(-100f, 1090f))
        g.addNode(34, Vector2(-218.74998f, 1090f))
        g.addNode(2, Vector2(94f, 1090f))
        g.addNode(3, Vector2(180f, 1090f))
        g.addNode(18, Vector2(270f, 1010f))
        g.addNode(40, Vector2(380f, 1010f))

        g.addNode(8, Vector2(-470f, 909f))
        g.addNode(7, Vector2(-140f, 909f))
        g.addNode(51, Vector2(-40f, 909f))
        g.addNode(52, Vector2(40f, 909f))
        g.addNode(50, Vector2(170f, 909f))
        g.addNode(49, Vector2(320f, 909f))
        g.addNode(36, Vector2(-499.99997f, 0 + 1090f))
        g.addNode(44, Vector2(-1400f, 1100f))
        g.addNode(45, Vector2(-359.37497f, 1090f))


        // Edges join node ids added above. Some pairs appear in both orders, such as 47 to 23 and
        // 23 to 47.
        g.addEdge(24, 47)
        g.addEdge(47, 23)
        g.addEdge(23, 5)
        g.addEdge(5, 0)
        g.addEdge(0, 1)
        g.addEdge(0, 53)
        g.addEdge(53, 1)

        g.addEdge(1, 48)
        g.addEdge(48, 21)
        g.addEdge(21, 22)

        g.addEdge(0, 52)
        g.addEdge(52, 2)
        g.addEdge(0, 46)
        g.addEdge(2, 3)
        g.addEdge(2, 50)

        g.addEdge(50, 1)

        g.addEdge(23, 47)

        g.addEdge(47, 8)
        g.addEdge(5, 7)
        g.addEdge(7, 51)
        g.addEdge(51, 52)
        g.addEdge(52, 50)
        g.addEdge(50, 49)

        g.addEdge(18, 49)

        g.addEdge(49, 48)
        g.addEdge(7, 9)
        g.addEdge(9, 51)
        g.addEdge(51, 0)

        g.addEdge(7, 8)

        g.addEdge(8, 36)


        g.addEdge(12, 43)
        g.addEdge(34, 45)
        g.addEdge(45, 36)
        g.addEdge(36, 43)
        g.addEdge(36, 44)
        g.addEdge(9, 34)
        g.addEdge(9, 2)
        g.addEdge(3, 18)
        g.addEdge(18, 40)

        g.addEdge(8, 35)
        g.addEdge(35, 33)

        g.addEdge(45, 12)
        g.addEdge(12, 14)
        g.addEdge(14, 15)
        g.addEdge(15, 10)
        g.addEdge(10, 11)
        g.addEdge(15, 11)
        g.addEdge(11, 42)
        g.addEdge(42, 29)
        g.addEdge(29, 30)
        g.addEdge(30, 31)
        g.addEdge(31, 32)
        g.addEdge(15, 43)
        g.addEdge(43, 37)
        g.addEdge(37, 38)
        g.addEdge(38, 39)

        g.addEdge(11, 13)
        g.addEdge(42, 20)
        g.addEdge(13, 20)
        g.addEdge(20, 3)
        g.addEdge(3, 25)
        g.addEdge(20, 25)
        g.addEdge(25, 26)

        return g
    }

    companion object {
        /**
         * Goes through the instance so the lazy delegate can reach the private buildGraph.
         */
        private fun lazyGraph(overlay: NavGraphOverlay): NavGraph {
            return overlay.buildGraph()
        }
    }
}
