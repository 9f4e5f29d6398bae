/*
 * Checks a boot config before any network call and returns success or the first failing check.
 */
package com.solvivo.paymentlinks.constants

import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.validation.BootConfigFailure
import com.solvivo.paymentlinks.validation.BootConfigResult
import com.solvivo.paymentlinks.validation.BootConfigSuccess

object BootConfigValidator {
    /**
     * Merchant id is checked first, so when both are blank the result is InvalidMerchantId;
     * isBlank also rejects whitespace such as " ".
     */
    fun validate(config: ConfigModel, customerId: String): BootConfigResult = when {
        config.merchantId.isBlank() -> BootConfigFailure(BootConfigFailure.Error(SdkError.InvalidMerchantId))
        customerId.isBlank() -> BootConfigFailure(BootConfigFailure.Error(SdkError.InvalidCustomerId))
        else -> BootConfigSuccess
    }
}
