/*
 * Starts a view intent for the checkout URL, marked as Custom Tabs when the session asks for it,
 * then waits on a ResumeWaiter; the first resumed activity of the app finishes the task. A launch
 * that no activity can handle reports BrowserNotFound with a failed payment status instead, and no
 * wait starts.
 */
package com.solvivo.paymentlinks.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.controller.CheckoutController
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import com.solvivo.paymentlinks.plugins.ResumeWaiter

/** Opens the checkout in a browser and reports null once the app is back (the browser closed). */
class BrowserPlugin : ICheckoutPlugin {
    override val type = "browser"
    /**
     * One waiter per plugin, so a new checkout drops the wait left from the previous one.
     */
    private val waiter = ResumeWaiter()

    override fun onCheckoutOpened(context: Context, url: String, callback: ICheckoutPluginCallback) {
        // NEW_TASK is needed to start an activity from a context that is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (ConfigManager.sessionInfo.browserMode == BrowserMode.CUSTOM_TABS) {
            // Browsers that support Custom Tabs treat the presence of this session extra, even
            // with a null binder, as a Custom Tabs request.
            intent.putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            callback.onError(
                LogEvent.LogBrowserOpenFail(e.message),
                SdkAnalyticsEvent.EventPaymentStatus(
                    CheckoutController.instance?.currentPurchaseId(), SdkAnalyticsEvent.PaymentStatus.FAILED
                ),
                SdkError.BrowserNotFound,
                debug = false
            )
            return
        }
        waiter.start(context) { callback.onCheckoutPluginTaskFinished(this, null) }
    }
}
