package app.config

import common.Settings
import config.Flags

/**
 * The app settings the scenes read.
 */
object Config {
    val isDebug: Boolean
        get() = Flags.debug

    /**
     * The time scale clips are played at.
     */
    fun getTimeScale(): Float = Settings.speed
}
