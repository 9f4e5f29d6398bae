/*
 * Analytics events as a name plus a property map; enum values go in by name, and AnalyticsTracker
 * merges the map into the posted JSON body.
 */
package com.solvivo.paymentlinks.constants

sealed class SdkAnalyticsEvent(val name: String, val properties: Map<String, Any?>) {
    /**
     * E.g. closedReason becomes "CLOSED_AUTOMATICALLY".
     */
    class EventCheckoutClosed(purchaseId: String?, closedReason: CheckoutClosedReason) :
        SdkAnalyticsEvent("checkout_closed", mapOf("purchaseId" to purchaseId, "closedReason" to closedReason.name))
    class EventPaymentStatus(purchaseId: String?, status: PaymentStatus) :
        SdkAnalyticsEvent("payment_status", mapOf("purchaseId" to purchaseId, "status" to status.name))

    enum class CheckoutClosedReason { CANCELED_VIA_AC_UI, CLOSED_AUTOMATICALLY, CLOSED_VIA_BROWSER_CLOSE }
    enum class PaymentStatus { SUCCESS, CANCELED, FAILED }
}
