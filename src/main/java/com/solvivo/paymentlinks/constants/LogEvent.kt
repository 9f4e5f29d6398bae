/*
 * Log messages, each built once from its constructor arguments into message, which Logger.log
 * prints.
 */
package com.solvivo.paymentlinks.constants

import com.solvivo.paymentlinks.models.ConfigModel

sealed class LogEvent(val message: String) {
    /**
     * The config's data-class toString, with merchant id, API URL and engine version, goes into
     * the message.
     */
    class LogBootConfig(config: ConfigModel) : LogEvent("Boot config: $config")
    class LogBootConfigFail(config: ConfigModel, reason: String) : LogEvent("Boot config failed: $reason, $config")
    class LogCheckoutDeeplinkCallbackFail(reason: String) : LogEvent("Deeplink callback failed: $reason")
    class LogCheckoutDeeplinkCallbackSuccess(details: String?) : LogEvent("Deeplink callback success: $details")
    /**
     * Null values print as text, e.g. LogOrderValidationStart(null, 25, 2000, 2) gives "Order
     * validation start: bid=null rate=25 timeout=2000 retry=2".
     */
    class LogOrderValidationStart(bid: String?, rate: Long?, timeout: Long?, retry: Int?) :
        LogEvent("Order validation start: bid=$bid rate=$rate timeout=$timeout retry=$retry")
    class LogOrderValidationFail(reason: String?) : LogEvent("Order validation failed: $reason")
    class LogBrowserOpenFail(reason: String?) : LogEvent("Browser open failed: $reason")
}
