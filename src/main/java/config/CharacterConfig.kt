package config

import village.CharacterId

/**
 * Settings of the village's people.
 */
object CharacterConfig {
    private val SPEEDS = mapOf(
        CharacterId.GRANDPA to 1f,
        CharacterId.GRANDMA to 0.8f
    )

    /**
     * How fast each one walks, as a factor of the normal walk (grandma walks slower).
     */
    fun speeds(): Map<CharacterId, Float> = SPEEDS
}
