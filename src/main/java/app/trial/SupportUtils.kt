package app.trial

import android.content.Context
import android.os.Trace
import com.stitchbrush.crochet.MainActivity
import kotlin.coroutines.CoroutineContext

object SupportUtils {
    @JvmStatic
    fun verifyLicense(activity: MainActivity, signature: ByteArray, cdk: String, networkTime: Long): LicenseState? =
        TODO("owner: issues 3-6")

    @JvmStatic
    fun readStoredCdk(context: Context): String? = TODO("owner: issues 3-6")

    @JvmStatic
    fun hasOfficialPrefix(key: String?): Boolean = TODO("owner: issues 3-6")

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = TODO("owner: issues 3-6")

    @JvmStatic
    fun beginSection(sectionName: String) {
        Trace.beginSection(sectionName)
    }

    @JvmStatic
    fun checkFunctionArity(arity: Int, function: Any) {
        TODO("owner: issue 10")
    }

    @JvmStatic
    fun handleCoroutineException(exception: Throwable, context: CoroutineContext) {
        TODO("owner: issue 10")
    }
}
