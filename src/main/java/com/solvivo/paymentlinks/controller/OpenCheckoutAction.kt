/*
 * Opens a checkout on the current controller and throws IllegalStateException when none exists.
 */
package com.solvivo.paymentlinks.controller

import android.net.Uri

open class OpenCheckoutAction(private val purchaseId: String, private val url: String) : Function0<Unit> {
    override fun invoke() = checkNotNull(CheckoutController.instance) { "SDK not initialized" }.openCheckout(purchaseId, url)
}

class LegacyOpenCheckoutAction(purchaseId: String, url: String, sessionToken: String) : OpenCheckoutAction(
    purchaseId, Uri.parse(url).buildUpon().appendQueryParameter("sessionToken", sessionToken).build().toString()
)
