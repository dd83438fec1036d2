/*
 * Receives values one at a time through a suspending emit.
 */
package app.trial

interface ValueCollector {
    suspend fun emit(value: Any?)
}
