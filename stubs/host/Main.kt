// Stand-in for the landscape host's start: loads the built-in catalogue as the host does on launch,
// then opens one landscape plug-in, drives it frame by frame and prints what happens.
package host

import core.AppFlags
import core.Platform
import oriental.OrientalLandscape
import rs.core.RsLog
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import village.VillageLandscape
import water.WaterPart
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePreferences
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * With no arguments, prints the catalogue. Otherwise the arguments are read in order: options
 * given before the landscape opens set its starting state, a command or a timeline option opens it
 * (init, load, attach, appear, play) and then acts on it. See the README for the list.
 */
fun main(args: Array<String>) {
    NativeLandscapeInfos.load()
    for (info in LandscapeInfoCollection.getAll()) {
        println("${info.id}  ${info.name}  ${info.width}x${info.height}  trial days: ${info.trialDaysCounter}")
    }
    if (args.isEmpty()) return
    HostRun(args.toList()).run()
}

/**
 * One run of the start: the landscape being driven and the options read so far. Every line it
 * logs is kept in [lines] and, when [echo] is on, printed.
 */
class HostRun(private val args: List<String>, private val echo: Boolean = true) {
    val lines = ArrayList<String>()
    private var landscapeName = "Village"
    private var landscape: Landscape? = null
    private var seconds = 10f
    private var positionsEvery = 5f
    private val setup = ArrayList<(Landscape) -> Unit>()

    init {
        RsLog.sink = { line ->
            lines.add(line)
            if (echo) println(line)
        }
        AppFlags.getStaticMode().setValue(false)
        LandscapePreferences.clearAll()
    }

    fun run() {
        play()
        close()
    }

    /**
     * Reads the arguments in order, then runs the remaining seconds.
     */
    fun play() {
        var i = 0
        fun value(): String = args.getOrNull(++i) ?: error("option ${args[i - 1]} needs a value")
        while (i < args.size) {
            when (val arg = args[i]) {
                "--landscape" -> landscapeName = value()
                "--season" -> value().let { season -> change("season $season") { it.context.setSeason(season) } }
                "--wind" -> value().toFloat().let { speed -> change("wind $speed") { it.getHost().setWindSpeed(speed) } }
                "--rain" -> value().toBoolean().let { rain -> change("rain $rain") { it.getHost().setRain(rain) } }
                "--hour" -> value().toFloat().let { hour -> change("hour $hour") { it.getHost().setHour(hour) } }
                "--light" -> value().toBoolean().let { on -> change("light $on") { it.context.setLight(on) } }
                "--property" -> value().split("=", limit = 2).let { (key, v) -> property(key, v) }
                "--static" -> value().toBoolean().let { on ->
                    AppFlags.getStaticMode().setValue(on)
                    RsLog.write("H", "host: static mode $on")
                }
                "--seconds" -> seconds = value().toFloat()
                "--positions" -> positionsEvery = value().toFloat()
                "--pause" -> open().play(false)
                "--play" -> open().play(true)
                "--wait" -> runFrames(value().toFloat())
                "--hide" -> hide(value().toFloat())
                "--reopen" -> reopen(value().toFloat())
                "--tap" -> tap(value())
                else -> command(arg)
            }
            i++
        }
        runFrames(seconds)
    }

    fun close() {
        val l = open()
        RsLog.write("H", "host: detach and dispose ${l.info.name}")
        l.detach()
        l.dispose()
    }

    /** Sets a starting state, or changes it live and prints it with the overlays then shown. */
    private fun change(what: String, action: (Landscape) -> Unit) {
        val l = landscape
        if (l == null) {
            setup.add(action)
            return
        }
        action(l)
        val overlays = l.getArena()?.getOverlays()?.getNames().orEmpty()
        val water = l.parts.filterIsInstance<WaterPart>().mapNotNull { it.getSurface().getMainSheet() }
            .joinToString("") { ", water amplitude ${it.getAmplitude()} speed ${it.getSpeed()}" }
        RsLog.write("H", "host: $what, overlays: ${overlays.joinToString().ifEmpty { "none" }}$water")
    }

    private fun property(key: String, value: String) {
        val l = landscape
        if (l == null) {
            setup.add { it.info.setProperty(key, value) }
        } else {
            l.setInfoProperty(key, value)
            RsLog.write("H", "host: property $key=$value")
        }
    }

    fun open(): Landscape {
        landscape?.let { return it }
        NativeLandscapeInfos.load()
        val info = LandscapeInfoCollection.getAll().firstOrNull { it.name == landscapeName }
            ?: error("no landscape named $landscapeName")
        val l = create(info)
        landscape = l
        l.renderer.onSpineEvent.add { e ->
            if (e.type == 0) {
                RsLog.write("A", "${e.spine.parent?.name}: play ${e.entry.animationName} (track ${e.entry.trackIndex})")
            }
        }
        RsLog.write("H", "host: open ${info.name}")
        l.init(info)
        setup.forEach { it(l) }
        l.load()
        check(l.renderer.runUntil(30f) { l.phase == Landscape.Phase.ATTACHED }) { "${info.name} did not load: ${l.phase}" }
        l.appear()
        l.play(true)
        return l
    }

    private fun create(info: LandscapeInfo): Landscape {
        return when {
            info.id.endsWith(".village2") -> VillageLandscape()
            info.id.endsWith(".oriental") -> OrientalLandscape()
            else -> error("${info.name} is not a plug-in of this project")
        }
    }

    private fun command(name: String) {
        val handled = open().specialEvent(name)
        RsLog.write("H", "host: command $name ${if (handled) "handled" else "refused"}")
    }

    /** Taps the actor named [name], as a user's finger on it would. */
    private fun tap(name: String) {
        val target = open().stage?.getChildByNameOrNullRecursive(name) ?: error("no actor named $name")
        RsLog.write("H", "host: tap $name")
        target.onTap.dispatch(RsMotionEvent(0f, 0f))
    }

    /**
     * Closes the landscape, lets [days] pass on the host's clock and opens it again with the
     * starting state; the host's preferences are kept.
     */
    private fun reopen(days: Float) {
        close()
        landscape = null
        Platform.advanceTimeMs(days * 86_400_000.0)
        RsLog.write("H", "host: $days days later")
        open()
    }

    fun hide(hiddenSeconds: Float) {
        val l = open()
        l.disappear()
        RsLog.write("H", "host: hidden for $hiddenSeconds s")
        Platform.advanceTimeMs(hiddenSeconds * 1000.0)
        l.appear()
    }

    fun runFrames(duration: Float) {
        val l = open()
        var left = duration
        while (left > 0f) {
            val step = minOf(left, positionsEvery)
            l.renderer.advance(step)
            left -= step
            printPositions(l)
        }
    }

    private fun printPositions(l: Landscape) {
        val actors = ArrayList<Actor>()
        l.stage?.let { collect(it, actors) }
        val text = actors.filter { it.isVisible }
            .joinToString("  ") { "${it.name} (${it.worldX.toInt()}, ${it.worldZ.toInt()})" }
        RsLog.write("P", "positions: $text")
    }

    private fun collect(o: DisplayObject, into: MutableList<Actor>) {
        if (o is Actor && o.name != null) into.add(o)
        if (o is DisplayObjectContainer) o.children.forEach { collect(it, into) }
    }
}
