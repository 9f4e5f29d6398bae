/*
 * Token and customer id sent to confirm an order.
 */
package com.solvivo.paymentlinks.network.data.dto.request

data class ConfirmOrderRequestDTO(val confirmToken: String?, val customerId: String?)
