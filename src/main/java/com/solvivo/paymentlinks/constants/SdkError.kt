/*
 * Errors reported to the caller, each with a fixed numeric code and message; as data objects,
 * their toString is the bare name, such as "ChargeFailed".
 */
package com.solvivo.paymentlinks.constants

sealed class SdkError(val code: Int, val message: String) {
    data object UnknownError : SdkError(1, "Unknown error")
    data object BootInitializationError : SdkError(2, "SDK initialization failed")
    data object ChargeCanceled : SdkError(3, "Charge canceled")
    data object ChargeFailed : SdkError(4, "Charge failed")
    data object InvalidMerchantId : SdkError(5, "Invalid merchant id")
    data object InvalidCustomerId : SdkError(6, "Invalid customer id")
    data object BrowserNotFound : SdkError(7, "No browser found")
}
