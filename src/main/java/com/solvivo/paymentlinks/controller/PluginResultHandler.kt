/*
 * Turns the outcome of a checkout plugin task into analytics, callbacks and, when no outcome is
 * given, a server-side order confirmation. A non-null deeplink response is dispatched on its
 * status string to error reporting or to the controller's success path. A null response starts a
 * ConfirmOrderCall in the controller's scope, guarded by the controller's isClosing flag. Every
 * path reads CheckoutController.instance and does nothing when it is null.
 */
package com.solvivo.paymentlinks.controller

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.call.ConfirmOrderCall
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import com.solvivo.paymentlinks.plugins.DeeplinkOrderResponse
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import com.solvivo.paymentlinks.request.ConfirmOrderRequestBuilder
import com.solvivo.paymentlinks.tracking.AnalyticsTracker

/**
 * Handles the results reported by checkout plugins and forwards them to the checkout controller.
 */
internal class PluginResultHandler : ICheckoutPluginCallback {

    override fun onCheckoutPluginTaskFinished(
        plugin: ICheckoutPlugin,
        response: DeeplinkOrderResponse?
    ) {
        // Results that arrive while no controller exists, for example before init succeeds, are
        // dropped without logging.
        val instance = CheckoutController.instance ?: return
        Logger.log(
            message = "onPluginTaskCompleted(): deeplink response - $response",
            function = "CheckoutController.onPluginTaskCompleted"
        )

        if (response != null) {
            Logger.log(
                message = "validateDeeplinkOrder(): $response",
                function = "CheckoutController.validateDeeplinkOrder"
            )

            // Only the exact lowercase strings cancel, fail and success are handled; any other
            // status, such as CANCEL, is logged above and otherwise ignored.
            when (response.status) {
                "cancel" -> {
                    // A cancel counts as a close from the checkout UI and is tracked as
                    // CANCELED_VIA_AC_UI, while fail and success both count as automatic closes.
                    AnalyticsTracker.track(
                        SdkAnalyticsEvent.EventCheckoutClosed(
                            purchaseId = instance.currentPurchaseId(),
                            closedReason = SdkAnalyticsEvent.CheckoutClosedReason.CANCELED_VIA_AC_UI
                        ),
                        null
                    )

                    val err = SdkError.ChargeCanceled
                    // A cancellation goes through the error path as ChargeCanceled, with the
                    // response details attached as data and debug off.
                    instance.reportError(
                        logEvent = LogEvent.LogCheckoutDeeplinkCallbackFail(err.message),
                        analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
                            purchaseId = instance.currentPurchaseId(),
                            status = SdkAnalyticsEvent.PaymentStatus.CANCELED
                        ),
                        error = err,
                        data = response.details,
                        debug = false
                    )
                }
                "fail" -> {
                    AnalyticsTracker.track(
                        SdkAnalyticsEvent.EventCheckoutClosed(
                            purchaseId = instance.currentPurchaseId(),
                            closedReason = SdkAnalyticsEvent.CheckoutClosedReason.CLOSED_AUTOMATICALLY
                        ),
                        null
                    )

                    val err = SdkError.ChargeFailed
                    // A failure maps to ChargeFailed and a FAILED payment status and is otherwise
                    // reported exactly like a cancel.
                    instance.reportError(
                        logEvent = LogEvent.LogCheckoutDeeplinkCallbackFail(err.message),
                        analyticsEvent = SdkAnalyticsEvent.EventPaymentStatus(
                            purchaseId = instance.currentPurchaseId(),
                            status = SdkAnalyticsEvent.PaymentStatus.FAILED
                        ),
                        error = err,
                        data = response.details,
                        debug = false
                    )
                }
                "success" -> {
                    AnalyticsTracker.track(
                        SdkAnalyticsEvent.EventCheckoutClosed(
                            purchaseId = instance.currentPurchaseId(),
                            closedReason = SdkAnalyticsEvent.CheckoutClosedReason.CLOSED_AUTOMATICALLY
                        ),
                        null
                    )

                    // A success is handed to the controller with the response details; the log
                    // comes after it, so a handler that throws skips the log.
                    instance.onDeeplinkSuccess(response.details)
                    Logger.log(
                        LogEvent.LogCheckoutDeeplinkCallbackSuccess(response.details)
                    )
                }
            }
        } else {
            // No response from the plugin: confirm the order with the server
            val validation = ConfigManager.bootResponse?.settings?.network?.orderValidation
            // The validation settings come through a null-safe chain, so rate, timeout and retry
            // are logged as null when the boot response or any level below it is missing.
            Logger.log(LogEvent.LogOrderValidationStart(
                bid = ConfigManager.merchantId,
                rate = validation?.rate,
                timeout = validation?.timeout,
                retry = validation?.retry
            ))

            // Already validating, no action required
            if (instance.isClosing) return

            // The isClosing check above returns before tracking, so while the flag stays set,
            // repeated null responses record the browser-close event and start confirmation only
            // once.
            AnalyticsTracker.track(
                SdkAnalyticsEvent.EventCheckoutClosed(
                    purchaseId = instance.currentPurchaseId(),
                    closedReason = SdkAnalyticsEvent.CheckoutClosedReason.CLOSED_VIA_BROWSER_CLOSE
                ),
                null
            )

            // The flag is set before the request is built and executed, so a second null response
            // that arrives in the meantime hits the early return.
            instance.isClosing = true
            // The current purchase id is sent as the confirm token together with the session's
            // customer id.
            val requestDTO = ConfirmOrderRequestDTO(
                confirmToken = instance.currentPurchaseId(),
                customerId = ConfigManager.sessionInfo.customerId
            )
            // let returns the configured ConfirmOrderCall, which is then executed in the
            // controller's coroutine scope; the success, error and finally handlers are all
            // registered before execute.
            ConfirmOrderRequestBuilder().build(requestDTO).let { httpRequest ->
                ConfirmOrderCall(httpRequest).apply {
                    onSuccess(ConfirmOrderOnSuccess)
                    onError(ConfirmOrderOnError(instance = instance))
                    onFinally(
                        ConfirmOrderOnFinally(
                            instance = instance, requestDTO = requestDTO
                        )
                    )
                }
            }.execute(instance.scope)
        }
    }

    /**
     * Errors reported by a plugin are forwarded to the controller with no data; when no controller
     * exists they are dropped.
     */
    override fun onError(logEvent: LogEvent, event: SdkAnalyticsEvent, sdkError: SdkError, debug: Boolean) {
        CheckoutController.instance?.reportError(
            logEvent = logEvent,
            analyticsEvent = event,
            error = sdkError,
            data = null,
            debug = debug
        )
    }
}
