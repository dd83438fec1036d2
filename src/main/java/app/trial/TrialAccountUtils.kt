/*
 * Manages a device-bound trial account, plus unrelated static helpers for coroutine exception
 * handling, sorted-hash lookup, tooltips and saved state. The login path runs loginWithFallback →
 * requestDeviceLogin → postToLoginServer. It signs server challenges with an Android Keystore RSA
 * key from getDeviceKeyEntry, then passes the returned token to storeTrialToken. verifyTrialToken
 * checks every token against the embedded public key and this device's hash before it is stored,
 * read or reused. storeTrialToken and loadTrialAccount share the usage clock kept in the trial
 * preferences file (keys "estimate", "floor", "elapsed", "wall" and "boot"). storeTrialToken must
 * run before a token can be read back.
 */
package app.trial

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.lifecycle.`LegacySavedStateHandleController$tryToAddRecreator$1`
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SavedStateHandleController
import com.stitchbrush.crochet.MainActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Method
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.Signature
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.ConcurrentModificationException
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All shared behaviour sits in the companion as static helpers; subclasses supply only the
 * activity hooks at the bottom.
 */
abstract class TrialAccountUtils {
    companion object {
        @JvmField
        var cachedMethod: Method? = null
        @JvmField
        var methodLookedUp: Boolean = false
        @JvmField
        val EMPTY_MARKER: EmptyMarker = EmptyMarker()
        @JvmField
        val COMPLETING_ALREADY = CompletionState("COMPLETING_ALREADY", 1)
        @JvmField
        val COMPLETING_WAITING_CHILDREN = CompletionState(
            "COMPLETING_WAITING_CHILDREN", 1
        )
        @JvmField
        val COMPLETING_RETRY = CompletionState("COMPLETING_RETRY", 1)
        @JvmField
        val TOO_LATE_TO_CANCEL = CompletionState("TOO_LATE_TO_CANCEL", 1)
        @JvmField
        val SEALED = CompletionState("SEALED", 1)
        @JvmField
        val FLAG_CLEARED_STATE = CancelFlagState(false)
        @JvmField
        val FLAG_SET_STATE = CancelFlagState(true)
        /**
         * A plain Any instance, so nothing but this same reference compares equal to it.
         */
        @JvmField
        val SENTINEL = Any()
        /**
         * Both timeouts are in milliseconds: 10 s to connect, 15 s per read in postToLoginServer.
         */
        private const val CONNECT_TIMEOUT = 10_000
        private const val READ_TIMEOUT = 15_000
        /**
         * Upper bound in bytes on any login server body; postToLoginServer throws instead of
         * buffering more.
         */
        private const val DEVICE_LOGIN_MAX_RESPONSE = 8192
        /**
         * Each signed payload starts with one of these version lines, so a signature made for one
         * kind of request never matches another kind's text.
         */
        private const val USAGE_PROOF_VERSION = "stitchbrush-usage-v1"
        private const val DEVICE_LOGIN_VERSION = "stitchbrush-device-login-v1"
        /**
         * Names the keystore entry; changing it makes getDeviceKeyEntry look up a different key,
         * so existing version 2 and canvas tokens stop matching in verifyTrialToken.
         */
        private const val DEVICE_KEY_ALIAS = "stitchbrush-device-login-v1"
        private const val ACCOUNT_LINK_VERSION = "stitchbrush-account-link-v1"
        private const val DEVICE_LOGIN_API_VERSION = "v2"
        private const val CANVAS_TOKEN_VERSION = 3
        /**
         * 604,800,000 ms is exactly 7 days; verifyTrialToken rejects any token whose expiresAt
         * minus startedAt differs from it by even 1 ms.
         */
        private const val TRIAL_DURATION_MS = 604_800_000L
        /**
         * Default base address, used only when the "trial.service.url" system property is unset.
         */
        private const val DEVICE_LOGIN_URL = "https://trial-service.example"
        /**
         * Base64 of an X.509-encoded RSA public key, decoded on every verifyTrialToken call to
         * check token signatures.
         */
        private const val TRIAL_TOKEN_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuRJd4hDanJiQWtzJO24ZezjexKtCS5Bm1iYLlwgHfN18ZoAas950Y2cv6A1uMlthlREWuUTF2daaL5H4v6XOPqUA589GAgw+sGe2qep625Cj+PZFB0LLi3NBuIthNR+YyQD/uYoYVIBhVPEkFlPS61CbiKfkmNy37N3LrApObUg1mWCI7tcImX1flpnJ3AzPScd8fRqIoQ0ORrKpJ4K+QrVm1xDff3wBlZerIplbqW7ngqGJsoBwVCvcE4V47yyo5hlpYqPMGEq2trA3+gTharns8+G+xc1sx7SfKvutYQr7dmin6Ceru2ZOniWa/12rMBB1bn5HD/k/D5Vnxsa4WwIDAQAB"

        /**
         * Runs the handler and folds any exception it throws into the running failure. A first
         * failure is returned as a new HandlerFailure. Later exceptions are attached as suppressed
         * to the existing one, so a chain of handlers reports a single failure.
         */
        @JvmStatic
        fun handleUndeliveredElement(
            handler: UndeliveredElementHandler,
            element: Any?,
            previousFailure: HandlerFailure?
        ): HandlerFailure? {
            try {
                handler.handle(element)
            } catch (exception: Throwable) {
                // A new wrapper is also built when the earlier failure's cause is this very
                // exception, since suppressing an exception into its own wrapper would be
                // circular.
                if (previousFailure == null || previousFailure.cause === exception) {
                    return HandlerFailure(
                        "Exception in undelivered element handler for $element",
                        exception
                    )
                } else {
                    CoroutineRunner.addSuppressed(previousFailure, exception)
                }
            }
            return previousFailure
        }

        /**
         * Finds the index of [key] stored under [hash], or the bitwise complement of the
         * position where it would be inserted.
         */
        @JvmStatic
        fun indexOfElement(buckets: HashBucketArray, key: Any?, hash: Int): Int {
            // Hashes are kept sorted, so a binary search lands somewhere in the run of equal
            // hashes. The code then scans forward and then backward through that run to find an
            // equal key.
            val count = buckets.size
            if (count == 0) return -1

            val primaryIdx: Int = try {
                CoroutineRunner.binarySearch(buckets.size, hash, buckets.hashes)
            } catch (_: IndexOutOfBoundsException) {
                // A search index past the array bounds means the arrays were changed while being
                // read, so that is reported as concurrent modification.
                throw ConcurrentModificationException()
            }
            if (primaryIdx < 0) return primaryIdx

            if (key == buckets.array[primaryIdx]) return primaryIdx

            // Example: hashes [3,5,5,5,9] with the search landing on index 1. The forward scan
            // checks 2 and 3 and stops at 4 because 9 differs. When no key matches there, end
            // stays 4.
            var end = primaryIdx + 1
            while (end < count && buckets.hashes[end] == hash) {
                if (key == buckets.array[end]) return end
                end++
            }

            // Entries before the landing index can share the hash too, so they are checked until
            // the run ends.
            for (j in primaryIdx - 1 downTo 0) {
                if (buckets.hashes[j] != hash) break
                if (key == buckets.array[j]) return j
            }

            // With the example above this returns ~4 = -5, the slot just after the run of equal
            // hashes where a new entry should go.
            return end.inv()
        }

        @JvmStatic
        fun setTooltipText(view: View, text: CharSequence?) {
            // From API 26 the platform tooltip is used; older versions fall back to
            // TooltipController, which works through long-click and hover listeners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Helper.setTooltipText(view, text)
            } else {
                // A pending tooltip for this same view is dropped first, so text that was replaced
                // never appears.
                val pending = TooltipController.pendingHandler
                if (pending != null && pending.anchor === view) {
                    TooltipController.setPendingHandler(null)
                }
                // Empty or null text removes the tooltip: a showing one is hidden and the view's
                // long-click and hover listeners are cleared.
                if (TextUtils.isEmpty(text)) {
                    val active = TooltipController.activeHandler
                    if (active != null && active.anchor === view) {
                        active.hide()
                    }
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false
                    view.setOnHoverListener(null)
                } else {
                    // Only the constructor is called here; the view is passed to it together with
                    // the text.
                    TooltipController(view, text)
                }
            }
        }

        /**
         * Looks up the platform emoji set by reflection. It returns an empty set when the class or
         * method is missing, the call fails, the result is null, or any element is not an
         * IntArray.
         */
        @JvmStatic
        fun loadEmojiConsistencySet(): Set<*> = try {
            (Class.forName("android.text.EmojiConsistency")
                .getMethod("getEmojiConsistencySet").invoke(null) as Set<*>?)
                ?.takeIf { it.all { item -> item is IntArray } }
                ?: emptySet<Any>()
        } catch (_: Throwable) {
            emptySet<Any>()
        }

        /**
         * A version 2 account token stored under "token" takes precedence; a version 3 canvas-only
         * token under "canvas_token" is used only when the first is absent or invalid.
         */
        @JvmStatic
        fun getTrialToken(context: Context): ChatMessage? =
            loadTrialAccount(context, "token", 2) ?: loadTrialAccount(context, "canvas_token", 3)

        @JvmStatic
        fun loadTrialAccount(context: Context, key: String, version: Int): ChatMessage? {
            // Returns null when the key is empty, the token fails verification, or its version
            // differs from the one asked for. Otherwise it advances the usage estimate and builds
            // the account from it.
            val preferences = context.getSharedPreferences("stitchbrush_trial_account", 0)
            val token = preferences.getString(key, "").orEmpty()
            if (token.isEmpty()) return null
            return try {
                val claims = verifyTrialToken(context, token)
                if (claims.getInt("v") != version) return null
                val elapsed = SystemClock.elapsedRealtime()
                val wallTime = System.currentTimeMillis()
                // Boot count identifies the current boot; -1 when the setting is missing, which
                // then compares equal on every call.
                val bootId = Settings.Global.getInt(
                    context.contentResolver,
                    "boot_count",
                    -1
                )
                // Missing keys default to the current values, so the first read after storing adds
                // 0 ms of session time.
                val previousElapsed = preferences.getLong("elapsed", elapsed)
                // Within the same boot the monotonic clock is trusted; across reboots the wall clock is used,
                // and the estimate never moves backwards.
                val fallbackSessionMs =
                    if (preferences.getInt("boot", bootId) == bootId && elapsed >= previousElapsed)
                        elapsed - previousElapsed
                    else max(
                        0L,
                        wallTime -
                            preferences.getLong("wall", wallTime)
                    )
                // Worked case: floor 1,000 and stored estimate 1,000, same boot, elapsed moved
                // from 50,000 to 55,000. The session adds 5,000, giving max(1,000, 6,000) = 6,000.
                // The result can never drop below the stored floor.
                val estimate = max(
                    preferences.getLong("floor", claims.getLong("checkedAt")),
                    preferences.getLong(
                        "estimate",
                        preferences.getLong("floor", claims.getLong("checkedAt"))
                    ) + fallbackSessionMs
                )
                // The new estimate is also written as the floor, and the clock readings become the
                // baseline for the next call's session delta.
                preferences.edit()
                    .putLong("estimate", estimate)
                    .putLong("floor", estimate)
                    .putLong("elapsed", elapsed)
                    .putLong("wall", wallTime)
                    .putInt("boot", bootId)
                    .apply()
                parseTrialAccount(context, claims, estimate)
            } catch (_: Exception) {
                null
            }
        }

        @JvmStatic
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            SignatureException::class, UnrecoverableEntryException::class, CertificateException::class,
            JSONException::class
        )
        /**
         * Proves possession of the device key in two round trips. The first request sends the
         * device hash and public key and gets a nonce back. The second sends a signature over the
         * version, device, nonce and key. repair adds a canvas purpose and the Android ID, and
         * offers the stored token for upgrade.
         */
        fun requestDeviceLogin(context: Context, repair: Boolean): JSONObject {
            val device = deviceHash(context)
            // Passing true creates the key pair if it is missing; null here means the keystore
            // returned no usable entry.
            val deviceKey = getDeviceKeyEntry(true)
                ?: throw IOException("无法访问本机登录密钥")
            // The same URL-safe, unpadded encoding is compared against the token's "key" claim in
            // verifyTrialToken, so the two must stay identical.
            val key = Base64.encodeToString(
                deviceKey.certificate.publicKey.encoded,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
            val request = JSONObject().put("device", device).put("publicKey", key)
            if (repair) {
                request.put("purpose", "device-canvas").put(
                    "androidId",
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                )
            }
            val challenge = postToLoginServer("challenge", request)
            // A response without a nonce, such as an error object, is returned as is, so callers
            // see the server's error field.
            if (!challenge.has("nonce")) return challenge
            val nonce = challenge.getString("nonce")
            // The nonce must be exactly 36 characters of lowercase hex and hyphens before it is
            // signed.
            if (!nonce.matches(Regex("[a-f0-9-]{36}")))
                throw IOException("登录挑战无效")
            val signature = Signature.getInstance("SHA256withRSA").apply {
                initSign(deviceKey.privateKey)
                update(
                    "$DEVICE_LOGIN_VERSION\n$device\n$nonce\n$key".toByteArray(StandardCharsets.UTF_8)
                )
            }
            request.put("nonce", nonce).put(
                "signature",
                Base64.encodeToString(
                    signature.sign(),
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
            )
            // Only the account "token" key is read here; a canvas token is never sent back.
            val previous = context.getSharedPreferences("stitchbrush_trial_account", 0)
                .getString("token", "").orEmpty()
            if (repair && previous.isNotEmpty()) request.put("upgradeToken", previous)
            // On a normal login a stored token is forwarded only if it still verifies and is
            // version 1; any verification failure is silently ignored.
            if (!repair && previous.isNotEmpty()) {
                try {
                    val claims = verifyTrialToken(context, previous)
                    if (claims.getInt("v") == 1) request.put("legacyToken", previous)
                } catch (_: Exception) {
                }
            }
            return postToLoginServer(if (repair) "login" else "login", request)
        }

        @JvmStatic
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            SignatureException::class, UnrecoverableEntryException::class, CertificateException::class,
            JSONException::class
        )
        /**
         * Retries once in repair mode when the server reports "key_mismatch" or
         * "legacy_token_required"; any other result, error or not, is returned unchanged.
         */
        fun loginWithFallback(context: Context): JSONObject {
            val result = requestDeviceLogin(context, false)
            val error = result.optString("error")
            return if (error == "key_mismatch" || error == "legacy_token_required")
                requestDeviceLogin(context, true)
            else result
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun postToLoginServer(path: String, request: JSONObject): JSONObject {
            val url = URL(
                "${
                    System.getProperty("trial.service.url", DEVICE_LOGIN_URL).replace(
                        Regex("/+$"),
                        ""
                    )
                }/$DEVICE_LOGIN_API_VERSION/$path"
            )
            val connection = url.openConnection() as HttpsURLConnection
            return try {
                connection.apply {
                    requestMethod = "POST"
                    // Redirects are not followed, so a 3xx reply is read from the error stream and
                    // normally fails to parse as JSON.
                    instanceFollowRedirects = false
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                connection.outputStream.use {
                    it.write(request.toString().toByteArray(StandardCharsets.UTF_8))
                }
                // Non-200 bodies are still parsed and returned, which is how server error objects
                // reach requestDeviceLogin and loginWithFallback.
                val reader = if (connection.responseCode == 200) connection.inputStream
                else connection.errorStream
                if (reader == null) throw IOException("账号服务暂时不可用")
                JSONObject(
                    reader.use {
                        ByteArrayOutputStream().apply {
                            val buffer = ByteArray(1024)
                            while (true) {
                                val read = it.read(buffer)
                                if (read == -1) break
                                // The limit is checked before each write, so a body of exactly
                                // 8,192 bytes is accepted and one byte more throws.
                                if (size() + read > DEVICE_LOGIN_MAX_RESPONSE) {
                                    throw IOException("账号服务响应过长")
                                }
                                write(buffer, 0, read)
                            }
                        }.toByteArray().toString(StandardCharsets.UTF_8)
                    }
                )
            } finally {
                // Runs on success and on every exception, releasing the connection after the body
                // is read.
                connection.disconnect()
            }
        }

        @JvmStatic
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            SignatureException::class, UnrecoverableEntryException::class, CertificateException::class,
            InvalidKeySpecException::class, JSONException::class
        )
        /**
         * Builds a signed request tying the current trial uid to a server-issued challenge. If no
         * token with a uid is stored, it logs in first and stores the result. A canvas-only token
         * has no "sub", so its uid is empty and cannot be linked.
         */
        fun buildAccountLinkRequest(context: Context, challenge: String): JSONObject {
            var trial = getTrialToken(context)
            if (trial == null || trial.uid.isEmpty()) {
                val login = loginWithFallback(context)
                if (!login.has("token")) throw IOException("需要原设备账号")
                trial = storeTrialToken(context, login.getString("token"))
            }
            val uid = trial.uid
            if (uid.isEmpty()) throw IOException("仅有本机画布权限，无法关联原账号")
            val time = System.currentTimeMillis()
            val trialUntil = trial.trialUntil
            // Signs version, challenge, uid, time and trialUntil on separate lines; the JSON
            // fields below carry the same values so the server can rebuild the text.
            val sign = Signature.getInstance("SHA256withRSA").apply {
                initSign(getDeviceKeyEntry(false)!!.privateKey)
                update(
                    ("$ACCOUNT_LINK_VERSION\n$challenge\n$uid\n$time\n$trialUntil")
                        .toByteArray(StandardCharsets.UTF_8)
                )
            }
            val request = JSONObject().put("uid", uid).put("time", time)
                .put("trialUntil", trialUntil)
                .put("signature", Base64.encodeToString(sign.sign(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            // A stored CDK and the Android ID are attached only when
            // SupportUtils.hasOfficialPrefix accepts the CDK.
            val cdk = SupportUtils.readStoredCdk(context)
            if (SupportUtils.hasOfficialPrefix(cdk)) {
                request.put("cdk", cdk).put(
                    "androidId",
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                )
            }
            return request
        }

        @JvmStatic
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            SignatureException::class, UnrecoverableEntryException::class, CertificateException::class,
            InvalidKeySpecException::class, JSONException::class
        )
        /**
         * Verifies, persists and parses a token returned by login. Version 1 tokens are refused.
         * Version 3 goes to "canvas_token" and every other accepted version to "token". The clock
         * baseline is reset to the current elapsed time, wall time and boot.
         */
        fun storeTrialToken(context: Context, token: String): ChatMessage {
            val claims = verifyTrialToken(context, token)
            if (claims.getInt("v") == 1) throw IOException("登录凭证版本无效")
            val preferences = context.getSharedPreferences("stitchbrush_trial_account", 0)
            // The floor never decreases: a token whose checkedAt is older than the stored floor
            // keeps the floor, and a newer checkedAt raises it.
            val estimate = max(
                claims.getLong("checkedAt"),
                preferences.getLong("floor", claims.getLong("checkedAt"))
            )
            // commit is synchronous, so a failed write is reported as an IOException instead of
            // being lost silently.
            if (
                !preferences.edit()
                    .putString(if (claims.getInt("v") == 3) "canvas_token" else "token", token)
                    .putLong("estimate", estimate)
                    .putLong("floor", estimate)
                    .putLong("elapsed", SystemClock.elapsedRealtime())
                    .putLong("wall", System.currentTimeMillis())
                    .putInt(
                        "boot",
                        Settings.Global.getInt(
                            context.contentResolver, "boot_count", -1
                        )
                    )
                    .commit()
            ) throw IOException("无法保存试用凭证")
            return parseTrialAccount(context, claims, estimate)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parseTrialAccount(
            context: Context,
            claims: JSONObject,
            usage: Long
        ): ChatMessage {
            val preferences = context.getSharedPreferences("stitchbrush_trial_account", 0)
            return ChatMessage(
                claims.optString("sub", ""),
                claims.getLong("startedAt"),
                minOf(
                    claims.getLong("expiresAt"),
                    preferences.getLong("legacy_expiry", Long.MAX_VALUE)
                ),
                claims.getLong("checkedAt"),
                usage
            )
        }

        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun deviceHash(context: Context): String {
            val androidId: String? = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // A null or blank Android ID would hash to a value shared by unrelated devices, so it
            // is rejected.
            if (androidId == null || androidId.trim { it <= ' ' }.isEmpty()) {
                throw IOException("无法读取本机设备标识")
            }
            return MessageDigest.getInstance("SHA-256")
                .digest("${context.packageName}:trial-account:$androidId".toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        /**
         * Verifies a signed trial token against the embedded public key and this device's identity.
         */
        @JvmStatic
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            SignatureException::class, UnrecoverableEntryException::class, CertificateException::class,
            InvalidKeySpecException::class, JSONException::class
        )
        fun verifyTrialToken(context: Context, token: String): JSONObject {
            // Tokens are "<payload>.<signature>", both URL-safe Base64 without padding; anything
            // over 4,096 characters or not split into exactly two parts is refused.
            if (token.length > 4_096) throw IOException("试用凭证无效")
            val parts = token.split(".")
            if (parts.size != 2) throw IOException("试用凭证无效")
            val verifier = Signature.getInstance("SHA256withRSA").apply {
                initVerify(
                    KeyFactory.getInstance("RSA")
                        .generatePublic(
                            X509EncodedKeySpec(
                                Base64.decode(
                                    TRIAL_TOKEN_PUBLIC_KEY,
                                    Base64.DEFAULT
                                )
                            )
                        )
                )
                // The signature covers the Base64 text of the payload, not its decoded bytes.
                update(parts[0].toByteArray(StandardCharsets.UTF_8))
            }
            if (
                !verifier.verify(
                    Base64.decode(
                        parts[1],
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                    )
                )
            ) throw IOException("试用凭证签名无效")
            val claims = JSONObject(
                String(
                    Base64.decode(
                        parts[0],
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                    ),
                    StandardCharsets.UTF_8
                )
            )
            val startedAt = claims.getLong("startedAt")
            val checkedAt = claims.getLong("checkedAt")
            val version = claims.getInt("v")
            // A canvas-only token is version 3 with scope "device-canvas" and no "sub"; versions 1
            // and 2 need a 36-character lowercase hex-and-hyphen "sub".
            val canvasOnly = version == CANVAS_TOKEN_VERSION &&
                claims.optString("scope") == "device-canvas" && !claims.has("sub")
            // Every token must also name this device's hash, have startedAt > 0, have checkedAt ≥
            // startedAt, and last exactly TRIAL_DURATION_MS.
            if (
                !((canvasOnly ||
                    ((version == 1 || version == 2) &&
                        claims.optString("sub").matches(Regex("[a-f0-9-]{36}")))) &&
                    deviceHash(context) == claims.getString("device") &&
                    startedAt > 0L && checkedAt >= startedAt &&
                    claims.getLong("expiresAt") - startedAt == TRIAL_DURATION_MS)
            ) throw IOException("试用凭证与当前设备不匹配")
            // Version 2 and canvas tokens are also bound to this device's keystore key; version 1
            // tokens skip this check.
            if (version == 2 || canvasOnly) {
                val deviceKey = getDeviceKeyEntry(false)
                if (
                    !(deviceKey != null &&
                        Base64.encodeToString(
                            deviceKey.certificate.publicKey.encoded,
                            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                        ) == claims.getString("key"))
                ) throw IOException("试用凭证与本机公钥不匹配")
            }
            return claims
        }

        @JvmStatic
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            SignatureException::class, UnrecoverableEntryException::class, CertificateException::class,
            JSONException::class
        )
        /**
         * Sends daily usage with a proof signed by the device key. The signed text is the version
         * line, limitedId, then one "day:flags" line per entry in array order, e.g. "\n19000:3".
         * The server must answer with "ok": true or the call throws.
         */
        fun reportUsage(context: Context, limitedId: String, days: JSONArray) {
            val token = context.getSharedPreferences("stitchbrush_trial_account", 0)
                .getString("token", "")
            val deviceKey = getDeviceKeyEntry(false)
            if (deviceKey == null || token.isNullOrEmpty()) {
                throw IOException("Missing device binding")
            }
            // The proof is built from the same array that is sent, so reordering or editing days
            // after this point would break verification.
            val proof = StringBuilder().append(USAGE_PROOF_VERSION).append('\n')
                .append(limitedId)
            for (index in 0 until days.length()) {
                val entry = days.getJSONObject(index)
                proof.append('\n').append(entry.getLong("day"))
                    .append(':').append(entry.getInt("flags"))
            }
            val sign = Signature.getInstance("SHA256withRSA").apply {
                initSign(deviceKey.privateKey)
                update(proof.toString().toByteArray(StandardCharsets.UTF_8))
            }
            val response = postToLoginServer(
                "usage",
                JSONObject()
                    .put("token", token)
                    .put("days", days)
                    .put(
                        "proof",
                        Base64.encodeToString(
                            sign.sign(),
                            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                        )
                    )
            )
            if (!response.optBoolean("ok")) throw IOException("Usage report was not accepted")
        }

        @JvmStatic
        fun hasLocalAccount(activity: MainActivity): Boolean {
            val preferences = activity.getSharedPreferences("stitchbrush_trial_account", 0)
            return preferences.contains("token") ||
                preferences.contains("canvas_token") ||
                try {
                    val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    info.lastUpdateTime > info.firstInstallTime
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
        }

        @JvmStatic
        @Synchronized
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
            NoSuchAlgorithmException::class, NoSuchProviderException::class,
            UnrecoverableEntryException::class, CertificateException::class
        )
        /**
         * Synchronized so two callers cannot both see the alias missing and generate two keys. The
         * key is 2048-bit RSA for signing only, with SHA-256 and PKCS#1 padding, matching the
         * SHA256withRSA signatures used above. With create false and no key stored, the result is
         * null.
         */
        fun getDeviceKeyEntry(create: Boolean): KeyStore.PrivateKeyEntry? {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (create && !keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                    .apply {
                        initialize(
                            KeyGenParameterSpec.Builder(
                                DEVICE_KEY_ALIAS,
                                KeyProperties.PURPOSE_SIGN
                            )
                                .setKeySize(2048)
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                                .build()
                        )
                    }.generateKeyPair()
            }
            return keyStore.getEntry(DEVICE_KEY_ALIAS, null) as KeyStore.PrivateKeyEntry?
        }

        @JvmStatic
        fun callWithFrame(
            coroutineContext: CoroutineContext,
            receiver: Any?,
            threadState: Any?,
            block: SuspendingFunction,
            completion: ContinuationCallback
        ): Any? {
            val oldState = CoroutineRunner.updateThreadContext(coroutineContext, threadState)
            return try {
                val continuation = FrameContinuation(completion, coroutineContext)
                // Blocks that are not SuspendLambdaMarker go through ContinuationInvoker; marker
                // blocks are checked to take two arguments and then called directly.
                if (block !is SuspendLambdaMarker)
                    return ContinuationInvoker.invokeWithContinuation(block, receiver, continuation)
                SupportUtils.checkFunctionArity(2, block)
                block.invoke(receiver, continuation)
            } finally {
                CoroutineRunner.restoreThreadContext(coroutineContext, oldState)
            }
        }

        @JvmStatic
        fun deliverUndelivered(
            handler: UndeliveredElementHandler,
            element: Any?,
            coroutineContext: CoroutineContext
        ) {
            handleUndeliveredElement(handler, element, null)?.let {
                SupportUtils.handleCoroutineException(it, coroutineContext)
            }
        }

        @JvmStatic
        fun attachHandleIfNeeded(
            viewModel: ViewModelHolder,
            registry: SavedStateRegistry,
            lifecycle: LifecycleHost
        ) {
            val tags = viewModel.tags
            // The tag map is read under its own lock; a view model without tags has no controller.
            val tag = if (tags == null) null else synchronized(tags) {
                viewModel.tags.get("androidx.lifecycle.savedstate.vm.tag")
            }
            val controller = tag as SavedStateHandleController?
            if (controller == null || controller.isAttached) return
            controller.attachToLifecycle(lifecycle, registry)
            val state = (lifecycle as LifecycleRegistry).currentState
            if (state == LifecycleStage.INITIALIZED ||
                state.compareTo(LifecycleStage.STARTED) >= 0
            ) registry.runOnNextRecreation()
            else lifecycle.addObserver(
                `LegacySavedStateHandleController$tryToAddRecreator$1`(lifecycle, registry)
            )
        }

        @JvmStatic
        fun bundleToState(
            restoredState: Bundle?,
            defaultState: Bundle?
        ): SavedStateHandle {
            // With no restored state, the default state is copied, or an empty state is used
            // when those are absent too.
            if (restoredState == null) {
                return if (defaultState == null) SavedStateHandle()
                else {
                    val map = HashMap<String, Any?>()
                    for (key in defaultState.keySet()) {
                        map[key] = defaultState.get(key)
                    }
                    SavedStateHandle(map)
                }
            }
            val keys = restoredState.getParcelableArrayList<Parcelable>("keys") as ArrayList<*>?
            val values = restoredState.getParcelableArrayList<Parcelable>("values") as ArrayList<*>?
            check(
                keys != null && values != null && keys.size == values.size
            ) { "Invalid bundle passed as restored state" }
            // LinkedHashMap keeps the saved key order; every key is cast to String.
            val map = LinkedHashMap<String, Any?>()
            for (index in 0 until keys.size) {
                map[keys[index] as String] = values[index]
            }
            return SavedStateHandle(map)
        }

        @JvmStatic
        fun handleUncaughtException(throwable: Throwable, context: CoroutineContext) {
            ExceptionHandlers.handlers.forEach { handler ->
                runCatching {
                    handler.handleException(throwable, context)
                }.onFailure { handlerException ->
                    val failure = if (throwable === handlerException) throwable else
                        RuntimeException(
                            "Exception while trying to handle coroutine exception",
                            handlerException
                        ).apply {
                            CoroutineRunner.addSuppressed(
                                this, throwable
                            )
                        }
                    Thread.currentThread().apply { uncaughtExceptionHandler.uncaughtException(this, failure) }
                }
            }
            // Attaching the context wrapper is best effort; a failure here does not stop delivery
            // below.
            runCatching {
                CoroutineRunner.addSuppressed(throwable, ThreadContextWrapper(context))
            }
            Thread.currentThread().apply { uncaughtExceptionHandler.uncaughtException(this, throwable) }
        }

        @JvmStatic
        suspend fun invokeWithHandler(collector: ValueCollector, action: SuspendBlock, cause: Throwable?) {
            try {
                action.invoke(collector, cause)
            } catch (throwable: Throwable) {
                if (cause != null && cause !== throwable) CoroutineRunner.addSuppressed(throwable, cause)
                throw throwable
            }
        }
    }

    /**
     * Empty by default; subclasses may override it.
     */
    open fun setActive(active: Boolean) {}
    /**
     * Every concrete subclass must implement this hook.
     */
    abstract fun onActiveChanged(active: Boolean)
}
