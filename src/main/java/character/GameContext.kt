package character

/**
 * How a scene plays its clips.
 */
class GameContext {
    enum class PlayMode {
        /** Clips start at their first frame. */
        FORWARD,

        /** Clips start at a random frame and play on from there. */
        RANDOM_FORWARD
    }

    private var playMode = PlayMode.FORWARD

    fun setPlayMode(mode: PlayMode) {
        playMode = mode
    }

    fun getPlayMode(): PlayMode = playMode

    /**
     * How [restart] starts the scene's clips over.
     */
    enum class Mode(val playMode: PlayMode) {
        RANDOM(PlayMode.RANDOM_FORWARD)
    }

    /**
     * Starts the scene's clip playback over in [mode].
     */
    fun restart(mode: Mode) {
        setPlayMode(mode.playMode)
    }
}
