package app.trial

/** The licence service's answer for a key; [reason] says why it is not enabled. */
class LicenseState(
    @JvmField val enabled: Boolean,
    @JvmField val reason: String,
    @JvmField val token: String = "",
    @JvmField val graceUntil: Long = 0L,
    @JvmField val checkInterval: Long = 0L
)
