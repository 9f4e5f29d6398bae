/*
 * Mutable per-session settings read by the controller and plugins; browserMode starts as EXTERNAL
 * and every flag as false.
 */
package com.solvivo.paymentlinks.config

import com.solvivo.paymentlinks.browser.BrowserMode

class SessionInfo {
    var customerId: String? = null
    var engineSdkVersion: String? = null
    var isDebugEnabled = false
    var isCheckoutServiceEnabled = false
    var isPortraitLockEnabled = false
    var browserMode = BrowserMode.EXTERNAL
}
