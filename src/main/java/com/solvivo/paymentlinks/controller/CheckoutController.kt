/*
 * openCheckout records the purchase id and hands the URL to every plugin in registration order,
 * and plugin results come back through pluginCallback, which attach must set before any checkout.
 * reportError and onDeeplinkSuccess end a checkout by logging or tracking it and calling the
 * caller's callback.
 */
package com.solvivo.paymentlinks.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.browser.BrowserMode
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import com.solvivo.paymentlinks.tracking.AnalyticsTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Runs the checkout: its plugins, the current purchase and the results reported to the caller. */
class CheckoutController {
    lateinit var context: Context
    lateinit var callback: ICheckoutPurchase
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set when a result is reported, cleared by openCheckout and by ConfirmOrderOnFinally.
     */
    @Volatile var isClosing = false
    @Volatile private var purchaseId: String? = null
    /**
     * Insertion order is kept, and registering a type again replaces that plugin in place.
     */
    private val plugins = LinkedHashMap<String, ICheckoutPlugin>()
    private lateinit var pluginCallback: ICheckoutPluginCallback

    fun currentPurchaseId() = purchaseId

    fun registerPlugin(plugin: ICheckoutPlugin): List<String> {
        plugins[plugin.type] = plugin
        return plugins.keys.toList()
    }

    fun openCheckout(purchaseId: String, url: String) {
        this.purchaseId = purchaseId
        isClosing = false
        // A throwing plugin stops the loop, so later plugins are not told, and the exception
        // leaves openCheckout.
        plugins.values.forEach { it.onCheckoutOpened(context, url, pluginCallback) }
    }

    /**
     * True when some activity can handle a view intent for an https URL.
     */
    fun checkCapabilities() =
        context.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), 0) != null

    fun setBrowserMode(mode: String): String {
        // valueOf throws IllegalArgumentException for unknown names; "custom_tabs" becomes
        // CUSTOM_TABS.
        ConfigManager.sessionInfo.browserMode = BrowserMode.valueOf(mode.uppercase())
        return ConfigManager.sessionInfo.browserMode.name
    }

    fun setCheckoutServiceMode(isEnabled: Boolean): Boolean {
        ConfigManager.sessionInfo.isCheckoutServiceEnabled = isEnabled
        return isEnabled
    }

    fun reportError(logEvent: LogEvent, analyticsEvent: SdkAnalyticsEvent, error: SdkError, data: String?, debug: Boolean) {
        Logger.log(logEvent, error)
        isClosing = true
        // Debug-only errors stop after the log unless debug mode is on; isClosing is set either
        // way.
        if (debug && !ConfigManager.sessionInfo.isDebugEnabled) return
        AnalyticsTracker.track(analyticsEvent, data)
        callback.onPurchaseFailed(error, data)
    }

    fun onDeeplinkSuccess(details: String?) {
        isClosing = true
        AnalyticsTracker.track(
            SdkAnalyticsEvent.EventPaymentStatus(purchaseId, SdkAnalyticsEvent.PaymentStatus.SUCCESS), details
        )
        callback.onPurchaseSuccess(details)
    }

    companion object {
        /**
         * Null until a controller is assigned; the actions and handlers look it up here.
         */
        @Volatile var instance: CheckoutController? = null
        val lock = Any()

        fun attach(controller: CheckoutController) {
            controller.pluginCallback = PluginResultHandler()
        }
    }
}
