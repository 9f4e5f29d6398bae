package com.solvivo.paymentlinks.plugins

import android.content.Context

/** A plugin that takes part in each checkout and reports its result to the callback. */
interface ICheckoutPlugin {
    val type: String
    fun onCheckoutOpened(context: Context, url: String, callback: ICheckoutPluginCallback)
}
