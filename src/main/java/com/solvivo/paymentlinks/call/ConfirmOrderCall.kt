/*
 * The three actions are set before execute and run on the coroutine launched in the given scope;
 * the answer's JSON becomes a ConfirmOrderResponseDTO for the success action, any send or parse
 * failure goes to the error action, and the finally action runs last.
 */
package com.solvivo.paymentlinks.call

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.network.HttpRequest
import com.solvivo.paymentlinks.network.data.dto.response.ConfirmOrderResponseDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Confirms an order with the checkout server, with the tries, spacing and timeout of the boot settings. */
class ConfirmOrderCall(private val httpRequest: HttpRequest) {
    private var successAction: (ConfirmOrderResponseDTO) -> Unit = {}
    private var errorAction: (Throwable) -> Unit = {}
    private var finallyAction: () -> Unit = {}

    fun onSuccess(action: (ConfirmOrderResponseDTO) -> Unit) { successAction = action }
    fun onError(action: (Throwable) -> Unit) { errorAction = action }
    fun onFinally(action: () -> Unit) { finallyAction = action }

    fun execute(scope: CoroutineScope) = scope.launch {
        val validation = ConfigManager.bootResponse?.settings?.network?.orderValidation
        var tries = 0
        var result: Result<String>
        do {
            // Waits rate ms before each retry; without validation, retry counts as 0, so a second
            // pass never happens and the !! is not reached.
            if (tries++ > 0) delay(validation!!.rate)
            result = runCatching { httpRequest.send(validation?.timeout ?: HttpRequest.TIMEOUT) }
        } while (result.isFailure && tries <= (validation?.retry ?: 0))
        try {
            // A missing status makes getString throw, which goes to errorAction; details is null
            // when absent.
            result.mapCatching { JSONObject(it).run { ConfirmOrderResponseDTO(getString("status"), optString("details", null)) } }
                .fold(successAction, errorAction)
        } finally {
            finallyAction()
        }
    }
}
