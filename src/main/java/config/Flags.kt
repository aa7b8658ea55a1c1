package config

/**
 * Build-wide switches of the landscape catalogue.
 */
object Flags
