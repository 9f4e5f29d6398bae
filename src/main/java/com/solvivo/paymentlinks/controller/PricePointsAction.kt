/*
 * Builds the price-points URL with the encoded merchant id, then sends it on the controller's IO
 * scope; the raw body goes to onPricePointsReceived and any exception to onPricePointsFailed as
 * UnknownError.
 */
package com.solvivo.paymentlinks.controller

import android.net.Uri
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.network.HttpRequest
import kotlinx.coroutines.launch

/** Fetches the merchant's price points from the checkout server. */
object PricePointsAction : Function0<Unit> {
    override fun invoke() {
        // Throws at once, not inside the coroutine, when there is no controller.
        val instance = checkNotNull(CheckoutController.instance) { "SDK not initialized" }
        val url = "${ConfigManager.config?.apiUrl}/price-points?merchantId=${Uri.encode(ConfigManager.merchantId)}"
        instance.scope.launch {
            val pricePoints = try {
                HttpRequest(url).send()
            } catch (e: Exception) {
                Logger.log(message = e.message, function = "PricePointsAction", throwable = e)
                // Returns from the coroutine, so only the failure callback runs; both callbacks
                // arrive off the main thread.
                return@launch CheckoutCallbackAdapter(instance.callback)(SdkError.UnknownError)
            }
            instance.callback.onPricePointsReceived(pricePoints)
        }
    }
}
