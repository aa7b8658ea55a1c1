package human

/**
 * A person of the village: walks with a held item on its hand track, picks its walk clip from
 * what it is doing, and turns with a turn clip instead of flipping at once.
 */
interface Human {
    /**
     * The walk clip for the current activity: a clip name inside the gait folder (e.g.
     * "default") or a full clip name (e.g. "well/walk_full_bucket").
     */
    fun getActivityName(): String

    /**
     * The item held in the hand; the hand track plays "tracks/hand/<clip>/<item>".
     */
    fun getHandItem(): String

    /**
     * Plays the turn towards the other side ([upper]: turning while going away from the viewer),
     * faces the other way when it has played and then calls [onTurned].
     */
    fun turnTo(upper: Boolean, animName: String, onTurned: () -> Unit)
}
