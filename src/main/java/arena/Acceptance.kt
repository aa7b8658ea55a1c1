package arena

/**
 * How a running script answers an activity request (for example "activity_milking" sent to the
 * cow): it takes the activity over, refuses it, or lets the actor's next handler decide.
 */
enum class Acceptance {
    /** The script does not handle the activity; the request goes on unanswered. */
    PASS,

    /** The script has taken the activity over. */
    ACCEPT,

    /** The script refuses the activity while it runs. */
    REJECT
}
