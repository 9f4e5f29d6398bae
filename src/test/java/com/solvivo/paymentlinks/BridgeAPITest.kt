/*
 * Robolectric tests of the BridgeAPI entry point against a local CheckoutServerStub, covering
 * init, checkout through deeplink and browser, order confirmation, crash reporting, price points
 * and settings. Callbacks are recorded as strings in a blocking queue because many arrive from IO
 * threads, and each test first resets the controller singleton and the session.
 */
package com.solvivo.paymentlinks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CheckoutServerStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BridgeAPITest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = CheckoutServerStub()
    private val api = BridgeAPI()
    private val calls = LinkedBlockingQueue<String>()
    /**
     * When set, the next onPurchaseFailed throws once after recording its call.
     */
    private var failOnce = false
    private val callback = object : ICheckoutPurchase {
        override fun onInitializeFailed(error: SdkError) { calls.add("initFailed $error") }
        override fun onPricePointsReceived(pricePoints: String) { calls.add("pricePoints $pricePoints") }
        override fun onPricePointsFailed(error: SdkError) { calls.add("pricePointsFailed $error") }
        override fun onPurchaseSuccess(details: String?) { calls.add("success $details") }
        override fun onPurchaseFailed(error: SdkError, data: String?) {
            calls.add("failed $error $data")
            if (failOnce) { failOnce = false; error("callback broke") }
        }
    }
    private val opened = LinkedBlockingQueue<String>()
    /**
     * Records each URL it is opened with, to check that registered plugins take part.
     */
    private val probe = object : ICheckoutPlugin {
        override val type = "probe"
        override fun onCheckoutOpened(context: Context, url: String, callback: ICheckoutPluginCallback) { opened.add(url) }
    }

    @Before
    fun reset() {
        // ConfigManager and the singleton outlive a test, so they are cleared here.
        CheckoutController.instance = null
        ConfigManager.sessionInfo = SessionInfo()
    }

    @After
    fun stop() = server.stop()

    private fun init(customerId: String = "player-1", apiUrl: String = server.url) =
        api.init(app, ConfigModel("merchant-1", apiUrl, "1.2.3"), customerId, callback)

    /**
     * Null after five seconds with no call.
     */
    private fun next() = calls.poll(5, TimeUnit.SECONDS)

    /**
     * Building and resuming an activity drives the plugins' resume waits; a link becomes the
     * intent data.
     */
    private fun resume(link: String? = null) =
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()

    private fun waitFor(condition: () -> Boolean) {
        // Checks up to 50 times at 100 ms, then fails, showing the paths the server got.
        repeat(50) { if (condition()) return else Thread.sleep(100) }
        fail(server.received.toString())
    }

    @Test
    fun initLoadsBootSettingsAndRegistersPlugins() {
        server.rate = 25
        init()
        assertNotNull(CheckoutController.instance)
        val validation = ConfigManager.bootResponse!!.settings!!.network!!.orderValidation!!
        // The stub answers timeout 2000 and retry 2; rate is set above.
        assertEquals("25 2000 2", "${validation.rate} ${validation.timeout} ${validation.retry}")
        // Built-in plugins come first in registration order, then the probe.
        assertEquals(listOf("deeplink", "browser", "probe"), api.registerPlugin(probe))

        CheckoutController.instance = null
        // A whitespace id fails validation before any controller is made.
        init(customerId = " ")
        assertEquals("initFailed InvalidCustomerId", next())
        assertNull(CheckoutController.instance)

        server.stop()
        // With the server down, the boot request fails.
        init()
        assertEquals("initFailed BootInitializationError", next())
        assertNull(CheckoutController.instance)
    }

    @Test
    fun openCheckoutStartsBrowserOnlyAfterInit() {
        init(customerId = "")
        next()
        // With no controller, the call is reported as a purchase failure, not thrown.
        api.openCheckout("p1", URL)
        assertEquals("failed UnknownError null", next())
        init()
        api.openCheckout("p1", URL)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to URL, intent.action to intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun legacyOpenCheckoutAddsSessionToken() {
        init()
        api.openCheckout("token-1", "p1", URL)
        // The legacy overload takes the token first and appends it as a query parameter.
        assertEquals("$URL?sessionToken=token-1", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun deeplinkResultEndsCheckoutOnce() {
        init()
        // Each status maps to one outcome, success or a failure with ChargeCanceled or
        // ChargeFailed, with details D in each.
        for ((status, expected) in listOf("success" to "success D", "cancel" to "failed ChargeCanceled D", "fail" to "failed ChargeFailed D")) {
            api.openCheckout("p-$status", URL)
            resume("game://checkout?status=$status&details=D")
            assertEquals(expected, next())
        }
        // No second callback follows, though the browser plugin also sees each resume.
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS))
        waitFor { server.received.count { it.startsWith("/events") } == 6 }
        // A deeplink result needs no order confirmation.
        assertTrue(server.received.none { it.startsWith("/orders/confirm") })
    }

    @Test
    fun browserClosedConfirmsOrderWithServer() {
        init()
        api.openCheckout("p1", URL)
        resume()
        // A plain resume means the browser closed; with no paid order, the stub's confirm fails
        // each time, and the three requests match retry 2.
        assertEquals("failed ChargeFailed null", next())
        assertEquals(3, server.received.count { it.startsWith("/orders/confirm") })
        // Once the stub holds a paid receipt for p2, the confirm succeeds and its details reach
        // the caller.
        server.paid["p2"] = "receipt-2"
        api.openCheckout("p2", URL)
        resume()
        assertEquals("success receipt-2", next())
    }

    @Test
    fun missingBrowserFailsCheckout() {
        // Robolectric now throws ActivityNotFoundException when no activity resolves the intent.
        shadowOf(app).checkActivities(true)
        init()
        api.openCheckout("p1", URL)
        assertEquals("failed BrowserNotFound null", next())
    }

    @Test
    fun throwingCallbackIsReportedAsCrash() {
        init()
        api.registerPlugin(object : ICheckoutPlugin {
            override val type = "broken"
            override fun onCheckoutOpened(context: Context, url: String, callback: ICheckoutPluginCallback) = error("plugin broke")
        })
        failOnce = true
        api.openCheckout("p1", URL)
        // Two UnknownError failures are expected, one after the plugin throws and one after the
        // callback does, and both messages must appear in a crash report.
        assertEquals(listOf("failed UnknownError null", "failed UnknownError null"), listOf(next(), next()))
        waitFor { server.received.any { it.startsWith("/crashes") && "plugin broke" in it && "callback broke" in it } }
    }

    @Test
    fun pricePointsComeFromServer() {
        init(customerId = "")
        // Before a successful init, the price-point request fails.
        next()
        api.getPricePoints()
        assertEquals("pricePointsFailed UnknownError", next())
        // The stub serves price points keyed by merchant id.
        server.pricePoints["merchant-1"] = """[{"id":"gems"}]"""
        init()
        api.getPricePoints()
        assertEquals("""pricePoints [{"id":"gems"}]""", next())
        server.pricePoints.clear()
        // With the entry cleared, the request fails again.
        api.getPricePoints()
        assertEquals("pricePointsFailed UnknownError", next())
    }

    @Test
    fun sdkVersionNeedsController() {
        // A stopped stub's URL makes boot fail, so there is no controller and no version.
        init(apiUrl = CheckoutServerStub().apply { stop() }.url)
        assertNull(api.getSdkVersion())
        init()
        assertEquals("1.2.3", api.getSdkVersion())
    }

    @Test
    fun settingsAreStoredOnlyWithController() {
        // Before init, the setters return false and the others null.
        assertFalse(api.setDebugMode(true) || api.setPortraitOrientationLock(true) || api.setCheckoutServiceMode(true))
        assertNull(api.registerPlugin(probe) ?: api.checkCapabilities() ?: api.setBrowserMode("custom_tabs"))
        init()
        assertTrue(api.setDebugMode(true) && api.setPortraitOrientationLock(true) && api.setCheckoutServiceMode(true))
        ConfigManager.sessionInfo.run { assertTrue(isDebugEnabled && isPortraitLockEnabled && isCheckoutServiceEnabled) }
        // Robolectric resolves no https view intent until one is added.
        assertEquals(false, api.checkCapabilities())
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), ResolveInfo())
        assertEquals(true, api.checkCapabilities())
    }

    @Test
    fun browserModeAndPluginsApplyToNextCheckout() {
        init()
        // An unknown mode name gives null.
        assertNull(api.setBrowserMode("kiosk"))
        assertEquals("CUSTOM_TABS", api.setBrowserMode("custom_tabs"))
        api.registerPlugin(probe)
        api.openCheckout("p1", URL)
        // Custom Tabs mode adds the session extra to the browser intent, and the probe gets the
        // same URL.
        assertTrue(shadowOf(app).nextStartedActivity.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        assertEquals(URL, opened.poll())
    }

    companion object {
        const val URL = "https://pay.example/checkout/1"
    }
}
