/*
 * Exposes the SDK's public entry points and routes each one to the checkout controller and the
 * config manager. Initialization, checkout opening and price-point requests are packaged as action
 * objects and run through wrap, which runs them right away and turns any thrown error into a call
 * on an adapter built from the stored callback. Getters and setters instead call
 * CheckoutController.instance directly, returning null or the stored session value when no
 * controller exists. init must run first, because it stores the callback that the other wrapped
 * calls read, and the initialize action sets the controller instance on success.
 */
package com.solvivo.paymentlinks

import android.content.Context
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.controller.CheckoutCallbackAdapter
import com.solvivo.paymentlinks.controller.CheckoutController
import com.solvivo.paymentlinks.controller.InitCallbackAdapter
import com.solvivo.paymentlinks.controller.InitializeAction
import com.solvivo.paymentlinks.controller.LegacyOpenCheckoutAction
import com.solvivo.paymentlinks.controller.LegacyOpenCheckoutCallbackAdapter
import com.solvivo.paymentlinks.controller.OpenCheckoutAction
import com.solvivo.paymentlinks.controller.OpenCheckoutCallbackAdapter
import com.solvivo.paymentlinks.controller.PricePointsAction
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Bridge API is a Facade over the checkout SDK.
 *
 * It handles exceptions thrown by the SDK code.
 */
class BridgeAPI() {

    /**
     * A callback for the checkout flow.
     *
     * The property is only set in the [init] method.
     *
     */
    lateinit var callback: ICheckoutPurchase

    /**
     * This will open the checkout view with the specified payment information.
     *
     */

    fun openCheckout(purchaseId: String, parsedUrl: String) {
        // The callback is read while the adapter argument is built, before wrap runs, so calling
        // this before init throws UninitializedPropertyAccessException to the caller; anything
        // ensureInitialized throws also escapes, since it sits outside wrap.
        ConfigManager.ensureInitialized()
        wrap(
            OpenCheckoutAction(purchaseId, parsedUrl),
            OpenCheckoutCallbackAdapter(callback),
            SdkError.UnknownError
        )
    }

    /**
     * This will initialize the Checkout component.
     *
     * @param context application context.
     * @param configModel configuration model.
     * @param customerId the Id of the client/player.
     * @param callback callback interface.
     */
    fun init(context: Context,
             configModel: ConfigModel,
             customerId: String,
             callback: ICheckoutPurchase
    ) {
        // The callback is stored before anything that can fail, so later wrapped calls have a
        // callback to report to even when initialization fails.
        this.callback = callback
        ConfigManager.ensureInitialized()
        // Exceptions thrown by the initialize action reach the callback through
        // InitCallbackAdapter as BootInitializationError; a failed config validation does not
        // throw and is reported by the action itself.
        wrap(
            InitializeAction(context, configModel, customerId, callback),
            InitCallbackAdapter(callback),
            SdkError.BootInitializationError
        )
    }

    /**
     * This will open the checkout view with the specified payment information.
     *
     */
    @Deprecated(message = "This method is deprecated and will be removed in a future SDK version\n" +
            "Use openCheckout(purchaseId: String, parsedUrl: String) instead.")
    /**
     * Follows the same flow as the two-argument overload and passes the session token on to the
     * legacy action; it also needs init to have stored the callback first.
     */
    fun openCheckout(sessionToken: String,
                     purchaseId: String,
                     url: String
    ) {
        ConfigManager.ensureInitialized()
        wrap(
            LegacyOpenCheckoutAction(purchaseId, url, sessionToken),
            LegacyOpenCheckoutCallbackAdapter(callback),
            SdkError.UnknownError
        )
    }

    //region Getters
    fun getPricePoints() {
        ConfigManager.ensureInitialized()
        // PricePointsAction is passed as is, without being constructed, and its errors reach the
        // callback through the generic CheckoutCallbackAdapter.
        wrap(
            PricePointsAction,
            CheckoutCallbackAdapter(callback),
            SdkError.UnknownError
        )
    }

    fun getSdkVersion(): String? {
        // Returns null until a controller instance exists, even though the version itself is read
        // from the session info rather than from the controller.
        CheckoutController.instance ?: return null
        return ConfigManager.sessionInfo.engineSdkVersion
    }
    //endregion

    //region Setters

    fun checkCapabilities(): Boolean? {
        // Returns null both when no controller exists and when the check throws; only the log
        // entry tells these two cases apart.
        return try {
            ConfigManager.ensureInitialized()
            CheckoutController.instance?.checkCapabilities()
        } catch (e: Exception) {
            Logger.log(
                message = "Failed to checkCapabilities. ${e.message}\n${e.stackTraceToString()}",
                function = "BridgeAPI.checkCapabilities()"
            )
            null
        }
    }

    /**
     * Returns the controller's result, or null when no controller exists or when an exception was
     * caught and logged.
     */
    fun setBrowserMode(browserMode: String): String? {
        try {
            ConfigManager.ensureInitialized()
            return CheckoutController.instance?.setBrowserMode(browserMode)
        } catch (e: Exception) {
            Logger.log(
                message = "Failed to set browserMode. [${e.message}]\n${e.stackTraceToString()}",
                function = "BridgeAPI.setBrowserMode()"
            )
        }
        return null
    }

    /**
     * Needs a controller to exist but never calls it. With a controller, the flag is written to
     * the session info and read back; without one, nothing is written and the stored value is
     * returned, so setDebugMode(true) before init returns whatever the session already holds.
     * ensureInitialized is outside any try, so its exceptions reach the caller.
     */
    fun setDebugMode(isDebugEnabled: Boolean): Boolean {
        ConfigManager.ensureInitialized()
        return CheckoutController.instance?.run {
            Logger.log(message = "Debug mode set: $isDebugEnabled", function = "CheckoutController.setDebugMode")
            ConfigManager.sessionInfo.let {
                it.isDebugEnabled = isDebugEnabled
                it.isDebugEnabled
            }
        } ?: ConfigManager.sessionInfo.isDebugEnabled
    }

    /**
     * Falls back to the stored session flag when there is no controller, when the controller
     * returns null, or when it throws, so in those cases the caller gets the value the session
     * currently holds.
     */
    fun setCheckoutServiceMode(isEnabled: Boolean): Boolean {
        ConfigManager.ensureInitialized()
        return try {
            CheckoutController.instance
                ?.setCheckoutServiceMode(isEnabled)
                ?: ConfigManager.sessionInfo.isCheckoutServiceEnabled
        } catch (e: Exception) {
            Logger.log(
                message = "Failed to setCheckoutServiceMode($isEnabled). [${e.message}]\n${e.stackTraceToString()}",
                function = "BridgeAPI.setCheckoutServiceMode()"
            )
            ConfigManager.sessionInfo.isCheckoutServiceEnabled
        }
    }

    //endregion

    //region Plugin registration
    /**
     * Registers a checkout plugin.
     *  @param plugin the plugin to register
     */
    fun registerPlugin(plugin: ICheckoutPlugin): List<String>? {
        return try {
            // ensureInitialized is inside the try here, so its failures also end as a logged null.
            ConfigManager.ensureInitialized()
            CheckoutController.instance?.registerPlugin(plugin)
        } catch (e: Exception) {
            Logger.log(
                message = "Failed to registerPlugin(${plugin.type}).\n${e.message}\n${e.stackTraceToString()}",
                function = "BridgeAPI.registerPlugin()"
            )
            null
        }
    }
    //endregion


    //region Rotation
    fun setPortraitOrientationLock(isPortraitLockEnabled: Boolean): Boolean {
        // Uses the same pattern as setDebugMode: the lock flag is written only when a controller
        // exists; otherwise the existing session value is returned unchanged.
        ConfigManager.ensureInitialized()
        return CheckoutController.instance?.run {
            Logger.log(message = "Portrait lock set: $isPortraitLockEnabled", function = "CheckoutController.setPortraitOrientationLock")
            ConfigManager.sessionInfo.let {
                it.isPortraitLockEnabled = isPortraitLockEnabled
                it.isPortraitLockEnabled
            }
        } ?: ConfigManager.sessionInfo.isPortraitLockEnabled
    }
    //endregion


    //region Utils
    companion object {
        const val TAG = "BridgeAPI"

        /**
         * Wraps any invocation with try-catch, handling all errors thrown by any method
         *
         * @param action an action to perform
         * @param onErrorAction on handled error
         * @param errorToReport to send user facing error
         */
        private fun wrap(
            action: () -> Unit,
            onErrorAction: (error: SdkError) -> Unit,
            errorToReport: SdkError
        ) {

            // runCatching here is the standard-library extension called on the scope object, so
            // action runs synchronously on the calling thread and no coroutine is launched; it
            // catches every Throwable, not only Exceptions.
            CoroutineScope(Dispatchers.Default).runCatching { action() }.onFailure { throwable ->
                CoroutineScope(Dispatchers.Default).runCatching {
                    // Error handler
                    onErrorAction(errorToReport)
                    // If either the callback above or this log call throws, the handler below
                    // calls the callback again with UnknownError, so a callback can receive two
                    // errors for one failure.
                    Logger.log(message = throwable.message, function = "BridgeAPI.wrap()", throwable = throwable)
                }.onFailure {  secondThrowable ->
                    // Error handler throws error!
                    CoroutineScope(Dispatchers.Default).runCatching {
                        // As the second fallback, the original failure and the handler's failure
                        // are reported together to the crash handler.
                        onErrorAction(SdkError.UnknownError)
                        // Report to the crash handler
                        ConfigManager.crashHandler.report(listOf(throwable, secondThrowable))
                    }.onFailure {
                        // As the last resort, failures here are only logged, and only in debug
                        // mode; otherwise all three throwables are dropped without a trace.
                        if (ConfigManager.sessionInfo.isDebugEnabled) {
                            listOf(throwable, secondThrowable, it).forEach { e ->
                                Logger.log(message = e.message.toString(), function = "BridgeAPI.wrap()")
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion
}
