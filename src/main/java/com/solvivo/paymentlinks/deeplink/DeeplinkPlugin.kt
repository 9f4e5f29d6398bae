/*
 * Waits for a resumed activity whose intent data has a status query parameter, then reports its
 * status and details to the plugin callback; other resumes are ignored, and the wait goes on.
 */
package com.solvivo.paymentlinks.deeplink

import android.content.Context
import com.solvivo.paymentlinks.plugins.DeeplinkOrderResponse
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import com.solvivo.paymentlinks.plugins.ResumeWaiter

/** Reports the checkout's result that the app receives as a deeplink (`?status=..&details=..`). */
class DeeplinkPlugin : ICheckoutPlugin {
    override val type = "deeplink"
    private val waiter = ResumeWaiter()

    override fun onCheckoutOpened(context: Context, url: String, callback: ICheckoutPluginCallback) {
        waiter.start(context, { it.intent?.data?.getQueryParameter("status") != null }) {
            val data = it.intent.data!!
            // status is non-null because the accept check required it; details may be null.
            callback.onCheckoutPluginTaskFinished(
                this, DeeplinkOrderResponse(data.getQueryParameter("status")!!, data.getQueryParameter("details"))
            )
        }
    }
}
