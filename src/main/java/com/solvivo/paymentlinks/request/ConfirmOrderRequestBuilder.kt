/*
 * Builds the POST to /orders/confirm with the token and customer id as JSON.
 */
package com.solvivo.paymentlinks.request

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.network.HttpRequest
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import org.json.JSONObject

class ConfirmOrderRequestBuilder {
    /**
     * JSONObject.put with a null value removes the key, so a null field is left out.
     */
    fun build(dto: ConfirmOrderRequestDTO) = HttpRequest(
        "${ConfigManager.config?.apiUrl}/orders/confirm", "POST",
        JSONObject().put("confirmToken", dto.confirmToken).put("customerId", dto.customerId)
    )
}
