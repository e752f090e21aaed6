/*
 * Collects static Android helpers in one object that extends SystemUtilsBase. Setting helpers read
 * and write through the editor and getters of AppBase.getPreferences() and log each write. When a
 * typed read throws, they fall back to the raw value from getSettingOrDefault and convert it.
 * Device queries such as memory, screen size, icon sizes, emulator state and the locale list keep
 * their first result in mutable static fields, with -1 or null meaning "not yet computed", and
 * reuse it on later calls. RemoteViews bytes start with a marker and the build fingerprint, so
 * unmarshalRemoteViews only restores views written on the same system build. The window, inset and
 * biometric helpers act on a passed Activity and return early when it is finishing.
 */
package net.lormelix.util

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Build
import android.os.Parcel
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RemoteViews
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity

import org.xmlpull.v1.XmlPullParser

import java.net.InetAddress
import java.net.NetworkInterface
import java.text.BreakIterator
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executor
import java.util.stream.Collectors

import net.lormelix.notiarch.R

/**
 * System and platform helpers: settings access, screen metrics, memory, locale and network info,
 * biometric prompt, system bars and insets, string helpers, RemoteViews marshalling
 * and simple device heuristics (e.g. emulator).
 */
object SystemUtils : SystemUtilsBase() {
    @JvmStatic
    var sCachedText: CharSequence? = null

    /** last biometric status result */
    @JvmStatic
    var sBiometricStatus: Int = -9999

    /** total device memory in bytes (cached value) */
    @JvmStatic
    var SdkImplementation: Long = -1

    /** max app memory in KB (cached value) */
    @JvmStatic
    var sMaxMemoryKb: Int = -1

    /** cached value for method call */
    @JvmStatic
    var sStatusBarIconSize: Int = -1

    /** cached value for method call */
    @JvmStatic
    var sNotificationIconLargeWidth: Int = -1

    @JvmStatic
    var sCachedIntPrimary: Int = -1

    /** cache emulator state flag */
    @JvmStatic
    var sIsEmulator: Int = -1

    @JvmStatic
    var sCachedIntSecondary: Int = -1

    @JvmStatic
    var sCachedIntTertiary: Int = -1

    /** cache screen width and height */
    @JvmStatic
    var sScreenWidth: Int = -1
    /**
     * Filled together with sScreenWidth in getScreenDimension; only sScreenWidth is tested as the
     * "not computed" marker, so both are set in the same step.
     */
    @JvmStatic
    var sScreenHeight: Int = -1

    /** cache device supported locales */
    @JvmStatic
    var sLocaleCache: HashMap<Int, MutableList<Locale?>>? = null

    /** setting keys used by the settings filter */
    @JvmStatic
    val consentKeys: Array<String> = arrayOf(
        "translations_text",
        "googleVendorList",
        "Cmp",
        "GVL",
        "option_hash",
        "non_IAB_vendor_hash"
    )

    /** setting key prefixes */
    @JvmStatic
    val consentPrefixes: Array<String> = arrayOf(
        "IABTCF_",
        "IABGPP_",
        "GDPR",
        "gvl_",
        "GBC",
        "ConfigCOP",
        "ConfigGBC",
        "ConfigADV",
        "portal_config",
        "portal_non_",
        "IABUS"
    )

    /**
     * Serialises views into bytes that unmarshalRemoteViews reads back: an int marker, then
     * Build.FINGERPRINT, then the parcel data of the RemoteViews itself. Returns null for null
     * input or when any step throws, so callers must handle null.
     */
    @JvmStatic
    fun marshalRemoteViews(views: RemoteViews?): ByteArray? {
        if (views == null) {
            return null
        }
        val parcel: Parcel = Parcel.obtain()
        try {
            // The marker and fingerprint form a header that unmarshalRemoteViews checks in the
            // same order before it reads the views; changing the order or count of these writes
            // breaks reading.
            parcel.writeInt(-559038242)
            // The fingerprint ties the bytes to the current system build, since framework parcel
            // layouts are not promised to stay the same across builds; bytes written under another
            // build are rejected on read.
            parcel.writeString(Build.FINGERPRINT)
            views.writeToParcel(parcel, 0)
            return parcel.marshall()
        } catch (throwable: Throwable) {
            Log.e("HParcelable", "marshallSafe", throwable)
        } finally {
            // The parcel goes back to the pool on every path, after marshall() has already
            // returned its contents as a new byte array.
            parcel.recycle()
        }
        return null
    }

    /**
     * Writes with apply(), so the value is visible to readers of the same preferences at once
     * while the disk write happens in the background.
     */
    @JvmStatic
    fun putBoolean2(key: String, value: Boolean) {
        Log.v("HSettings", String.format("putBoolean, %s: %s", key, value))
        AppBase.getPreferences().edit().putBoolean(key, value).apply()
    }

    /**
     * Takes the value before the key, unlike putBoolean2 and putString2; callers must keep this
     * argument order.
     */
    @JvmStatic
    fun putInt2(value: Int, key: String) {
        Log.v("HSettings", String.format("putInt, %s: %s", key, value))
        AppBase.getPreferences().edit().putInt(key, value).apply()
    }

    /**
     * Same argument order as putInt2: value first, key second.
     */
    @JvmStatic
    fun putLong2(value: Long, key: String) {
        Log.v("HSettings", String.format("putLong, %s: %s", key, value))
        AppBase.getPreferences().edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun putString2(key: String, value: String?) {
        // Long values are shortened in the log, e.g. a 250-character value logs its first 100
        // characters followed by "... (len: 250)"; a null value is logged as "null".
        Log.v(
            "HSettings", "putString, " + key + ": " +
                    value?.let {
                        if (it.length > 100) StringBuilder(
                            it.substring(
                                0,
                                100
                            )
                        ).append("... (len: ").append(it.length).append(")")
                            .toString() else it
                    })
        // A null value removes the key instead of storing anything, so a later getString2 for that
        // key returns its default.
        if (value == null) {
            remove2(key)
        } else {
            AppBase.getPreferences().edit().putString(key, value).apply()
        }
    }

    @JvmStatic
    fun remove2(key: String) {
        Log.v("HSettings", "remove: $key")
        AppBase.getPreferences().edit().remove(key).apply()
    }

    /**
     * Scales the whole text to 80% of the surrounding text size with one span; null or empty input
     * gives an empty SpannableString, never null.
     */
    @JvmStatic
    fun createSmallText(sequence: CharSequence?): SpannableString {
        if (TextUtils.isEmpty(sequence)) {
            return SpannableString("")
        }
        val spannableString: SpannableString = SpannableString(sequence)
        spannableString.setSpan(RelativeSizeSpan(0.8f), 0, sequence!!.length, 33)
        return spannableString
    }

    /**
     * Adds a window insets listener on the root content view for specified views
     * @param activity Activity whose content view is used
     * @param defs View inset definitions
     */
    @JvmStatic
    fun setupInsets(activity: Activity, vararg defs: Array<Any?>) {
        // Nothing is installed for a finishing activity, and the call returns without logging.
        if (!activity.isFinishing) {
            if (defs.size == 0) {
                Log.e("HDevice", "setupInsets, empty defs")
                return
            }
            // The listener is attached to the first child of android.R.id.content, which is the
            // layout set by setContentView; without that child there is nothing to attach to, so
            // the call logs and returns.
            val content: ViewGroup = activity.findViewById<ViewGroup>(android.R.id.content)!!
            val childAt: View? = content.getChildAt(0)
            if (childAt == null) {
                Log.e("HDevice", "setupInsets, root view missing")
                return
            }
            Log.v("HDevice", "setupInsets, defs: " + defs.size)
            // The defs are handed to CallbackDispatcher, which receives each inset dispatch for
            // childAt; a second call on the same view replaces the earlier listener, because a
            // view holds only one insets listener.
            ViewCompat.setOnApplyWindowInsetsListener(
                childAt, androidx.transition.CallbackDispatcher(
                    defs,
                    childAt, 14.toByte()
                )
            )
        }
    }

    /** Returns the trimmed shorter of two non-blank strings, or the only non-blank one */
    @JvmStatic
    fun firstNonBlank(first: String?, second: String?): String {
        // Whitespace-only strings pass this check and are handled below through their trimmed
        // length of 0.
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
            return ""
        }
        // Lengths are measured after trimming, e.g. "  ab " counts as 2. Both this measurement and
        // the trim calls below drop characters at or below a space.
        val firstLength: Int = if ((first == null)) 0 else TextUtils.getTrimmedLength(first)
        val secondLength: Int = if ((second == null)) 0 else TextUtils.getTrimmedLength(second)
        if (firstLength == 0) {
            return if ((secondLength == 0)) "" else second!!.trim { it <= ' ' }
        }
        if (secondLength == 0) {
            return first!!.trim { it <= ' ' }
        }
        // On a tie the first string wins, e.g. ("ab", "cd") returns "ab".
        if (firstLength == secondLength) {
            return if ((firstLength > 0)) first!!.trim { it <= ' ' } else ""
        }
        // Otherwise the shorter trimmed string is returned, e.g. (" hello ", "hi") returns "hi".
        return if ((firstLength > secondLength)) second!!
            .trim { it <= ' ' } else first!!.trim { it <= ' ' }
    }

    /**
     * Does nothing for a finishing activity. Otherwise asks the window's insets controller to show
     * the bar types in the mask; setupFullscreen hides the same mask.
     */
    @JvmStatic
    fun setupEdgeToEdge(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        val window: Window = activity.window
        val decorView: View = activity.window.decorView
        WindowInsetsControllerCompat(window, decorView).show(3)
    }

    /**
     * Show biometric prompt.
     * @param fragmentActivity FragmentActivity to be used
     * @param notSupportedRunnable Runnable to execute if not supported
     * @param onSuccess Runnable to execute on success
     * @param onCancel Runnable to execute on cancel
     * @param onLockout Runnable to execute on lockout
     */
    @JvmStatic
    fun showBiometricPrompt(
        fragmentActivity: FragmentActivity?,
        notSupportedRunnable: Runnable?,
        onSuccess: Runnable?,
        onCancel: Runnable?,
        onLockout: Runnable?
    ) {
        // A null activity makes the whole call a no-op, and no runnable runs.
        if (fragmentActivity != null) {
            if (fragmentActivity.isFinishing) {
                return
            }
            Log.v("HBiometric", "start")
            // The status is stored in sBiometricStatus before any branch, so callers can read
            // afterwards why a prompt did or did not appear.
            val biometricStatus: Int =
                BiometricManager.from(fragmentActivity).canAuthenticate(32783)
            sBiometricStatus = biometricStatus
            // Statuses -2 and -1 run notSupportedRunnable here; statuses 1, 12 and 15 do the same
            // below, and any status not handled in this method returns without running any
            // callback.
            if (biometricStatus == -2 || biometricStatus == -1) {
                notSupportedRunnable?.run()
                return
            }
            if (biometricStatus == 0) {
                Log.v("HBiometric", "showBiometricPrompt")
                // The prompt delivers BiometricCallback's methods on the main thread through this
                // executor; that callback receives onSuccess, onCancel and onLockout.
                val executor: Executor = ContextCompat.getMainExecutor(fragmentActivity)
                val biometricCallback = BiometricCallback(fragmentActivity, onCancel, onLockout, onSuccess)
                val title: String = fragmentActivity.getString(R.string.authorization_required)
                val negativeText: String = fragmentActivity.getString(R.string.unlock)
                // The allowed authenticators use the same mask as the canAuthenticate check above,
                // so the prompt offers the same authenticators whose status was checked.
                val promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(negativeText)
                    .setAllowedAuthenticators(32783).build()
                BiometricPrompt(fragmentActivity, executor, biometricCallback).authenticate(promptInfo)
                return
            }
            if (biometricStatus == 1) {
                notSupportedRunnable?.run()
                return
            }
            // Status 11 shows a long toast and then opens a settings screen picked by API level:
            // biometric enrollment with the allowed authenticators from R, fingerprint enrollment
            // on P and Q, and security settings below P.
            if (biometricStatus == 11) {
                Toast.makeText(
                    AppBase.instance,
                    R.string.first_configure_security_in_device,
                    Toast.LENGTH_LONG
                ).show()
                val fingerprintIntent: Int = Build.VERSION.SDK_INT
                var securityIntent: Intent
                securityIntent = if (fingerprintIntent >= Build.VERSION_CODES.R) {
                    val enrollIntent: Intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                    enrollIntent.putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        32783
                    )
                    enrollIntent
                } else if (fingerprintIntent >= Build.VERSION_CODES.P) {
                    Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                Log.v("HBiometric", "navigateToSecuritySettings: $securityIntent")
                Log.dumpBundle("HBiometric", securityIntent.getExtras())
                try {
                    // If no activity resolves the chosen intent, the general settings screen opens
                    // instead. Launch errors are only logged, and none of the runnables run in
                    // this branch.
                    if (securityIntent.resolveActivity(fragmentActivity.getPackageManager()) != null) {
                        fragmentActivity.startActivity(securityIntent)
                    } else {
                        securityIntent = Intent(Settings.ACTION_SETTINGS)
                        fragmentActivity.startActivity(securityIntent)
                    }
                } catch (throwable: Exception) {
                    Log.e("HBiometric", "navigateToSecuritySettings", throwable)
                }
                return
            }
            if (biometricStatus != 12 && biometricStatus != 15) {
                return
            }
            notSupportedRunnable?.run()
        }
    }

    /** Check if list contains value
     * @param value Value to check
     * @param list comma-delimited list
     */
    @JvmStatic
    fun isStringInList(value: String?, list: String?): Boolean {
        // The list is split on commas plus any following whitespace, e.g. "goldfish, vbox" gives
        // ["goldfish", "vbox"]; a null or empty list gives no items, so the result is false.
        // Matching ignores case and compares whole items, so "vbox" does not match "vbox86".
        val items: List<String>? = if (TextUtils.isEmpty(list)) emptyList() else
            Arrays.asList(*list!!.split(",\\s*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        return value != null && items != null && items.stream().anyMatch(
            { item -> item.equals(value, ignoreCase = true) }
        )
    }

    /**
     * Upper-cases only the first user-perceived character, found with a character BreakIterator,
     * so a letter followed by combining marks is treated as one unit. The rest of the string is
     * left unchanged; null or empty input gives "".
     */
    @JvmStatic @JvmName("capitalizeFirstKt")
    fun capitalizeFirst(string: String?): String {
        val locale: Locale? = getCurrentLocale()
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        val characterInstance: BreakIterator =
            BreakIterator.getCharacterInstance(if ((locale != null)) locale else getCurrentLocale())
        characterInstance.setText(string)
        val index: Int = characterInstance.next()
        return string!!.substring(0, index).uppercase(locale!!) + string.substring(index)
    }

    /**
     * Upper-cases each character segment that contains a letter and comes at the start or right
     * after whitespace. For example "1st place" gives "1st Place", because the leading digit is
     * neither letter nor space and so turns capitalising off until the space. Likewise "a-b c"
     * gives "A-b C".
     */
    @JvmStatic @JvmName("capitalizeWordsKt")
    fun capitalizeWords(string: String?, locale: Locale?): String {
        // Falls back to getCurrentLocale when no locale is given; this locale is used for
        // upper-casing.
        val activeLocale: Locale? = if (locale != null) locale else getCurrentLocale()
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        val breakIterator: BreakIterator =
            BreakIterator.getCharacterInstance(if ((locale != null)) locale else getCurrentLocale())
        breakIterator.setText(string)
        val builder: StringBuilder = StringBuilder(string!!.length)
        var index: Int = breakIterator.first()
        var start: Int = breakIterator.next()
        var capitalizeNext: Boolean = true
        // BreakIterator.next() returns BreakIterator.DONE (-1) after the last boundary, which ends
        // the loop.
        while (start != -1) {
            val part: String = string.substring(index, start)
            var isWord: Boolean = false
            var isSpace: Boolean = false
            var i: Int = 0
            while (i < part.length) {
                val iL: Int = part.codePointAt(i)
                isWord = isWord or Character.isLetter(iL)
                isSpace = isSpace or Character.isWhitespace(iL)
                // Steps by code point, so a surrogate pair is classified once as a single
                // character.
                i += Character.charCount(iL)
            }
            if (capitalizeNext && isWord) {
                builder.append(part.uppercase(activeLocale!!))
            } else {
                builder.append(part)
            }
            // After a letter segment capitalising stops; after a whitespace segment that holds no
            // letter it resumes. Punctuation and digits turn it off.
            capitalizeNext = !isWord && isSpace
            val nextPos: Int = breakIterator.next()
            index = start
            start = nextPos
        }
        return builder.toString()
    }

    /**
     * Reverses marshalRemoteViews. It returns the views only when the marker matches and the
     * stored fingerprint equals the current Build.FINGERPRINT; otherwise, or on any read error, it
     * returns null. Input shorter than 16 bytes returns null before a parcel is obtained.
     */
    @JvmStatic
    fun unmarshalRemoteViews(bytes: ByteArray): Any? {
        val remoteViews: RemoteViews? = null
        if (bytes.size < 4 * 4) {
            return remoteViews
        }
        val parcel: Parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the read position at the end of the data, so it is rewound to 0 before
        // the header is read.
        parcel.setDataPosition(0)
        try {
            if (parcel.readInt() == -559038242) {
                val string2: String? = parcel.readString()
                if (Build.FINGERPRINT == string2) {
                    return RemoteViews.CREATOR.createFromParcel(parcel)
                }
            }
        } catch (throwable: Throwable) {
            Log.e("HParcelable", "unmarshallSafe", throwable)
        } finally {
            parcel.recycle()
        }
        return null
    }

    /**
     * Builds a log label from the class name and id. For example, a view with a named id gives
     * "TextView (id/title)", one without an id gives "TextView (no id)", and an id that has no
     * resource name gives "TextView #" followed by the numeric id.
     */
    @JvmStatic @JvmName("describeViewKt")
    fun describeView(view: View?): String {
        if (view == null) {
            return "null"
        }
        val simpleName: String = view.javaClass.simpleName
        return try {
            if (view.getId() == View.NO_ID) {
                "$simpleName (no id)"
            } else {
                // Names are resolved through the application's resources, so an id that no
                // resource defines throws and reaches the catch branch.
                val resources: Resources = AppBase.instance.getResources()
                simpleName + " (" + resources
                    .getResourceTypeName(view.getId()) +
                        "/" + resources
                    .getResourceEntryName(view.getId()) +
                        ")"
            }
        } catch (e: Throwable) {
            "$simpleName #" + view.id
        }

    }

    /**
     * Colors the whole text with one foreground span; empty text gives an empty SpannableString.
     */
    @JvmStatic
    fun createColoredText(color: Int, text: String): SpannableString {
        if (text.isEmpty()) {
            return SpannableString("")
        }
        val spannableString: SpannableString = SpannableString(text)
        spannableString.setSpan(ForegroundColorSpan(color), 0, text.length, 33)
        return spannableString
    }


    /** Convert dp to pixels
     * @param context Application context
     * @param dp dp value to be converted
     * @return converted pixel value of dp
     */
    @JvmStatic @JvmName("dpToPxKt")
    fun dpToPx(context: Context, dp: Int): Int {
        // applyDimension multiplies by the display density, and toInt() truncates toward zero,
        // e.g. 10 dp at density 2.625 gives 26.25, then 26.
        val displayMetrics: DisplayMetrics = context.getResources().displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics)
            .toInt()
    }

    /**
     * Get any of primitive setting or existing default value
     * @param ifNone Value to return if doesn't exists
     * @param key Setting key
     * @return Found value or ifNone
     */
    @JvmStatic
    fun getSettingOrDefault(ifNone: Any?, key: String?): Any? {
        Log.v("HSettings", "get: " + key + ", ifNone: " + ifNone)
        // The value comes from getAll(), so it keeps whatever type was stored. This lets the typed
        // getters recover when a key holds a type they did not expect.
        return if (AppBase.getPreferences()
                .contains(key)
        ) AppBase.getPreferences().getAll().get(key) else ifNone
    }

    /**
     * Returns the stored settings without consent-related entries. A key is dropped if it starts
     * with any consentPrefixes entry (case-sensitive) or equals any consentKeys entry (ignoring
     * case); an entry is also dropped if its String value equals "TRUE" in any case. For example
     * "IABTCF_TCString" and "cmp" are dropped, and so is a key holding "true". Calls are
     * serialised on the object.
     */
    @JvmStatic
    @Synchronized
    fun getFilteredSettings(): Map<*, *> {
        val preferences: MutableMap<String?, *>? = AppBase.getPreferences().getAll()
        // A null or empty preference map yields a new empty map.
        if (preferences?.isEmpty() != false) {
            return HashMap<Any?, Any?>(0)
        }
        val consentKeyList = Arrays.asList(*consentKeys)
        return preferences.entries.stream()
            .filter { entry -> consentPrefixes.none { entry.key?.startsWith(it) == true } }
            .filter { entry -> consentKeyList.none { entry.key.equals(it, ignoreCase = true) } }
            .filter(
                { entry -> !(entry.value is String && (entry.value as String).equals("TRUE", ignoreCase = true)) }
            ).collect(
                Collectors.toMap(
                    { it.key },
                    {
                        it.value
                    }
                )
            )
    }

    /**
     * Returns value.toString(), or "" when the value is null or only whitespace.
     */
    @JvmStatic
    fun toStringOrEmpty(value: Any?): String {
        return toNonBlankString(value, "") ?: ""
    }

    /**
     * Asks the package manager which package installed this app; gives null when none is recorded
     * or the call throws.
     */
    @JvmStatic
    val installerPackageName2: String?
        get() {
            try {
                return AppBase.instance.getPackageManager()
                    .getInstallerPackageName(AppBase.instance.getPackageName())
            } catch (e: Exception) {
                return null
            }
        }

    /**
     * A missing key reads as 0. If the key holds another type, getInt throws ClassCastException,
     * and the raw value is converted with asInt, with 0 passed as the fallback.
     */
    @JvmStatic
    fun getInt2(key: String?): Int {
        try {
            return AppBase.getPreferences().getInt(key, 0)
        } catch (throwable: Throwable) {
            Log.e("HSettings", "getInt: $key", throwable)
            return asInt(0, getSettingOrDefault(0, key))
        }
    }

    /**
     * Scans code points and returns the untrimmed string at the first non-whitespace one. For
     * example (" a ", "x") gives " a ", while null or ("  ", "x") gives the default "x".
     */
    @JvmStatic
    fun toNonBlankString(value: Any?, default: String?): String? {
        if (value != null) {
            val valueStr: String = value.toString()
            var i: Int = 0
            while (i < valueStr.length) {
                val codePoint: Int = valueStr.codePointAt(i)
                if (!Character.isWhitespace(codePoint)) {
                    return valueStr
                }
                i += Character.charCount(codePoint)
            }
        }
        return default
    }

    /**
     * When the stored value is not a Boolean, the raw value is converted instead: a number is true
     * only when it equals 1, a string only when it is "true" in any case or "1" after trimming,
     * and null or other types give false. For example, a stored Long 1 gives true, and "yes" gives
     * false.
     */
    @JvmStatic
    fun getBoolean2(key: String, default: Boolean): Boolean {
        try {
            return AppBase.getPreferences().getBoolean(key, default)
        } catch (throwable: Throwable) {
            Log.e("HSettings", "getBoolean: $key", throwable)
            val settingOrDefault: Any? = getSettingOrDefault(default, key)
            val result: Boolean = false
            return if (null == settingOrDefault) {
                result
            } else if (settingOrDefault is Boolean) {
                return settingOrDefault
            } else if (settingOrDefault is Number) {
                return settingOrDefault.toDouble() == 1.0
            } else if (settingOrDefault is CharSequence) {
                val s: String = settingOrDefault.toString().trim { it <= ' ' }
                return s.equals("true", true) || s == "1"
            } else {
                result
            }
        }
    }

    /** Get the device IP from non-loopback IPv4 address
     * @param favorIPv4 Set true to skip addresses starting with 192 or 10.
     * @return device IP address or NULL
     */
    @JvmStatic
    fun getIpAddress(favorIPv4: Boolean): String? {
        // Walks the interfaces and their addresses in enumeration order. It returns the first
        // non-loopback address whose text has no ':', so IPv6 addresses are skipped. If none is
        // found, or on any exception, it returns null.
        try {
            for (nif: NetworkInterface? in Collections.list<NetworkInterface?>(
                NetworkInterface.getNetworkInterfaces()
            )) {
                for (inetAddress: InetAddress? in Collections.list<InetAddress?>(nif!!.getInetAddresses())) {
                    if (!inetAddress!!.isLoopbackAddress) {
                        val ip: String? = inetAddress.hostAddress
                        if (TextUtils.isEmpty(ip) || ip!!.indexOf(':') >= 0) {
                            continue
                        }
                        if (favorIPv4 && ip.length > 4) {
                            val ipPrefix: String = ip.trim { it <= ' ' }.substring(0, 3)
                            if (("192" == ipPrefix || "10." == ipPrefix)) {
                                continue
                            }
                        }
                        return ip
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HDevice", "getIpInternal", e)
        }
        return null
    }

    /**
     * Uptime here is elapsedRealtime, which includes deep sleep. With a wall clock of
     * 1,000,000,000 ms and 60,000 ms of uptime, the result is 999,940,000. The value moves if the
     * wall clock is changed.
     */
    @JvmStatic @get:JvmName("getBootTimeMillisKt")
    val bootTimeMillis: Long
        /**
         * Retrieves the approximate system boot time in milliseconds since the epoch.
         *
         * Calculation: (Current Wall Clock Time in ms) - (Monotonic Uptime in ms).
         *
         * @return The estimated boot timestamp in milliseconds.
         */
        get() = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /**
     * The result map is built new on each call; only the parsed list of supported locales is
     * cached.
     */
    @JvmStatic
    val localeInfo: HashMap<String, Any?>
        /**
         * Get device available and selected locale info
         * @return HashMap with "names" String[], "locales" List<Locale>, "selectedName" String, "selectedLocale" Locale and "selectedIndex" Integer
         */
        get() {
            val localeConfigRes: Int = R.xml.locales_config
            val appLocale: Locale? = getCurrentLocale()
            val localeInfo: HashMap<String, Any?> = HashMap<String, Any?>()

            // The cache is keyed by the XML resource id, so locales_config is parsed once per
            // process and reused afterwards.
            if (sLocaleCache == null) sLocaleCache = HashMap<Int, MutableList<Locale?>>()

            var supportedLocales: MutableList<Locale?>? = if (sLocaleCache
                    ?.containsKey(localeConfigRes) == true
            ) {
                sLocaleCache?.get(localeConfigRes)
            } else {
                val localeList: MutableList<Locale?> = ArrayList<Locale?>()
                try {
                    val parser: XmlResourceParser =
                        AppBase.instance.getResources().getXml(R.xml.locales_config)
                    try {
                    var eventType: Int = parser.getEventType()
                    // Every parser event is visited, but only START_TAG events for "locale"
                    // elements, matched ignoring case, add entries.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && "locale".equals(
                                parser.getName(),
                                true
                            )
                        ) {
                            for (i: Int in 0..<parser.getAttributeCount()) {
                                if ("name".equals(parser.getAttributeName(i), true)) {
                                    // Only the first "name" attribute of each locale tag is used.
                                    // It is parsed as a language tag, so "pt-BR" becomes
                                    // Locale("pt", "BR") and "zh-Hant" keeps Hant as the script.
                                    localeList.add(Locale.forLanguageTag(parser.getAttributeValue(i)))
                                    break
                                }
                            }
                        }
                        eventType = parser.next()
                    }
                    } finally {
                        // The parser is closed even when parsing throws.
                        parser.close()
                    }
                } catch (e: Exception) {
                    // After a parse failure the locales read so far are still cached below, so the
                    // file is not parsed again in this process.
                    Log.exceptionLogAndSendToCrashService("HLocale", "getLocales", e)
                }
                sLocaleCache!!.put(localeConfigRes, localeList)
                localeList
            }

            // When the config yields no locales, the app locale is used in a new list, so the
            // cached list stays empty.
            if (supportedLocales?.isEmpty() == true && appLocale != null) {
                supportedLocales = mutableListOf<Locale?>(appLocale)
            }

            // names has one slot per supported locale, in the same order as "locales", so
            // selectedIndex indexes both.
            val names: Array<String?> = arrayOfNulls<String>(supportedLocales?.size ?: 0)
            var index: Int = 0
            var selectedName: String? = null
            var selectedIndex: Int = -1

            supportedLocales?.forEach { locale ->
                val name = locale?.getDisplayName(locale)
                // Each locale's display name is in its own language, with the first character
                // upper-cased in the default locale, e.g. "es" gives "Español" and "de" gives
                // "Deutsch".
                val finalName = name?.substring(0, 1)?.uppercase(Locale.getDefault()) + name?.substring(1)
                names[index] = finalName

                // Full language tags are compared ignoring case, so app locale "pt-BR" does not
                // select a plain "pt" entry. With no match, selectedIndex stays -1 and
                // selectedName stays null.
                if (appLocale != null && locale?.toLanguageTag()?.equals(
                        appLocale.toLanguageTag(),
                        ignoreCase = true
                    ) == true
                ) {
                    selectedIndex = index
                    selectedName = finalName
                }
                index++
            }

            localeInfo["locales"] = supportedLocales
            localeInfo["names"] = names
            localeInfo["selectedIndex"] = selectedIndex
            localeInfo["selectedLocale"] = appLocale
            localeInfo["selectedName"] = selectedName

            return localeInfo
        }


    /**
     * Gets a localized string from a specific resource ID in the requested locale.
     *
     * @param resourceIdId The resource ID ([Int]) of the string.
     * @param locale The target [Locale] for the resource.
     * @return The string in the specified locale, or `null` if an error occurs.
     */
    @JvmStatic
    fun getLocalizedString(resourceIdId: Int, locale: Locale?): String? {
        try {
            // The app's configuration is copied so the shared one is not changed. Only the locale
            // differs, and the string is resolved through a context built from the copy.
            val configuration: Configuration =
                Configuration(AppBase.instance.getResources().getConfiguration())
            configuration.setLocale(locale)
            val localizedContext: Context =
                AppBase.instance.createConfigurationContext(configuration)
            return localizedContext.getResources().getString(resourceIdId)
        } catch (e: Exception) {
            Log.exceptionLogAndSendToCrashService("HLocale", "getLocalizedString", e)
            return null
        }
    }

    /**
     * A missing key reads as 0; on a type mismatch the raw value is converted with asLong, with 0
     * as the fallback.
     */
    @JvmStatic
    fun getLong2(key: String?): Long {
        try {
            return AppBase.getPreferences().getLong(key, 0)
        } catch (throwable: Throwable) {
            Log.e("HSettings", "getLong: $key", throwable)
            return asLong(getSettingOrDefault(0L, key), 0)
        }
    }

    /**
     * Max app memory in KB
     * @return Memory size in KB
     */
    @JvmStatic
    fun getMaxMemoryKb(): Int {
        // maxMemory is the heap limit in bytes, and dividing by 1024 gives KB, e.g. 268,435,456
        // gives 262,144. The value is computed once and then kept.
        if (sMaxMemoryKb == -1) sMaxMemoryKb =
            (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        return sMaxMemoryKb
    }

    /** Query memory info
     * @param which Which memory info: 0 - total device memory [cached in SdkImplementation], 1 - available system memory, 2 - used app memory, 3 - free app memory, 4 - app process memory, can be expensive.
     * @return The requested memory value in bytes or 0.
     */
    @JvmStatic
    fun getMemoryInfo(which: Int): Long {
        var result: Long = 0
        when (which) {
            0, 1 -> {
                // Only total memory (0) is cached, in SdkImplementation; available memory (1) is
                // queried on every call. Without an ActivityManager the result is 0 and nothing is
                // cached, so the next call tries again.
                if (0 == which && SdkImplementation != -1L) return SdkImplementation

                val manager: ActivityManager? =
                    AppBase.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                val memoryInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
                if (manager != null) {
                    manager.getMemoryInfo(memoryInfo)
                    result =
                        if ((0 == which)) memoryInfo.totalMem else memoryInfo.availMem
                    if (0 == which) SdkImplementation = result
                }
                return result
            }

            2 -> {
                val runtime: Runtime = Runtime.getRuntime()
                // Used heap is the memory the runtime has allocated minus the free part of that
                // allocation.
                result = runtime.totalMemory() - runtime.freeMemory()
            }

            // Free app memory is the heap limit minus the used heap from case 2, e.g. a 256 MB
            // limit with 40 MB used gives 216 MB. Any other value of which returns 0.
            3 -> result =
                Runtime.getRuntime().maxMemory() - getMemoryInfo(2)

            4 -> {
                // Shifting left by 10 multiplies the KB figure by 1024 to give bytes, e.g. 51,200
                // KB gives 52,428,800 bytes.
                val pids: IntArray = intArrayOf(android.os.Process.myPid())
                val activityManager: ActivityManager? =
                    AppBase.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                if (activityManager != null) result =
                    activityManager.getProcessMemoryInfo(pids)[0].getTotalPss()
                        .toLong() shl 10 // both in KB
            }
        }
        return result
    }

    /**
     * Looks up the platform dimen "notification_large_icon_width" by name. Lookup errors are
     * ignored, and a missing or non-positive value falls back to 64 dp in pixels, e.g. 168 px at
     * density 2.625. The first result is kept in sNotificationIconLargeWidth, so later calls skip
     * the lookup and the log line.
     */
    @JvmStatic
    val notificationIconWidth: Int
        /** large notification icon width in pixels */
        get() {
            if (sNotificationIconLargeWidth > -1) return sNotificationIconLargeWidth
            val resources: Resources = AppBase.instance.getResources()
            try {
                val res: Int = resources.getIdentifier(
                    "notification_large_icon_width",
                    "dimen",
                    "android"
                )
                if (res > 0) sNotificationIconLargeWidth =
                    resources.getDimensionPixelSize(res)
            } catch (ignored: Exception) {
            }
            if (sNotificationIconLargeWidth < 1) sNotificationIconLargeWidth =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    64f,
                    resources.getDisplayMetrics()
                ).toInt()
            Log.v(
                "HDevice",
                "getNotificationIconLargeWidth: $sNotificationIconLargeWidth"
            )
            return sNotificationIconLargeWidth
        }


    /**
     * @param which 2 - width, 3 - height, 5 - larger side, 6 - smaller side
     * @return screen dimension in pixels or -1
     */
    @JvmStatic @JvmName("getScreenDimensionKt")
    fun getScreenDimension(which: Int): Int {
        var result: Int = -1
        val displayMetrics: DisplayMetrics
        // Width and height are read once, on the first call, and kept, so they reflect the
        // orientation at that moment. Options 5 and 6 give the larger and smaller side regardless
        // of it, e.g. 1080x2340 gives 2340 and 1080; any other value of which gives -1.
        if (sScreenWidth == -1) {
            displayMetrics = AppBase.instance.getResources().getDisplayMetrics()
            sScreenWidth = displayMetrics.widthPixels
            sScreenHeight = displayMetrics.heightPixels
        }
        when (which) {
            2 -> result = sScreenWidth
            3 -> result = sScreenHeight
            6 -> result = Math.min(sScreenWidth, sScreenHeight)
            5 -> result = Math.max(sScreenWidth, sScreenHeight)
        }
        return result
    }

    /**
     * Get current locale.
     * We are looking for current app locale first, then system locale/language.
     * @return Application or system current {@link Locale}
     */
    @JvmStatic
    fun getCurrentLocale(): Locale {
        // A per-app locale set through AppCompatDelegate comes first. An empty list, or a null
        // first entry, falls back to Locale.getDefault(), so the result is never null.
        val result: androidx.core.os.LocaleListCompat = AppCompatDelegate.getApplicationLocales()

        if (!result.isEmpty()) {
            val locale: Locale? = result.get(0)
            if (locale != null) {
                return locale
            }
        }
        return Locale.getDefault()
    }

    /**
     * Follows the same pattern as notificationIconWidth, using the platform dimen
     * "status_bar_icon_size" and a 24 dp fallback (63 px at density 2.625), kept in
     * sStatusBarIconSize.
     */
    @JvmStatic @get:JvmName("getStatusBarIconSizeKt")
    val statusBarIconSize: Int
        /** get reasonable size for status bar small icon */
        get() {
            if (sStatusBarIconSize > -1) return sStatusBarIconSize
            val resources: Resources = AppBase.instance.getResources()
            try {
                val res: Int = resources.getIdentifier("status_bar_icon_size", "dimen", "android")
                if (res > 0) sStatusBarIconSize = resources.getDimensionPixelSize(res)
            } catch (ignored: Exception) {
            }
            if (sStatusBarIconSize < 1) sStatusBarIconSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                resources.getDisplayMetrics()
            ).toInt()
            Log.v("HDevice", "getStatusBarIconSize: $sStatusBarIconSize")
            return sStatusBarIconSize
        }

    /**
     * A missing key returns the default. On a type mismatch the raw value is turned into a string,
     * e.g. a stored Integer 5 gives "5", while a null or blank value gives the default.
     */
    @JvmStatic
    fun getString2(key: String?, default: String?): String? {
        try {
            return AppBase.getPreferences().getString(key, default)
        } catch (throwable: Throwable) {
            Log.e("HSettings", "getString: $key", throwable)
            return toNonBlankString(getSettingOrDefault(default, key), default)
        }
    }

    /**
     * Hides the bars in the same mask that setupEdgeToEdge shows; a swipe from the screen edge
     * reveals them for a while, and then they hide again.
     */
    @JvmStatic
    fun setupFullscreen(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        val window: Window = activity.window
        val decorView: View = activity.window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.hide(3)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Uses the application context and the same authenticator mask as showBiometricPrompt. The
     * status is stored in sBiometricStatus, and only status 0 gives true.
     */
    @JvmStatic
    fun canAuthenticateBiometric(): Boolean {
        sBiometricStatus =
            BiometricManager.from(AppBase.instance).canAuthenticate(32783)
        return sBiometricStatus == 0
    }

    /**
     * Reads the "biometric_enabled" preference, which is false when missing.
     */
    @JvmStatic
    val isBiometricEnabled: Boolean
        get() = getBoolean2("biometric_enabled", false)

    /**
     * Compares Build fields with fixed lists through isStringInList, which matches whole items and
     * ignores case. For example HARDWARE "ranchu" or MODEL "sdk_gphone_arm64" counts as an
     * emulator. The first result is kept in sIsEmulator, where -1 means not yet checked.
     */
    @JvmStatic @JvmName("isEmulatorKt")
    fun isEmulator(): Boolean {
        if (sIsEmulator != -1) return sIsEmulator == 1

        val isEmulator: Boolean =
            isStringInList(
                android.os.Build.DEVICE,
                "goldfish,vbox"
            ) || isStringInList(android.os.Build.HARDWARE, "ranchu,generic,vbox")
                    || isStringInList(
                android.os.Build.MANUFACTURER,
                "Genymotion"
            ) || isStringInList(
                android.os.Build.MODEL,
                "Android SDK built for x86,Sdk_gphone_arm64,Sdk_gphone"
            )
        // Boolean.compareTo(false) gives 1 for true and 0 for false, the two cached states that
        // the check above reads.
        sIsEmulator = isEmulator.compareTo(false)
        return isEmulator
    }

    @JvmStatic @get:JvmName("isKeyguardLockedKt")
    val isKeyguardLocked: Boolean
        /**
         * Check if the keyguard is showing or the device is locked.
         * @return true if locked
         */
        get() {
            val result: Boolean
            try {
                // True when either the keyguard or the device is locked. A missing KeyguardManager
                // gives false, and so does any thrown error.
                val keyguardManager: KeyguardManager? =
                    AppBase.instance.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
                result = keyguardManager?.isKeyguardLocked() == true || keyguardManager?.isDeviceLocked() == true

                return result
            } catch (throwable: Throwable) {
                Log.e("HDevice", "isKeyguardLocked", throwable)
                return false
            }
        }
}
