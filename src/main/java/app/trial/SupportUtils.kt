/*
 * Licence and environment helpers. verifyLicense posts the key, the app signature, the device hash
 * and the network time to the login server. Any exception comes back as a disabled LicenseState
 * carrying its message instead of being thrown. Other helpers read the stored key, check its
 * prefix and network state, and pass coroutine failures to the context's handler or else to
 * TrialAccountUtils.
 */
package app.trial

import android.content.Context
import android.net.ConnectivityManager
import android.os.Trace
import android.util.Base64
import com.stitchbrush.crochet.MainActivity
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

object SupportUtils {
    /** Stored licence key ("cdk"), written once a key is activated. */
    const val LICENSE_PREFS = "trial_license"

    /** Official keys start with the product prefix; the shipped prefix is not in the source. */
    const val OFFICIAL_PREFIX = "SB-"

    @JvmStatic
    fun verifyLicense(activity: MainActivity, signature: ByteArray, cdk: String, networkTime: Long): LicenseState? =
        try {
            // NO_WRAP keeps the Base64 signature on one line, so it fits in a single JSON string.
            val answer = TrialAccountUtils.postToLoginServer(
                "license",
                JSONObject().put("key", cdk)
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                    .put("device", TrialAccountUtils.deviceHash(activity))
                    .put("time", networkTime)
            )
            // optString and optLong default a missing token or time to "" and 0L. A failed answer
            // without an error field gets the fixed fallback text.
            if (answer.optBoolean("ok")) LicenseState(
                true, "", answer.optString("token"), answer.optLong("graceUntil"), answer.optLong("checkInterval")
            ) else LicenseState(false, answer.optString("error", "授权校验未通过"))
        } catch (e: Exception) {
            // e.toString() is used when the exception has no message, so reason is never null.
            LicenseState(false, e.message ?: e.toString())
        }

    @JvmStatic
    fun readStoredCdk(context: Context): String? =
        context.getSharedPreferences(LICENSE_PREFS, 0).getString("cdk", null)

    @JvmStatic
    fun hasOfficialPrefix(key: String?): Boolean =
        key != null && key.length > OFFICIAL_PREFIX.length && key.startsWith(OFFICIAL_PREFIX)

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    @JvmStatic
    fun beginSection(sectionName: String) {
        Trace.beginSection(sectionName)
    }

    @JvmStatic
    fun checkFunctionArity(arity: Int, function: Any) {
        kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity)
    }

    @JvmStatic
    fun handleCoroutineException(exception: Throwable, context: CoroutineContext) {
        val handler = context[kotlinx.coroutines.CoroutineExceptionHandler]
        // A handler installed in the context takes precedence; only when there is none does
        // TrialAccountUtils get the exception.
        if (handler != null) handler.handleException(context, exception)
        else TrialAccountUtils.handleUncaughtException(exception, context)
    }
}
