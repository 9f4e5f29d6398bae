/*
 * Turns an SdkError into a call on one ICheckoutPurchase method, so the same error can go to the
 * init, purchase or price-point failure callback.
 */
package com.solvivo.paymentlinks.controller

import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase

class InitCallbackAdapter(private val callback: ICheckoutPurchase) : Function1<SdkError, Unit> {
    override fun invoke(error: SdkError) = callback.onInitializeFailed(error)
}

open class OpenCheckoutCallbackAdapter(private val callback: ICheckoutPurchase) : Function1<SdkError, Unit> {
    /**
     * Purchase failures from here carry no data.
     */
    override fun invoke(error: SdkError) = callback.onPurchaseFailed(error, null)
}

/**
 * Adds nothing; routes errors exactly as its parent does.
 */
class LegacyOpenCheckoutCallbackAdapter(callback: ICheckoutPurchase) : OpenCheckoutCallbackAdapter(callback)

class CheckoutCallbackAdapter(private val callback: ICheckoutPurchase) : Function1<SdkError, Unit> {
    override fun invoke(error: SdkError) = callback.onPricePointsFailed(error)
}
