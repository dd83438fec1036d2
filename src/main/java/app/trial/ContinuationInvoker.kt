package app.trial

object ContinuationInvoker {
    /**
     * A licence holds while a token is present (when [needsToken]) and the last check is within
     * [checkInterval], or until [graceUntil].
     */
    @JvmStatic
    fun isValid(validatedAt: Long, needsToken: Boolean, token: String?, graceUntil: Long, checkInterval: Long): Boolean {
        if (needsToken && token.isNullOrEmpty()) return false
        val now = System.currentTimeMillis()
        return (validatedAt > 0 && now >= validatedAt && now - validatedAt < checkInterval) || now < graceUntil
    }

    @JvmStatic
    fun invokeWithContinuation(block: SuspendingFunction, receiver: Any?, cont: FrameContinuation): Any? = block.invoke(receiver, cont)
}
