package config

import common.Settings

/**
 * Build-wide switches of the landscape catalogue.
 */
object Flags {
    /** Debug mode: shorter waits and fixed choices in some scripts, and failed checks throw. */
    var debug = false

    /** Scripts log more of what they decide. */
    var verbose = false

    /** Errors that are otherwise only logged are thrown. */
    var strict = false

    /** Scripts leave out their failure animations (such as failed pull-up starts). */
    var disableFailures = false

    val timing = Timing

    object Timing {
        /** The factor every movement speed is multiplied by: the global [Settings.speed]. */
        fun speedFactor(): Float = Settings.speed
    }
}
