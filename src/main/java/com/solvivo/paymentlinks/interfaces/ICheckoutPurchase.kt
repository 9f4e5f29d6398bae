/*
 * Each outcome of init, price points and purchase has its own method; the price-point ones are
 * called from an IO coroutine.
 */
package com.solvivo.paymentlinks.interfaces

import com.solvivo.paymentlinks.constants.SdkError

/** The caller's callback for the checkout flow. */
interface ICheckoutPurchase {
    fun onInitializeFailed(error: SdkError)
    fun onPricePointsReceived(pricePoints: String)
    fun onPricePointsFailed(error: SdkError)
    fun onPurchaseSuccess(details: String?)
    fun onPurchaseFailed(error: SdkError, data: String?)
}
