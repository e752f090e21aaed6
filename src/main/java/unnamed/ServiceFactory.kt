/*
 * Builds the SDK's service objects on demand: each of the fourteen companion instances carries a
 * descriptor byte, and invoke constructs a new object of the matching type on every call. Most
 * branches take their shared dependencies from CmpGlobals (the tooltipFont, toggleStyle,
 * sheetStyle and titleFont values cast to concrete types), plus the application, the current
 * locale and ChoiceCmp's callback, appPackageId and pCode. Because inputs come from those globals
 * rather than parameters, what a branch builds depends on what they hold when invoke runs.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import com.inmobi.cmp.ChoiceCmp
import kotlin.jvm.internal.Lambda

// Creates the SDK's services, one kind per descriptor
internal class ServiceFactory(private val descriptor: Byte, arity: Int) : Lambda<Any?>(arity), Function0<Any?> {
    /**
     * Each constant's byte selects the invoke branch, e.g. CONNECTIVITY_HELPER (8) builds a
     * ConnectivityHelper and APP_CONSENT_STORE (11) a ConsentState; LOCALIZED_CONFIG (13) reaches
     * the else branch.
     */
    companion object {
        @JvmField
        val CMP_ROOT = ServiceFactory(0, 0)
        @JvmField
        val COOKIE_CONSENT_PROVIDER = ServiceFactory(1, 0)
        @JvmField
        val SESSION_FACTORY = ServiceFactory(2, 0)
        @JvmField
        val SESSION_TRACKER = ServiceFactory(3, 0)
        @JvmField
        val FORM_PROVIDER = ServiceFactory(4, 0)
        @JvmField
        val LOCALIZED_STORE = ServiceFactory(5, 0)
        @JvmField
        val RETRY_POLICY = ServiceFactory(6, 0)
        @JvmField
        val APP_SETUP = ServiceFactory(7, 0)
        @JvmField
        val CONNECTIVITY_HELPER = ServiceFactory(8, 0)
        @JvmField
        val CMP_DATABASE = ServiceFactory(9, 0)
        @JvmField
        val SETTINGS_STORE = ServiceFactory(10, 0)
        @JvmField
        val APP_CONSENT_STORE = ServiceFactory(11, 0)
        @JvmField
        val CALLBACK_HOLDER = ServiceFactory(12, 0)
        @JvmField
        val LOCALIZED_CONFIG = ServiceFactory(13, 0)
    }

    /**
     * Values read from CmpGlobals are cast without a check, so a global holding another type
     * throws ClassCastException here rather than at the consumer.
     */
    override fun invoke(): Any {
        when (descriptor) {
            0.toByte() -> {


                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val cmpNetworkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient
                val application = CmpGlobals.application
                val locale = CmpGlobals.currentLocale
                val appHelper = androidx.appcompat.app.s0(11.toByte(), application, locale)


                return ConsentFetcher(connectivityHelper, sourceConfig, cmpNetworkClient, appHelper)
            }

            1.toByte() -> {


                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val tcModel = CmpGlobals.tcfData

                // The callback is read when this branch runs, so the ConsentUpdater receives
                // whatever ChoiceCmp.callback holds at that moment.
                val callback = ChoiceCmp.callback

                return ConsentUpdater(sourceConfig, tcModel, callback)
            }

            // SessionHelper is built without dependencies; the else branch reads one back from
            // CmpGlobals.titleFont and casts it to SessionHelper.
            2.toByte() -> return SessionHelper()
            3.toByte() -> {


                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val cmpNetworkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient

                // ConsentDataSource gets a ConsentCallbackLambda of kind 0; ConsentWorker in
                // branch 5 gets kind 1.
                return ConsentDataSource(
                    connectivityHelper,
                    cmpNetworkClient,
                    ConsentCallbackLambda(0.toByte())
                )
            }

            4.toByte() -> {

                val consentData = CmpGlobals.toggleStyle.value as ConsentState

                val callback = ChoiceCmp.callback


                return FormRenderer(consentData, callback)
            }

            5.toByte() -> {


                val lang = CmpGlobals.currentLocale
                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val cmpNetworkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient
                return ConsentWorker(
                    lang,
                    connectivityHelper,
                    sourceConfig,
                    cmpNetworkClient,
                    ConsentCallbackLambda(1.toByte())
                )
            }

            6.toByte() -> {


                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val cmpNetworkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient

                // CoroutineBody receives a g built from byte 16 and false; branches 7 and 9 build
                // g from other arguments.
                return CoroutineBody(
                    connectivityHelper,
                    sourceConfig,
                    cmpNetworkClient,
                    com.google.firebase.concurrent.g(16.toByte(), false)
                )
            }

            7.toByte() -> {

                val application = CmpGlobals.application
                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val lang = CmpGlobals.currentLocale
                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val networkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient
                // currentLocale is read twice, so lang and the locale inside the g are the same
                // value unless the global changes between the two reads.
                val locale = CmpGlobals.currentLocale

                return SuspendSource(
                    application,
                    connectivityHelper,
                    lang,
                    sourceConfig, networkClient,
                    com.google.firebase.concurrent.g(locale, 22.toByte())
                )
            }

            8.toByte() -> {


                // Wraps the platform ConnectivityManager; a null from getSystemService makes the
                // non-null cast throw.
                val systemService =
                    CmpGlobals.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                return ConnectivityHelper(systemService)
            }

            9.toByte() -> {


                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val networkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient

                val callback = ChoiceCmp.callback
                // The callback is wrapped in a g with byte 17 before it reaches ConsentRepository,
                // while branches 1, 4 and 12 pass ChoiceCmp.callback directly.
                val callbackHandler = com.google.firebase.concurrent.g(callback, 17.toByte())


                val appPackageId = ChoiceCmp.appPackageId
                val pCode = ChoiceCmp.pCode


                return ConsentRepository(
                    connectivityHelper,
                    sourceConfig,
                    networkClient, callbackHandler, appPackageId, pCode
                )
            }

            // CmpNetworkClient and SessionHelper are the only two types built with no arguments.
            10.toByte() -> return CmpNetworkClient()
            11.toByte() -> {


                // ConsentState reads no other CmpGlobals value, while most other branches read a
                // ConsentState back from CmpGlobals.toggleStyle.
                return ConsentState(application = CmpGlobals.application)
            }

            12.toByte() -> {


                // ConsentLogger2 takes the widest set of inputs: tcfData, cmpConfig, both network
                // helpers, the callback, the consent state and the package id.
                val tcModel = CmpGlobals.tcfData
                val portalConfig = CmpGlobals.cmpConfig
                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val networkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient

                val callback = ChoiceCmp.callback

                val consentState = CmpGlobals.toggleStyle.value as ConsentState
                val appPackageId = ChoiceCmp.appPackageId

                return ConsentLogger2(
                    tcModel,
                    portalConfig,
                    connectivityHelper,
                    networkClient, callback, consentState, appPackageId
                )
            }

            else -> {


                // Reached by LOCALIZED_CONFIG (13) and by any byte outside 0 to 12; it builds a
                // CmpConfigSource whose g wraps the SessionHelper read from CmpGlobals.titleFont.
                val lang = CmpGlobals.currentLocale
                val connectivityHelper = CmpGlobals.tooltipFont.value as ConnectivityHelper
                val sourceConfig = CmpGlobals.toggleStyle.value as ConsentState
                val networkClient = CmpGlobals.sheetStyle.value as CmpNetworkClient
                val historyMetaData = CmpGlobals.titleFont.value as SessionHelper



                return CmpConfigSource(
                    lang, connectivityHelper, sourceConfig, networkClient,
                    com.google.firebase.concurrent.g(historyMetaData)
                )
            }
        }
    }
}
