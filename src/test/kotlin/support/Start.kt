package support

import arena.ActorAnimal
import host.HostRun
import village.VillageArena

/**
 * Runs the start with [args] as a user would, without printing, and leaves the landscape open.
 */
fun start(vararg args: String): HostRun = HostRun(args.toList(), echo = false).also { it.play() }

/**
 * Runs the start in static mode (no random life) with [args] and a tenth of a second after them.
 */
fun command(vararg args: String): HostRun = start("--static", "true", *args, "--seconds", "0.1")

val HostRun.arena: VillageArena
    get() = open().getArena() as VillageArena

/** True when [actor] stands beyond the screen edge at its depth. */
fun offscreen(arena: VillageArena, actor: ActorAnimal): Boolean {
    val range = arena.helper.visibleRange(actor.worldZ)
    return actor.worldX < range.start || actor.worldX > range.end
}

/**
 * The animations [actor] started, in order.
 */
fun HostRun.played(actor: String): List<String> {
    val pattern = Regex(" A $actor: play (\\S+)")
    return lines.mapNotNull { pattern.find(it)?.groupValues?.get(1) }
}

/**
 * True when the step [step] started on [actor].
 */
fun HostRun.started(actor: String, step: String): Boolean = lines.any { it.endsWith(" $actor: start $step") }

/**
 * True when the step [step] ended as done (not cancelled) on [actor].
 */
fun HostRun.ended(actor: String, step: String): Boolean = lines.any { it.endsWith(" $actor: end $step") }

/**
 * Runs frames until a line ends with [end], at most [max] seconds; false when none did.
 */
fun HostRun.runUntil(max: Float, end: String): Boolean {
    var left = max
    while (left > 0f && lines.none { it.endsWith(end) }) {
        runFrames(0.5f)
        left -= 0.5f
    }
    return lines.any { it.endsWith(end) }
}

/**
 * True when [actor] played [clips] in this order (others may come between them).
 */
fun HostRun.playedInOrder(actor: String, vararg clips: String): Boolean {
    val played = played(actor).iterator()
    return clips.all { clip -> played.asSequence().any { it == clip } }
}
