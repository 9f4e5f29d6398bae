/*
 * Status and optional details read from a checkout deeplink.
 */
package com.solvivo.paymentlinks.plugins

data class DeeplinkOrderResponse(val status: String, val details: String?)
