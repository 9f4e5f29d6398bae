package com.solvivo.paymentlinks

import android.content.Context
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.config.SessionInfo
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.controller.CheckoutController
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.plugins.ICheckoutPlugin
import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CheckoutServerStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BridgeAPITest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = CheckoutServerStub()
    private val api = BridgeAPI()
    private val calls = LinkedBlockingQueue<String>()
    private val callback = object : ICheckoutPurchase {
        override fun onInitializeFailed(error: SdkError) { calls.add("initFailed $error") }
        override fun onPricePointsReceived(pricePoints: String) { calls.add("pricePoints $pricePoints") }
        override fun onPricePointsFailed(error: SdkError) { calls.add("pricePointsFailed $error") }
        override fun onPurchaseSuccess(details: String?) { calls.add("success $details") }
        override fun onPurchaseFailed(error: SdkError, data: String?) { calls.add("failed $error $data") }
    }
    private val opened = LinkedBlockingQueue<String>()
    private val probe = object : ICheckoutPlugin {
        override val type = "probe"
        override fun onCheckoutOpened(context: Context, url: String, callback: ICheckoutPluginCallback) { opened.add(url) }
    }

    @Before
    fun reset() {
        CheckoutController.instance = null
        ConfigManager.sessionInfo = SessionInfo()
    }

    @After
    fun stop() = server.stop()

    private fun init(customerId: String = "player-1", apiUrl: String = server.url) =
        api.init(app, ConfigModel("merchant-1", apiUrl, "1.2.3"), customerId, callback)

    private fun next() = calls.poll(5, TimeUnit.SECONDS)

    @Test
    fun initLoadsBootSettingsAndRegistersPlugins() {
        server.rate = 25
        init()
        assertNotNull(CheckoutController.instance)
        val validation = ConfigManager.bootResponse!!.settings!!.network!!.orderValidation!!
        assertEquals("25 2000 2", "${validation.rate} ${validation.timeout} ${validation.retry}")
        assertEquals(listOf("deeplink", "browser", "probe"), api.registerPlugin(probe))

        CheckoutController.instance = null
        init(customerId = " ")
        assertEquals("initFailed InvalidCustomerId", next())
        assertNull(CheckoutController.instance)

        server.stop()
        init()
        assertEquals("initFailed BootInitializationError", next())
        assertNull(CheckoutController.instance)
    }
}
