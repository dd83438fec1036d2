package app.trial

/** Animation listener role of CompatUtils: start, stop and end of an animation. */
interface StartStopListener {
    fun onStart()

    fun onStop()

    fun onAnimationEnd() {}
}
