/*
 * Tests the AndroidPrinter JavaScript interface that MainActivity registers on its WebView, with
 * debug mode on and off. With debug mode on, getDebugInfo reports the simulator state, printer
 * count and WebView settings. The simulator calls set DeviceSimulator, cache clearing schedules a
 * reload, and the onboarding call starts OnboardingActivityNew. With debug mode off, each of these
 * calls shows a refusal toast and changes nothing. DeviceSimulator is a shared object, so
 * resetSimulator clears it after every test.
 */
package com.restaurant.admin

import android.os.Looper
import android.webkit.WebView
import com.restaurant.admin.printer.PrinterConfigStore
import com.restaurant.admin.printer.PrinterJavaScriptInterface
import com.restaurant.admin.printer.SavedPrinter
import com.restaurant.admin.utils.DeviceSimulator
import com.restaurant.admin.utils.DeviceVendor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DebugBridgeTest {
    @After
    fun resetSimulator() {
        DeviceSimulator.enabled = false
        DeviceSimulator.vendor = null
    }

    /**
     * Reads the interface that the WebView's shadow recorded under the name AndroidPrinter.
     */
    private fun bridge(main: MainActivity) =
        shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidPrinter") as PrinterJavaScriptInterface

    private fun simulator(bridge: PrinterJavaScriptInterface) = JSONObject(bridge.getDebugInfo()).getString("deviceSimulator")

    @Test
    fun debugCallsWorkInDebugMode() {
        val main = openMain(debugMode = true)
        // One saved printer, so savedPrintersCount must read 1.
        PrinterConfigStore(main).savePrinters(listOf(SavedPrinter("p1", "10.0.0.9", 9100, "Bar", true)))
        val bridge = bridge(main)
        assertTrue(bridge.isDebugModeEnabled())
        val info = JSONObject(bridge.getDebugInfo())
        assertEquals("✅ 正常模式: 真实设备检测", info.getString("deviceSimulator"))
        assertEquals(1, info.getInt("savedPrintersCount"))
        assertEquals("LOAD_NO_CACHE", info.getString("webViewCacheMode"))
        assertTrue(info.has("webViewUserAgent"))

        // " Infinix", with a leading space and a capital letter, still maps to TECNO, as "tecno"
        // does.
        for ((code, vendor) in listOf("tecno" to DeviceVendor.TECNO, " Infinix" to DeviceVendor.TECNO, "xiaomi" to DeviceVendor.XIAOMI)) {
            bridge.enableDeviceSimulator(code)
            assertTrue(DeviceSimulator.enabled)
            assertEquals(vendor, DeviceSimulator.vendor)
            assertEquals("已模拟${vendor.displayName}设备", ShadowToast.getTextOfLatestToast())
            assertEquals("🧪 测试模式: 模拟${vendor.displayName}设备", simulator(bridge))
        }
        // An unknown brand shows a toast and keeps the previous vendor, XIAOMI.
        bridge.enableDeviceSimulator("nokia")
        assertEquals("无法识别的设备品牌: nokia", ShadowToast.getTextOfLatestToast())
        assertEquals(DeviceVendor.XIAOMI, DeviceSimulator.vendor)
        bridge.disableDeviceSimulator()
        assertFalse(DeviceSimulator.enabled)
        assertNull(DeviceSimulator.vendor)
        assertEquals("已恢复真实设备模式", ShadowToast.getTextOfLatestToast())
        assertEquals("✅ 正常模式: 真实设备检测", simulator(bridge))

        val web = shadowOf(main.findViewById<WebView>(R.id.webView))
        bridge.clearWebViewCache()
        assertTrue(web.wasClearCacheCalled() && web.didClearCacheIncludeDiskFiles() && web.wasClearHistoryCalled())
        assertEquals("✅ 缓存已清除，页面即将刷新", ShadowToast.getTextOfLatestToast())
        // The reload is posted 500 ms after clearing: there is none at 499 ms and exactly one at
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(0, web.reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, web.reloadInvocations)

        bridge.testOnboardingFlow()
        val started = startedActivity(main, OnboardingActivityNew::class.java)!!
        assertTrue(started.getBooleanExtra("from_device_simulator", false))
    }

    @Test
    fun debugCallsRefusedWhenDebugModeOff() {
        val main = openMain(debugMode = false)
        val bridge = bridge(main)
        assertFalse(bridge.isDebugModeEnabled())
        assertEquals("✅ 正常模式: 真实设备检测", simulator(bridge))
        val web = shadowOf(main.findViewById<WebView>(R.id.webView))
        bridge.clearWebViewCache()
        assertEquals("清除缓存仅在调试模式可用", ShadowToast.getTextOfLatestToast())
        assertFalse(web.wasClearCacheCalled())
        // Toasts are reset before each call, so a toast left by the previous call cannot satisfy
        // the check.
        for (call in listOf({ bridge.enableDeviceSimulator("tecno") }, bridge::disableDeviceSimulator, bridge::testOnboardingFlow)) {
            ShadowToast.reset()
            call()
            assertEquals("仅调试模式可用", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(DeviceSimulator.enabled)
        assertNull(DeviceSimulator.vendor)
        assertNull(startedActivity(main, OnboardingActivityNew::class.java))
    }
}
