package grandfather

/**
 * Winter fishing: grandpa fishes through a hole in the pond's ice and dozes off over it (see
 * [FishingScript]).
 */
class IceFishingScript : FishingScript(
    arrayOf(
        "winter_fishing/start", "winter_fishing/default", "winter_fishing/sleep/start",
        "winter_fishing/sleep/default", "winter_fishing/sleep/finish", "winter_fishing/end"
    )
)
