/*
 * Process-wide mutable holder for consent state, configuration and the Application. Other code
 * sets the public vars directly. The getters return the stored value or a default: preferences and
 * TCF data are created once and cached, while vendor-list and config defaults are rebuilt on every
 * call.
 */
package unnamed

import android.app.Application
import com.inmobi.cmp.data.model.ChoiceStyle
import java.util.HashMap
import java.util.Locale

object CmpGlobals {
    @JvmField
    var prefs: PrefsState? = null
    @JvmField
    var tcfData: TcModel? = null
    @JvmField
    var application: Application? = null
    var consentManager: GbcDataSource? = null
    @JvmField
    var cmpConfig: PortalConfig? = null
    var countryData: OptionsState? = null
    var settings: ColorConfig? = null
    var choiceStyle: ChoiceStyle = ChoiceStyle()
    var consentStore: ConsentStore? = null
    var appSetIdClient: com.google.android.gms.internal.appset.e? = null
    var motionHelper: androidx.constraintlayout.motion.widget.u? = null
    val titleFont: kotlin.m = kotlin.m(ServiceFactory.SESSION_FACTORY)
    val bodyFont: kotlin.m = kotlin.m(ServiceFactory.SESSION_TRACKER)
    val buttonFont: kotlin.m = kotlin.m(ServiceFactory.COOKIE_CONSENT_PROVIDER)
    val linkFont: kotlin.m = kotlin.m(ServiceFactory.CMP_ROOT)
    val headerFont: kotlin.m = kotlin.m(ServiceFactory.RETRY_POLICY)
    val logoStyle: kotlin.m = kotlin.m(ServiceFactory.LOCALIZED_STORE)
    val labelFont: kotlin.m = kotlin.m(ServiceFactory.FORM_PROVIDER)
    val dialogFont: kotlin.m = kotlin.m(ServiceFactory.APP_SETUP)
    val footerFont: kotlin.m = kotlin.m(ServiceFactory.CONNECTIVITY_HELPER)
    val iconStyle: kotlin.m = kotlin.m(ServiceFactory.SETTINGS_STORE)
    val toggleStyle: kotlin.m = kotlin.m(ServiceFactory.CALLBACK_HOLDER)
    val tooltipFont: kotlin.m = kotlin.m(ServiceFactory.LOCALIZED_CONFIG)
    val sheetStyle: kotlin.m = kotlin.m(ServiceFactory.APP_CONSENT_STORE)
    val scrimStyle: kotlin.m = kotlin.m(ServiceFactory.CMP_DATABASE)

    /**
     * On first call, builds preferences with an empty map, loaded false and enabled true, then
     * stores them. Later calls return that instance until prefs is reassigned.
     */
    fun getPrefs(): PrefsState {
        return prefs ?: (PrefsState(0).apply {
            values = HashMap()
            loaded = false
            enabled = true
        }).also { prefs = it }
    }

    fun getTcfData(): TcModel {
        return tcfData ?: (TcModel().also { tcfData = it })
    }

    /**
     * The fallback is not stored, so each call made while countryData is null returns a new
     * OptionsState.
     */
    fun getVendorList(): OptionsState {
        return countryData ?: OptionsState(15, null, null)
    }

    /**
     * Throws the same exception as an unset lateinit property, so application must be assigned
     * before any caller runs.
     */
    fun getApplication(): Application {
        return application
            ?: throw UninitializedPropertyAccessException("lateinit property application has not been initialized")
    }

    /**
     * Before the application is set this returns Locale.US. After that it uses the first
     * configured locale, and still falls back to Locale.US if that entry is null.
     */
    fun currentLocale(): Locale {
        return if (application != null) {
            val locales = getApplication().resources.configuration.locales
            locales[0] ?: Locale.US
        } else {
            Locale.US
        }
    }

    /**
     * While cmpConfig is null, every call builds a fresh default config that is never cached.
     */
    fun getCmpConfig(): PortalConfig {
        return cmpConfig ?: PortalConfig(
            null, null, null, null, null, null, null,
            null, null, null, null, null, null, null,
            null, null, null, null, null, false, null, 4194303
        )
    }
}
