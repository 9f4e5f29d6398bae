/*
 * Order status and optional details parsed from the confirm answer.
 */
package com.solvivo.paymentlinks.network.data.dto.response

data class ConfirmOrderResponseDTO(val status: String, val details: String?)
