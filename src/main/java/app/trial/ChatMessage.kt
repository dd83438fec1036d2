package app.trial

/**
 * The trial session of a verified token: [trialUntil] is its end (capped by any legacy expiry) and
 * [estimate] the rollback-proof estimate of the current time, never behind the token's checkedAt.
 */
class ChatMessage(
    @JvmField val uid: String,
    @JvmField val startedAt: Long,
    @JvmField val trialUntil: Long,
    @JvmField val checkedAt: Long,
    @JvmField val estimate: Long
)
