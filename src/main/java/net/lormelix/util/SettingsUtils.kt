/*
 * Collects static helpers for the app's preference store, RemoteViews byte serialization, JSON
 * conversion and biometric unlock. The typed put/get pairs go through AppBase.getPreferences().
 * When a typed read throws, it falls back to getSettingOrDefault, which returns the raw stored
 * object so it can be coerced to the wanted type. marshallRemoteViews and unmarshallRemoteViews
 * share one layout: a fixed int marker, then the build fingerprint, then the RemoteViews parcel.
 * checkBiometricAvailable and authenticate both store the latest canAuthenticate result in
 * lastAuthStatus, and authenticate uses it to choose between a prompt, an enrollment screen and
 * the fallback callback.
 */
package net.lormelix.util

import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.provider.Settings
import android.widget.RemoteViews
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import net.lormelix.notiarch.R
import org.json.JSONArray
import org.json.JSONObject

object SettingsUtils {
    @JvmStatic
    val consentPrefixes = arrayOf("IABTCF_", "IABGPP_", "GDPR", "gvl_", "GBC", "ConfigCOP", "ConfigGBC", "ConfigADV", "portal_config", "portal_non_", "IABUS")
    @JvmStatic
    val consentKeys = arrayOf("translations_text", "googleVendorList", "Cmp", "GVL", "option_hash", "non_IAB_vendor_hash")
    @JvmField
    var cachedText: CharSequence? = null
    @JvmField
    var lastAuthStatus: Int = -9999

    @JvmStatic
    fun marshallRemoteViews(views: RemoteViews?): ByteArray? {
        if (views == null) return null
        val p = Parcel.obtain()
        try {
            // The marker and fingerprint come first so unmarshallRemoteViews can reject bytes from
            // another layout or another system build before it parses any views.
            p.writeInt(0xDEADC0DE.toInt())
            p.writeString(Build.FINGERPRINT)
            views.writeToParcel(p, 0)
            return p.marshall()
        } catch (t: Throwable) {
            Log.e("HParcelable", "marshallSafe", t)
        } finally {
            p.recycle()
        }
        return null
    }

    @JvmStatic
    fun unmarshallRemoteViews(bytes: ByteArray): Any? {
        if (bytes.size < 16) return null
        val p = Parcel.obtain()
        p.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the read position at the end of the data, so it must be rewound before
        // the marker is read.
        p.setDataPosition(0)
        return try {
            if (p.readInt() == 0xDEADC0DE.toInt()) {
                val fp = p.readString()
                if (Build.FINGERPRINT == fp) {
                    // Parses from the current position, directly after the fingerprint string.
                    RemoteViews.CREATOR.createFromParcel(p)
                } else null
            } else null
        } catch (t: Throwable) {
            Log.e("HParcelable", "unmarshallSafe", t)
            null
        } finally {
            p.recycle()
        }
    }

    @JvmStatic
    fun putString2(key: String, value: String?) {
        // A value over 100 characters is logged as its first 100 characters plus its length, so a
        // 250-character value logs as those 100 characters followed by "... (len: 250)".
        Log.v("HSettings", "putString, $key: ${
            if (value != null) {
                if (value.length > 100) {
                    StringBuilder(value.substring(0, 100))
                        .append("... (len: ")
                        .append(value.length)
                        .append(")")
                        .toString()
                } else value
            } else "null"
        }")
        // A null value removes the key instead of storing null, so a later getString2 returns
        // ifNone.
        if (value == null) {
            remove2(key)
            return
        }
        AppBase.getPreferences().edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getString2(key: String, ifNone: String?): String? {
        return try {
            AppBase.getPreferences().getString(key, ifNone)
        } catch (t: Throwable) {
            Log.e("HSettings", "getString: $key", t)
            // If the typed read throws, the raw stored object (or ifNone when the key is missing)
            // is passed with ifNone to SystemUtilsBase.asNonBlankString.
            SystemUtilsBase.asNonBlankString(getSettingOrDefault(ifNone, key), ifNone)
        }
    }

    @JvmStatic
    fun remove2(key: String) {
        Log.v("HSettings", "remove: $key")
        AppBase.getPreferences().edit().remove(key).apply()
    }

    @JvmStatic
    fun putBoolean2(key: String, value: Boolean) {
        Log.v("HSettings", "putBoolean, $key: $value")
        AppBase.getPreferences().edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun getBoolean2(key: String, ifNone: Boolean): Boolean {
        return try {
            AppBase.getPreferences().getBoolean(key, ifNone)
        } catch (t: Throwable) {
            Log.e("HSettings", "getBoolean: $key", t)
            // Coerces the raw value. A Boolean is returned as is, a Number counts as true only
            // when it equals 1.0, and text only when it trims to "true" in any case or to "1".
            // Anything else gives false, not ifNone. For example, 1L gives true, 2 gives false and
            // " TRUE " gives true.
            when (val value = getSettingOrDefault(ifNone, key)) {
                is Boolean -> value
                is Number -> value.toDouble() == 1.0
                is CharSequence -> value.toString().trim { it <= ' ' }
                    .let { it.equals("true", ignoreCase = true) || it == "1" }
                else -> false
            }
        }
    }

    @JvmStatic
    fun putInt2(value: Int, key: String) {
        Log.v("HSettings", "putInt, $key: $value")
        AppBase.getPreferences().edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun getInt2(key: String): Int {
        return try {
            AppBase.getPreferences().getInt(key, 0)
        } catch (t: Throwable) {
            Log.e("HSettings", "getInt: $key", t)
            SystemUtilsBase.asInt(0, getSettingOrDefault(0, key))
        }
    }

    @JvmStatic
    fun putLong2(value: Long, key: String) {
        Log.v("HSettings", "putLong, $key: $value")
        AppBase.getPreferences().edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun getLong2(key: String): Long {
        return try {
            AppBase.getPreferences().getLong(key, 0L)
        } catch (t: Throwable) {
            Log.e("HSettings", "getLong: $key", t)
            SystemUtilsBase.asLong(getSettingOrDefault(0L, key), 0L)
        }
    }

    @JvmStatic
    fun getSettingOrDefault(ifNone: Any?, key: String): Any? {
        Log.v("HSettings", "get: $key, ifNone: ${ifNone.toString()}")
        val prefs = AppBase.getPreferences()
        return if (prefs.contains(key)) {
            prefs.all[key]
        } else ifNone
    }

    // -------- internal helpers --------

    @JvmStatic
    @Synchronized
    fun getFilteredSettings(): Map<String, *> {
        // Synchronized on the SettingsUtils object, so concurrent calls run one at a time; an
        // empty or null store yields a new empty map.
        val map = AppBase.getPreferences().all
        if (map.isNullOrEmpty()) return HashMap<String, Any?>(0)

        val excludeKeys = consentKeys.toMutableList()

        // Keeps an entry only if its key starts with no consent prefix, equals no consent key
        // ignoring case, and its value is not the string TRUE in any case. For example, "gvl" is
        // dropped by the key match, "flag" holding "True" is dropped, and "flag" holding Boolean
        // true is kept.
        return map.entries
            .asSequence()
            .filter { entry ->
                // exclude consent prefixes
                !consentPrefixes.any { entry.key.startsWith(it) }
            }
            .filter { entry ->
                // exclude consent keys
                excludeKeys.none { entry.key.equals(it, ignoreCase = true) }
            }
            .filter { entry ->
                // exclude values TRUE (case-insensitive)
                if (entry.value is String) {
                    !(entry.value as String).equals("TRUE", ignoreCase = true)
                } else true
            }
            .associateByTo(HashMap<String, Any?>(), { it.key }, { it.value })
    }

    // -------- JSON helpers --------

    @JvmStatic
    fun JSONObject.toMap(): HashMap<String, Any?> {
        // Converts every value with parseJsonValue, so nested objects and arrays become HashMap
        // and ArrayList recursively and JSON null becomes null.
        val map = HashMap<String, Any?>()
        val keys = this.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = parseJsonValue(this.get(key))
        }
        return map
    }

    @JvmStatic
    fun JSONArray.toList(): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        for (i in 0 until this.length()) {
            list.add(parseJsonValue(this.get(i)))
        }
        return list
    }

    @JvmStatic
    fun parseJsonValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> {
            // An empty array maps to a new empty list without iterating.
            if (value.length() == 0) ArrayList<Any?>() else value.toList()
        }
        else -> value
    }

    @JvmStatic
    fun isBiometricEnabled(): Boolean = getBoolean2("biometric_enabled", false)

    @JvmStatic
    fun checkBiometricAvailable(): Boolean {
        // Asks for strong biometrics or device credential, the same set authenticate uses, so the
        // two agree on availability.
        val biometricManager = BiometricManager.from(AppBase.instance)
        lastAuthStatus = biometricManager.canAuthenticate(
            BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        )
        return lastAuthStatus == BiometricManager.BIOMETRIC_SUCCESS
    }

    // -------- misc helpers --------

    @JvmStatic
    fun authenticate(
        activity: FragmentActivity?,
        onFallback: Runnable?,
        onSuccess: Runnable?,
        onCancel: Runnable?,
        onLockout: Runnable?
    ) {
        // Returns without running any callback when the activity is null or finishing.
        if (activity == null || activity.isFinishing) return
        Log.v("HBiometric", "start")

        val biometricManager = BiometricManager.from(activity)
        lastAuthStatus = biometricManager.canAuthenticate(
            BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        )

        when (lastAuthStatus) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.v("HBiometric", "showBiometricPrompt")

                // The main executor delivers the prompt's results on the main thread.
                val executor = ContextCompat.getMainExecutor(activity)
                val callback = BiometricCallback(activity, onCancel, onLockout, onSuccess)
                val biometricPrompt = BiometricPrompt(activity, executor, callback)

                // Allowing DEVICE_CREDENTIAL lets the user unlock with a PIN, pattern or password;
                // no negative button text is set, which BiometricPrompt requires when device
                // credential is allowed.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.authorization_required))
                    .setSubtitle(activity.getString(R.string.unlock))
                    .setAllowedAuthenticators(
                        BIOMETRIC_STRONG or DEVICE_CREDENTIAL
                    )
                    .build()

                biometricPrompt.authenticate(promptInfo)
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                // With nothing enrolled, the user is told to set up security and is sent to a
                // settings screen; none of the callbacks run in this branch.
                Toast.makeText(
                    AppBase.instance,  R.string.first_configure_security_in_device, Toast.LENGTH_LONG).show()

                val intent: Intent
                val sdkVersion = Build.VERSION.SDK_INT
                // API 30 and later opens biometric enrollment for the same authenticator set, API
                // 28 and 29 open fingerprint enrollment, and older versions open security
                // settings.
                if (sdkVersion >= Build.VERSION_CODES.R) {
                    intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
                    putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    }
                } else if (sdkVersion >= Build.VERSION_CODES.P) {
                    intent = Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                } else {
                    intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                Log.v("HBiometric", "navigateToSecuritySettings: $intent")
                Log.dumpBundle("HBiometric", intent.extras)
                // Resolve best available activity for the intent
                try {
                    // If no activity handles the chosen intent, the general Settings screen opens
                    // instead; a start failure is only logged.
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(intent)
                    } else {
                        // Fall back to generic Settings home
                        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                    }
                } catch (ex: Exception) {
                    Log.e("HBiometric", "navigateToSecuritySettings", ex)
                }
            }
            // These statuses and the value 20 run onFallback; any status not listed in this when
            // runs nothing.
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
            20 -> onFallback?.run()
        }
    }

    @JvmStatic
    fun toJsonCompatible(value: Any?): Any? {
        if (value == null) return JSONObject.NULL

        if (value is Map<*, *>) {
            val obj = JSONObject()
            for ((key, v) in value) {
                // Keys are converted with toString; a null key throws NullPointerException.
                obj.put(key!!.toString(), toJsonCompatible(v))
            }
            return obj
        }

        if (value is Iterable<*>) {
            val arr = JSONArray()
            for (v in value) {
                arr.put(toJsonCompatible(v))
            }
            return arr
        }

        if (value is Number) {
            // Handle NaN and Infinity
            return when {
                // NaN and infinite numbers become JSONObject.NULL because org.json rejects them,
                // so 1.0/0 gives NULL while 3 stays 3.
                value.toDouble().isNaN() -> JSONObject.NULL
                value.toDouble().isInfinite() -> JSONObject.NULL
                else -> value
            }
        }

        // Only the exact string "NaN" is replaced; "nan" or "Infinity" pass through unchanged.
        if (value is String) {
            // Convert text "NaN" to JSONObject.NULL
            return if ("NaN" == value) JSONObject.NULL else value
        }

        // Booleans and any other type are returned unchanged.
        return value
    }

}
