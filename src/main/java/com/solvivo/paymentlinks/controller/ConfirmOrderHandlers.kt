/*
 * The actions given to ConfirmOrderCall: success reports only a paid order, error reports the
 * purchase as failed, and finally clears isClosing and logs the end.
 */
package com.solvivo.paymentlinks.controller

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import com.solvivo.paymentlinks.network.data.dto.response.ConfirmOrderResponseDTO

object ConfirmOrderOnSuccess : Function1<ConfirmOrderResponseDTO, Unit> {
    override fun invoke(response: ConfirmOrderResponseDTO) {
        // Any status other than "paid" reports nothing here, and since this reads the singleton,
        // it does nothing when none is set.
        if (response.status == "paid") CheckoutController.instance?.onDeeplinkSuccess(response.details)
    }
}

class ConfirmOrderOnError(private val instance: CheckoutController) : Function1<Throwable, Unit> {
    /**
     * debug = false, so reportError always reaches the caller's onPurchaseFailed.
     */
    override fun invoke(throwable: Throwable) = instance.reportError(
        logEvent = LogEvent.LogOrderValidationFail(throwable.message),
        analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
            instance.currentPurchaseId(), SdkAnalyticsEvent.PaymentStatus.FAILED
        ),
        error = SdkError.ChargeFailed,
        data = null,
        debug = false
    )
}

class ConfirmOrderOnFinally(
    private val instance: CheckoutController,
    private val requestDTO: ConfirmOrderRequestDTO
) : Function0<Unit> {
    override fun invoke() {
        instance.isClosing = false
        Logger.log(message = "Order validation ended: ${requestDTO.confirmToken}", function = "ConfirmOrderOnFinally")
    }
}
