package village

/**
 * The village's people.
 */
enum class CharacterId {
    GRANDPA,
    GRANDMA
}
