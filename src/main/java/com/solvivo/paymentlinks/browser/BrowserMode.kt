/*
 * Picks how BrowserPlugin opens the checkout: a plain view intent or Custom Tabs.
 */
package com.solvivo.paymentlinks.browser

enum class BrowserMode { EXTERNAL, CUSTOM_TABS }
