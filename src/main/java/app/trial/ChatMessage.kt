package app.trial

/**
 * The trial session of a verified token. [estimate] is the rollback-proof estimate of the current
 * time (never behind the token's checkedAt); the trial is over once it reaches [trialUntil].
 */
class ChatMessage(
    @JvmField val uid: String,
    @JvmField val startedAt: Long,
    @JvmField val trialUntil: Long,
    @JvmField val checkedAt: Long,
    @JvmField val estimate: Long
)
