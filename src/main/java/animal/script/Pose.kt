package animal.script

/**
 * The body pose of an animal. Each pose but [STAND] has its own clip folder: "sit/start" takes
 * the pose from standing, "sit/idle" holds it, "sit/end" stands up again.
 */
enum class Pose(val folder: String) {
    STAND("idle"),
    SIT("sit"),
    LIE("lie");

    val startClip: String
        get() = "$folder/start"

    val idleClip: String
        get() = if (this == STAND) "idle/default" else "$folder/idle"

    val endClip: String
        get() = "$folder/end"
}
