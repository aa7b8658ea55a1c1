package interaction

/**
 * Something two actors do together (a two-actor scene, grandma knitting with the cat, ...). An
 * actor taking part in one holds it (grandpa's and grandma's `setInteraction`), so the other
 * scripts see it is busy and what with.
 */
interface Interaction
