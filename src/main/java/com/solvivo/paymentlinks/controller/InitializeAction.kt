/*
 * Validates the boot configuration and, on success, builds and publishes a new checkout controller
 * with the built-in deeplink and browser plugins. It implements Function0, so BridgeAPI can pass
 * it straight to wrap as a () -> Unit action; exceptions thrown here therefore become
 * BootInitializationError there, while validation failures are reported directly through the
 * callback.
 */
package com.solvivo.paymentlinks.controller

import android.content.Context
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.browser.BrowserPlugin
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.BootConfigValidator
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.deeplink.DeeplinkPlugin
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.validation.BootConfigFailure
import com.solvivo.paymentlinks.validation.BootConfigSuccess

/**
 * Initializes the checkout controller with the given configuration.
 *
 * @param context the application context.
 * @param configModel configuration model.
 * @param customerId the Id of the client/player.
 * @param callback callback interface.
 *
 */
class InitializeAction(
    private val context: Context, // TODO: use applicationContext instead of context?
    private val configModel: ConfigModel,
    private val customerId: String,
    private val callback: ICheckoutPurchase
) : Function0<Unit> {

    override fun invoke() {
        // Holds the controller's shared lock for the whole initialization, so two concurrent init
        // calls cannot interleave config loading and instance replacement.
        synchronized(CheckoutController.lock) {
            // Logging
            Logger.log(logEvent = LogEvent.LogBootConfig(configModel))

            // Validations
            val bootConfigResult =
                BootConfigValidator.validate(configModel, customerId)

            when (bootConfigResult) {
                is BootConfigFailure -> {
                    Logger.log(
                        logEvent = LogEvent.LogBootConfigFail(configModel, bootConfigResult.error.type.message),
                        error = bootConfigResult.error.type
                    )
                    // A validation failure returns without touching ConfigManager or the current
                    // controller, so an instance from an earlier successful init stays in place.
                    callback.onInitializeFailed(bootConfigResult.error.type)
                }
                is BootConfigSuccess -> {
                    // Creates new instance
                    val instance = CheckoutController().apply {
                        this.context = this@InitializeAction.context
                        this.callback = this@InitializeAction.callback
                    }

                    // Config Init
                    ConfigManager.load(_context = context, config = configModel, customerId = customerId)

                    // Marks as initialized
                    CheckoutController.attach(instance)
                    // Config is loaded before the instance is published, so code that checks
                    // instance and then reads ConfigManager.sessionInfo, such as getSdkVersion,
                    // sees the new session.
                    CheckoutController.instance = instance

                    // Register plugins
                    instance.registerPlugin(DeeplinkPlugin())
                    // Plugins are registered after the instance is published; if registration
                    // throws, the instance stays set while wrap reports BootInitializationError.
                    instance.registerPlugin(BrowserPlugin())
                }
            }

        }
    }
}
