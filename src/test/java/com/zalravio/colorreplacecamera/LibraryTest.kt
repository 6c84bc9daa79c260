/*
 * Robolectric tests for the helper classes the app relies on: the interstitial ad pool,
 * remote-config loading into UniqColorApplication's static limits, BitmapUtils resizing, rotation
 * and watermark text, filter configuration equality and reset, debounce, and the message routing
 * of ActivityHandler and CameraHandler. Suspend calls are started undispatched on a main-looper
 * scope. As a result, isCompleted right after the call shows whether the call suspended, and
 * AppHost.idle() lets the suspended ones finish. Private state such as the ad list and the
 * debounce job is reached by reflection.
 */
package com.zalravio.colorreplacecamera

import ads.InterstitialAdsManager
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.ExifInterface
import android.os.Looper
import android.os.Message
import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.newrendersurface.ActivityHandler
import com.bridetec.cameralib.newrendersurface.RecordingActivity
import com.bridetec.cameralib.recorder.ActivitySurfaceTexture
import com.bridetec.cameralib.recorder.CameraHandler
import com.bridetec.cameralib.utils.BitmapUtils
import com.bridetec.cameralib.utils.debounce
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zalravio.colorreplacecamera.filter.SplashFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // drawTextOnBitmap needs real drawing
class LibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Continuations posted to the main dispatcher run only when the test idles the main looper.
     */
    private val main = CoroutineScope(Dispatchers.Main)

    /**
     * Reads the manager's private ad list by reflection after each step, so the pool's contents
     * can be checked.
     */
    private fun pool(ads: InterstitialAdsManager) = InterstitialAdsManager::class.java
        .getDeclaredField("mListInterstitialAd").apply { isAccessible = true }.get(ads) as List<*>

    /**
     * UNDISPATCHED runs the block immediately, up to its first suspension, before launch returns.
     */
    private fun run(block: suspend () -> Unit) = main.launch(start = CoroutineStart.UNDISPATCHED) { block() }

    @Test
    fun interstitialShowTakesPooledAdAndReloads() {
        val ads = InterstitialAdsManager("unit")
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Showing with an empty pool completes at once. A load is left pending, and idling adds
        // one ad to the pool.
        assertTrue(run { ads.show(activity) }.isCompleted)
        assertTrue(pool(ads).isEmpty())
        AppHost.idle()
        assertEquals(1, pool(ads).size)

        // loadAd suspends until the looper is idled, after which the pool holds two ads.
        val load = run { ads.loadAd(app) }
        assertFalse(load.isCompleted)
        AppHost.idle()
        assertTrue(load.isCompleted)
        val (first, second) = pool(ads).map { it as InterstitialAd }

        // Showing takes the first pooled ad, attaches a full-screen callback to it, and leaves
        // only the second.
        assertTrue(run { ads.show(activity) }.isCompleted)
        assertNotNull(first.fullScreenContentCallback)
        assertEquals(listOf(second), pool(ads))

        // Showing the last ad empties the pool and suspends. After idling, the pool again holds
        // exactly one ad, which is a new one rather than the ad just shown.
        val last = run { ads.show(activity) }
        assertTrue(pool(ads).isEmpty())
        assertFalse(last.isCompleted)
        AppHost.idle()
        assertTrue(last.isCompleted)
        assertFalse(second in pool(ads))
        assertEquals(1, pool(ads).size)
    }

    @Test
    fun loadConfigReadsRemoteConfigXml() {
        val saved = UniqColorApplication.maxTimeVideoSeconds to UniqColorApplication.maxTimeVideoSecondsPro
        // Sentinel values 1 and 2 prove that loadConfig overwrote both limits. They are restored
        // in finally because these statics are shared with other tests, which expect 10 and 60.
        UniqColorApplication.maxTimeVideoSeconds = 1
        UniqColorApplication.maxTimeVideoSecondsPro = 2
        try {
            (app as UniqColorApplication).loadConfig()
            AppHost.idle()
            assertEquals(10L, UniqColorApplication.maxTimeVideoSeconds)
            assertEquals(60L, UniqColorApplication.maxTimeVideoSecondsPro)
        } finally {
            UniqColorApplication.maxTimeVideoSeconds = saved.first
            UniqColorApplication.maxTimeVideoSecondsPro = saved.second
        }
    }

    @Test
    fun bitmapUtilsResizeRotateAndDrawText() {
        val wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Resize fits the bitmap inside the box and keeps its aspect ratio. 400x200 into 100x100
        // scales by 0.25 to 100x50; 100x200 into 300x80 is bounded by height, scaling by 0.4 to
        // 40x80.
        val resized = BitmapUtils.resize(wide, 100, 100)
        assertEquals(100 to 50, resized.width to resized.height)
        val tall = BitmapUtils.resize(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), 300, 80)
        assertEquals(40 to 80, tall.width to tall.height)
        // A 90-degree EXIF rotation swaps the sides: 400x200 becomes 200x400.
        val turned = BitmapUtils.rotateBitmap(wide, ExifInterface.ORIENTATION_ROTATE_90)
        assertEquals(200 to 400, turned.width to turned.height)

        val marked = BitmapUtils.drawTextOnBitmap(app, wide, "Watermark")
        val pixels = { b: Bitmap -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        // The source stays all white, so drawTextOnBitmap draws on a new bitmap rather than on its
        // input.
        assertTrue(pixels(wide).all { it == Color.WHITE })
        assertTrue(pixels(marked).any { it != Color.WHITE })
    }

    @Test
    fun configurationEqualityAndFilterReset() {
        fun conf(vararg c: Pair<String, Int>) =
            ConfigurationFilter(c.map { ConfigurationFilter.Configuration(it.first, it.second, 0, 100) }.toMutableList())
        // Equality ignores the order of the configurations but compares each one's name and value.
        assertEquals(conf("a" to 1, "b" to 2), conf("b" to 2, "a" to 1))
        assertNotEquals(conf("a" to 1, "b" to 2), conf("a" to 1, "b" to 3))
        assertNotEquals(conf("a" to 1, "b" to 2), conf("a" to 1, "c" to 2))

        // Threshold starts at the first constructor value, 30, and reset() sets it back there
        // after it was changed to 80.
        val splash = SplashFilter(30, 1, 2, 3, 4, 5, 6)
        val threshold = splash.configurationFilter.configurations.first { it.name == "Threshold" }
        threshold.currentValue = 80
        splash.reset()
        assertEquals(30, threshold.currentValue)
    }

    @Test
    fun debounceIgnoresCallsWhilePending() {
        // another test's activity may have left the shared job pending on a looper since reset
        Class.forName("com.bridetec.cameralib.utils.UtilsKt").getDeclaredField("debounceJob")
            .apply { isAccessible = true }.set(null, null)
        var calls = 0
        // Trace: the first call is scheduled to run after 500 ms. The calls adding 10, at 0 ms and
        // at 400 ms, arrive while it is pending and are dropped. At 500 ms the first call runs, so
        // calls is 1. A later call then runs 500 ms after it is made, giving 101.
        debounce(500L, Dispatchers.Main) { calls += 1 }
        debounce(500L, Dispatchers.Main) { calls += 10 }
        idleFor(400)
        debounce(500L, Dispatchers.Main) { calls += 10 }
        idleFor(100)
        assertEquals(1, calls)
        debounce(500L, Dispatchers.Main) { calls += 100 }
        idleFor(500)
        assertEquals(101, calls)
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun activityHandlerHandsGlesVersionAndFps() {
        val recording = object : RecordingActivity {
            val got = mutableListOf<String>()
            override fun handleShowGlesVersion(glesVersion: Int) { got += "gles $glesVersion" }
            override fun handleUpdateFps(tfps: Int, dropped: Int) { got += "fps $tfps/$dropped" }
        }
        val handler = ActivityHandler(recording)
        // Both messages go through the main looper and reach the activity in the order they were
        // sent.
        handler.sendGlesVersion(3)
        handler.sendFpsUpdate(30, 2)
        AppHost.idle()
        assertEquals(listOf("gles 3", "fps 30/2"), recording.got)
    }

    private class Listener(val picked: MutableList<Int>) : ActivitySurfaceTexture {
        override fun handleColorPicked(color: Int) { picked += color }
        override fun handleSetSurfaceTexture(surface: SurfaceTexture) {}
        override fun handleBitmapCreated(bmp: Bitmap) {}
    }

    /**
     * The listener is created here so that no strong reference stays in the test's frame. Only a
     * weak reference goes back to the test, which lets the listener be collected.
     */
    private fun handlerOfGoneListener(picked: MutableList<Int>): Pair<CameraHandler, WeakReference<Listener>> {
        val listener = Listener(picked)
        return CameraHandler(listener) to WeakReference(listener)
    }

    @Test
    fun cameraHandlerRoutesColorAndDropsWhenActivityGone() {
        val listener = Listener(mutableListOf())
        val handler = CameraHandler(listener)
        handler.obtainMessage(CameraHandler.MSG_COLOR_PICKED, Color.RED).sendToTarget()
        AppHost.idle()
        assertEquals(listOf(Color.RED), listener.picked)
        // A message with an unknown `what` makes handleMessage throw.
        assertThrows(RuntimeException::class.java) { handler.handleMessage(Message.obtain(handler, 99)) }

        val picked = mutableListOf<Int>()
        val (orphan, ref) = handlerOfGoneListener(picked)
        // System.gc() is only a request, so it is retried up to 50 times, 10 ms apart, until the
        // weak reference clears.
        for (i in 0 until 50) {
            if (ref.get() == null) break
            System.gc()
            Thread.sleep(10)
        }
        assertNull(ref.get())
        // After its listener has been collected, the handler drops the message, which shows it
        // holds no strong reference to the listener.
        orphan.obtainMessage(CameraHandler.MSG_COLOR_PICKED, Color.BLUE).sendToTarget()
        AppHost.idle()
        assertTrue(picked.isEmpty())
    }
}
