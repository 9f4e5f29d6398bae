/*
 * Shared state read across the SDK; ensureInitialized creates the session and crash handler once,
 * and load, which needs sessionInfo already created, stores the config and fetches the boot
 * settings.
 */
package com.solvivo.paymentlinks.config

import android.content.Context
import android.net.Uri
import com.solvivo.paymentlinks.models.BootResponse
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.network.HttpRequest
import org.json.JSONObject

/** Holds the SDK's session, config and boot settings. */
object ConfigManager {
    lateinit var sessionInfo: SessionInfo
    lateinit var crashHandler: CrashHandler
    var bootResponse: BootResponse? = null
    var config: ConfigModel? = null
    val merchantId get() = config?.merchantId
    var context: Context? = null

    fun ensureInitialized() {
        if (!::sessionInfo.isInitialized) sessionInfo = SessionInfo()
        if (!::crashHandler.isInitialized) crashHandler = CrashHandler()
    }

    fun load(_context: Context, config: ConfigModel, customerId: String) {
        // Keeps the application context, so no Activity is held here.
        context = _context.applicationContext
        this.config = config
        sessionInfo.customerId = customerId
        sessionInfo.engineSdkVersion = config.engineSdkVersion
        // Blocking request on the caller's thread; a network or JSON error is thrown to the caller
        // and leaves bootResponse unchanged, though config and customerId are already set.
        val body = HttpRequest("${config.apiUrl}/boot?merchantId=${Uri.encode(config.merchantId)}").send()
        bootResponse = BootResponse(JSONObject(body))
    }
}
