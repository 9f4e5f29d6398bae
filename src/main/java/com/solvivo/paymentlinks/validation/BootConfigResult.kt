/*
 * Outcome of BootConfigValidator: success, or a failure wrapping the SdkError.
 */
package com.solvivo.paymentlinks.validation

import com.solvivo.paymentlinks.constants.SdkError

sealed class BootConfigResult

object BootConfigSuccess : BootConfigResult()

class BootConfigFailure(val error: Error) : BootConfigResult() {
    class Error(val type: SdkError)
}
