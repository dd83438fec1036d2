/*
 * Small lifecycle and saved-state holders, plus the pieces an activity relaunch uses.
 * ReflectionCache looks up private platform members once and leaves null wherever a lookup fails.
 * LifecycleCheckCallbacks follows one activity. PostedTask runs the relaunch steps on the main
 * thread. Kind 1 stores the token being recreated in the callbacks. After that activity has been
 * destroyed and has not started again, its next pause from the same record queues a kind 3 stop at
 * the front of the main queue, and kind 2 unregisters the callbacks.
 */
package app.trial

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import java.lang.reflect.Field
import java.lang.reflect.Method

/** A lifecycle that observers can follow. */
abstract class LifecycleHost {
    abstract fun addObserver(observer: Observer)

    abstract fun removeObserver(observer: Observer)

    fun interface Observer {
        fun onStateChanged(host: LifecycleHost, event: LifecycleEvent)
    }
}

/**
 * Stages are listed from lowest to highest.
 */
enum class LifecycleStage { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

/**
 * Each event names the stage it leads to. Pause and stop lead back down, so ON_START and ON_PAUSE
 * share STARTED, and ON_CREATE and ON_STOP share CREATED.
 */
enum class LifecycleEvent(@JvmField val targetState: LifecycleStage) {
    ON_CREATE(LifecycleStage.CREATED),
    ON_START(LifecycleStage.STARTED),
    ON_RESUME(LifecycleStage.RESUMED),
    ON_PAUSE(LifecycleStage.STARTED),
    ON_STOP(LifecycleStage.CREATED),
    ON_DESTROY(LifecycleStage.DESTROYED)
}

/** Saved-state registry; [runOnNextRecreation] asks for the recreator to run on the next recreation. */
class SavedStateRegistry {
    @JvmField
    var recreatorRequested = false

    fun runOnNextRecreation() {
        recreatorRequested = true
    }
}

/** Saved-state handle: the restored values by key. */
class SavedStateHandle(initialState: Map<String, Any?>) {
    constructor() : this(emptyMap())

    @JvmField
    val regular: MutableMap<String, Any?> = HashMap(initialState)
}

/** A view model's tags by key. */
open class ViewModelHolder {
    @JvmField
    val tags: MutableMap<String, Any?> = HashMap()
}

/** The process lifecycle's counts of started and resumed activities. */
class LifecycleObserverHolder {
    @JvmField
    var resumedCount = 0
    @JvmField
    var startedCount = 0
    /**
     * Both flags start true, while both counts start at zero.
     */
    @JvmField
    var pauseSent = true
    @JvmField
    var stopSent = true
    @JvmField
    val registry = LifecycleRegistry()
}

/** A pending "fully drawn" report. */
class ActivityHolder {
    @JvmField
    var currentRunnable: Runnable? = null
}

class ItemCollection(@JvmField val items: Iterable<*>)

/** A deferred view-state job; [handle] runs it. */
fun interface ViewStateHandler {
    fun apply()

    companion object {
        @JvmStatic
        fun handle(handler: ViewStateHandler) = handler.apply()
    }
}

/** The platform members an activity relaunch needs; each is null where the platform lacks it. */
object ReflectionCache {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * If the class can't be loaded this is null, the !! inside each method lookup then throws
     * inside its runCatching, and every method field ends up null.
     */
    private val threadClass = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()
    @JvmField
    val mainThreadField: Field? = field("mMainThread")
    @JvmField
    val tokenField: Field? = field("mToken")
    @JvmField
    val stopActivityMethod = method("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)
    @JvmField
    val stopActivityFallbackMethod = method("performStopActivity", IBinder::class.java, Boolean::class.java)
    /**
     * Looked up only when SDK_INT is O or O_MR1; on every other level it is null and no reflection
     * runs.
     */
    @JvmField
    val relaunchMethod = if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) null else method(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.java,
        Boolean::class.java, Configuration::class.java, Configuration::class.java, Boolean::class.java, Boolean::class.java
    )

    private fun field(name: String) =
        runCatching { Activity::class.java.getDeclaredField(name).apply { isAccessible = true } }.getOrNull()

    private fun method(name: String, vararg types: Class<*>): Method? =
        runCatching { threadClass!!.getDeclaredMethod(name, *types).apply { isAccessible = true } }.getOrNull()
}

/** Watches a relaunch: once the old activity is destroyed, its first pause queues the stop the platform skips. */
class LifecycleCheckCallbacks(private var activity: Activity?) : Application.ActivityLifecycleCallbacks {
    @JvmField
    var currentlyRecreatingToken: Any? = null
    /**
     * Captured at construction because the activity reference is cleared on destroy, and a later
     * pause must still be matched to this record. A null activity hashes to 0.
     */
    private val recordHashCode = activity.hashCode()
    private var started = false
    private var destroyed = false
    private var stopQueued = false

    override fun onActivityStarted(activity: Activity) {
        // Once the watched activity starts again, onActivityPaused never queues a stop.
        if (this.activity === activity) started = true
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity === activity) {
            this.activity = null
            destroyed = true
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // All four must hold: destroy already seen, no stop queued yet, no start seen, and
        // queueStop succeeded. Clearing the token afterwards makes any later queueStop call fail
        // its token check.
        if (destroyed && !stopQueued && !started && queueStop(activity)) {
            stopQueued = true
            currentlyRecreatingToken = null
        }
    }

    private fun queueStop(activity: Activity): Boolean = runCatching {
        // Any failure, such as a null cached field or a reflection error, is caught by runCatching
        // and yields false. The return false inside the lambda leaves queueStop directly.
        val token = ReflectionCache.tokenField!!.get(activity)
        if (token !== currentlyRecreatingToken || activity.hashCode() != recordHashCode) return false
        val thread = ReflectionCache.mainThreadField!!.get(activity)
        // Posting at the front makes the stop run before other pending main-thread messages.
        // postAtFrontOfQueue's result becomes this function's result.
        ReflectionCache.mainHandler.postAtFrontOfQueue(PostedTask(thread, token, 3, false))
    }.getOrDefault(false)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {}
}

/** A relaunch step: 1 sets the token being recreated, 2 unregisters the callbacks, 3 stops the old activity. */
class PostedTask(private val first: Any?, private val second: Any?, private val kind: Int, unused: Boolean) : Runnable {
    override fun run() {
        when (kind) {
            // Stores the token that queueStop compares against.
            1 -> (first as LifecycleCheckCallbacks).currentlyRecreatingToken = second
            2 -> (first as Application).unregisterActivityLifecycleCallbacks(second as LifecycleCheckCallbacks)
            else -> {
                val method = ReflectionCache.stopActivityMethod
                if (method != null) method.invoke(first, second, false, "AppCompat recreation")
                else ReflectionCache.stopActivityFallbackMethod!!.invoke(first, second, false)
            }
        }
    }
}
