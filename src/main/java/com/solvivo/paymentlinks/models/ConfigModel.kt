package com.solvivo.paymentlinks.models

/**
 * Merchant id, server base URL and engine SDK version given at init.
 */
data class ConfigModel(val merchantId: String, val apiUrl: String, val engineSdkVersion: String?)
