/*
 * Robolectric tests that drive MainActivity's controls through its view binding. They cover video
 * recording with a per-second counter and the free and pro time limits, camera switching, the
 * torch, the go-pro dialog (ad, buy, restore), purchase updates, the tutorial steps,
 * accelerometer-driven icon rotation, and the menu that opens About. Each test calls start() or
 * AppHost.launch, which stores the activity in `a`; `b` then reads that activity's binding. Time
 * moves only when the paused main looper is idled, either by fake seconds or until a condition
 * holds. Billing state kept in static fields is cleared after every test.
 */
package com.zalravio.colorreplacecamera

import about.AboutActivity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraDevice
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.bridetec.cameralib.recorder.TextureMovieEncoder
import com.evnetix.billing.BillingManager
import com.evnetix.screenshotactivity.ScreenshotActivity
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlJobsTest {
    /**
     * A getter rather than a stored value, so it always reads the binding of the activity now in
     * `a`. Using it before `a` is set throws, because `a` is lateinit.
     */
    private val b get() = a.binding
    private lateinit var a: MainActivity

    @After
    fun tearDown() {
        // The stub keeps this list in its companion, so it is shared by every client and every
        // test. Without clearing it, a purchase added by one test would make the next test's
        // activity start as pro.
        BillingClient.ownedPurchasesForTest.clear()
        // Static cache: it is reset so a value left by one test cannot answer a later test's
        // restore or startup check.
        BillingManager.cachedRemoveWaterMark = null
    }

    private fun start(): MainActivity {
        // The controller's activity is both returned and kept in `a`, which `b` and the other
        // helpers depend on.
        return AppHost.launch().get().also { a = it }
    }

    /**
     * getDeclaredField only searches the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    private fun field(o: Any, name: String): Any? =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /**
     * Resource id the drawable was created from, compared against R.drawable ids to tell which
     * icon a button shows.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /**
     * Advances the main looper's fake clock by n seconds and runs every task due in that span.
     * This is how the recording counter ticks without waiting in real time.
     */
    private fun seconds(n: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(n))

    /** Idles the main looper until a coroutine that went through Dispatchers.IO is back. */
    private fun idleUntil(done: () -> Boolean) {
        // The deadline uses the real wall clock because work on Dispatchers.IO runs on real
        // threads that the looper's fake clock does not control. The short sleep gives those
        // threads time to post back.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            AppHost.idle()
            Thread.sleep(2)
        }
    }

    /**
     * The Purchase is also returned so a test can later check whether the app acknowledged it.
     */
    private fun owned(token: String) =
        Purchase("remove_watermark", Purchase.PurchaseState.PURCHASED, token).also { BillingClient.ownedPurchasesForTest.add(it) }

    /** Records in video mode and returns the ScreenshotActivity intent sent at the stop. */
    private fun recordUntilStop(limit: Long) = run {
        b.videoButton.performClick()
        b.captureButton.performClick()
        repeat(limit.toInt()) { seconds(1) }
        assertTrue(a.isRecording)
        assertEquals("$limit", b.recordingText.text.toString())
        seconds(1)
        assertFalse(a.isRecording)
        // Pops the latest intent the activity started, which here is the one sent when recording
        // stopped.
        shadowOf(a).nextStartedActivity
    }

    @Test
    fun videoTicksEachSecondAndStopsAtTheFreeLimit() {
        start()
        // The surface is brought up so that the frame drawn after the capture click can start the
        // encoder; the encoder only reports recording after that frame.
        AppHost.surfaceUp(a)
        b.videoButton.performClick()
        assertEquals(R.drawable.ic_videocam_black_24dp, icon(b.captureButton))
        b.captureButton.performClick()
        assertTrue(a.isRecording)
        AppHost.frame(a)
        assertTrue((field(a, "sVideoEncoder") as TextureMovieEncoder).isRecording)
        // The counter text must equal the elapsed seconds at each tick, 1 through the free limit.
        for (i in 1..UniqColorApplication.maxTimeVideoSeconds) {
            seconds(1)
            assertEquals("$i", b.recordingText.text.toString())
        }
        // Confirms that the loop above ran the expected 10 free seconds.
        assertEquals(10L, UniqColorApplication.maxTimeVideoSeconds)
        assertTrue(a.isRecording)
        // The 11th second passes the limit: recording stops and ScreenshotActivity is started with
        // the video.
        seconds(1)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(ScreenshotActivity.IS_VIDEO_ARG, false))
        val video = File(a.cacheDir, "images/video_splash_cam.mp4")
        // The extra must be the FileProvider URI, with the application id as authority, of the
        // fixed cache file that the recording was written to.
        assertEquals(FileProvider.getUriForFile(a, BuildConfig.APPLICATION_ID, video), intent.getParcelableExtra(ScreenshotActivity.URI_ARG))
        assertFalse(a.isRecording)
        // The renderer only sees the stop on its next frame, so a frame is drawn before its status
        // is read.
        AppHost.frame(a)
        assertEquals(0, field(a.captureGLRender, "mRecordingStatus")) // RECORDING_OFF: encoder stopped
    }

    @Test
    fun recordingLeftAndResumedStillStopsAtTheLimit() {
        // The controller is kept because pause().resume() needs it; this test never brings the
        // surface up.
        val controller = AppHost.launch().also { a = it.get() }
        b.videoButton.performClick()
        b.captureButton.performClick()
        repeat(3) { seconds(1) }
        controller.pause().resume()
        // That is 3 seconds before the pause plus 11 after the resume. The test only demands a
        // stop within those 14 seconds, so it holds whether the count continues or restarts on
        // resume.
        repeat(UniqColorApplication.maxTimeVideoSeconds.toInt() + 1) { seconds(1) }
        assertFalse(a.isRecording)
        assertEquals(ScreenshotActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun switchCameraReopensWithTheFrontLens() {
        start()
        AppHost.surfaceUp(a)
        val back = field(a.cameraHolder!!, "device") as CameraDevice
        // The back lens is device id "0"; after the switch the front lens is "1".
        assertEquals("0", back.id)
        // A non-null bitmap is planted so that the switch clearing it can be observed.
        a.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        b.switchCameraButton.performClick()
        AppHost.idle()
        assertEquals("1", (field(a.cameraHolder!!, "device") as CameraDevice).id)
        assertNull(a.bitmap)
    }

    @Test
    fun flashButtonTogglesIconAndTorch() {
        start()
        AppHost.surfaceUp(a)
        b.flashButton.performClick()
        AppHost.idle()
        // While the torch is on, the button shows the flash-off icon, and the flash-on icon
        // returns when it is turned off.
        assertEquals(R.drawable.ic_baseline_flash_off_24, icon(b.flashButton))
        assertTrue(a.cameraHolder!!.torchOn)
        b.flashButton.performClick()
        AppHost.idle()
        assertEquals(R.drawable.ic_baseline_flash_on_24, icon(b.flashButton))
        assertFalse(a.cameraHolder!!.torchOn)
    }

    @Test
    fun goProDialogWatchAdBuyAndRestore() {
        start()
        // Each choice dismisses the dialog, so the helper clicks goProButton again and takes the
        // newest dialog every time.
        fun open() = run {
            b.goProButton.performClick()
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        val ad = open()
        ad.findViewById<View>(R.id.watchAdWatermark)!!.performClick()
        assertFalse(a.saveWithWatermark)
        // Watching the ad removes the watermark at once, both on the activity flag and in the
        // renderer.
        assertFalse(a.captureGLRender.drawWatermark)
        assertFalse(ad.isShowing)

        val buy = open()
        buy.findViewById<View>(R.id.buyButton)!!.performClick()
        // The stub posts USER_CANCELED to the main looper after launchBillingFlow returns OK, so
        // idling delivers the cancel and the user stays free.
        AppHost.idle()
        // the flow was launched: no "Please try again" / "Please contact support" dialog came up
        assertSame(buy, ShadowDialog.getLatestDialog())
        assertFalse(buy.isShowing)
        assertFalse(a._isPro)
        assertEquals(View.VISIBLE, b.goProButton.visibility)

        val no = open()
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        assertFalse(no.isShowing)

        val restore = open()
        // The cache is nulled so the wait below can only end once the restore has written a fresh
        // value.
        BillingManager.cachedRemoveWaterMark = null
        restore.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Restore runs in GlobalScope; showHideProuser then posts to the main thread.
        idleUntil { BillingManager.cachedRemoveWaterMark != null && a.captureGLRender.drawWatermark }
        assertEquals(View.VISIBLE, b.goProButton.visibility)
    }

    @Test
    fun purchaseUpdatesIgnoreNonOkAndPendingAndAPurchaseMakesTheUserPro() {
        start()
        val ok = BillingResult(BillingClient.BillingResponseCode.OK)
        val purchase = owned("token1")
        fun update(result: BillingResult, p: Purchase) {
            // handlePurchaseUpdate is a suspend function, so each update is launched on the
            // activity's lifecycle scope and runs when the looper is idled.
            a.lifecycleScope.launch { a.handlePurchaseUpdate(result, mutableListOf(p)) }
        }
        // A non-OK result and a PENDING purchase with an OK result must both leave the user free
        // and the owned purchase unacknowledged.
        update(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), purchase)
        update(ok, Purchase("remove_watermark", Purchase.PurchaseState.PENDING, "token2"))
        AppHost.idle()
        assertFalse(a._isPro)
        assertFalse(purchase.isAcknowledged)
        assertEquals(View.VISIBLE, b.goProButton.visibility)

        // An OK result with the PURCHASED purchase acknowledges it and makes the user pro. The
        // button is hidden after a trip through a background thread, hence the wait.
        update(ok, purchase)
        idleUntil { b.goProButton.visibility == View.GONE }
        assertTrue(a._isPro)
        assertTrue(purchase.isAcknowledged)
        assertFalse(a.captureGLRender.drawWatermark)

        // Pro recordings run to the pro limit of 60 seconds, and the ScreenshotActivity intent
        // carries IS_PRO_ARG as true.
        val intent = recordUntilStop(UniqColorApplication.maxTimeVideoSecondsPro)
        assertEquals(60L, UniqColorApplication.maxTimeVideoSecondsPro)
        assertTrue(intent.getBooleanExtra(ScreenshotActivity.IS_PRO_ARG, false))
    }

    @Test
    fun ownedPurchaseAtStartShowsTheProUi() {
        // The purchase is registered before start so the activity's startup purchase check already
        // sees it.
        owned("token3")
        start()
        AppHost.idle()
        assertTrue(a._isPro)
        assertEquals(View.GONE, b.goProButton.visibility)
        assertFalse(a.captureGLRender.drawWatermark)
    }

    @Test
    fun tutorialStepsShowOnceAndStaySeen() {
        start()
        // The touch step is a child view added to surfaceContainer, not a binding field, so it is
        // looked up by type.
        val touch = (0 until b.surfaceContainer.childCount).map { b.surfaceContainer.getChildAt(it) }
            .first { it is TouchTutorialView }
        val steps = listOf(touch, b.tutorial1, b.tutorial3)
        fun shown() = steps.map { it.visibility == View.VISIBLE }
        // Only one step is visible at a time, in the order touch, tutorial1, tutorial3, and each
        // "got it" advances to the next.
        assertEquals(listOf(true, false, false), shown())
        touch.findViewById<View>(R.id.touchGotit).performClick()
        assertEquals(listOf(false, true, false), shown())
        b.tutorialGotit1.performClick()
        assertEquals(listOf(false, false, true), shown())
        b.tutorialGotit3.performClick()
        assertEquals(listOf(false, false, false), shown())

        // A second activity built in the same app shows none of the steps, so the "seen" state
        // outlives the first activity. `a` is not changed here.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        assertTrue(again.tutorial1.visibility != View.VISIBLE && again.tutorial3.visibility != View.VISIBLE)
        assertTrue((0 until again.surfaceContainer.childCount).map { again.surfaceContainer.getChildAt(it) }
            .filterIsInstance<TouchTutorialView>().all { it.visibility != View.VISIBLE })
    }

    @Test
    fun orientationTurnsIconsAndFlatKeepsTheLast() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added before start so the activity finds it when it registers for
        // sensor events.
        shadowOf(sensors).addSensor(accelerometer)
        start()
        fun tilt(x: Float, z: Float, expected: Int) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, z)).build()
            )
            // 300 ms of fake time lets the posted rotation updates run before the state is
            // checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(expected, a.screenOrientation)
            // Each icon is turned by the negative of the orientation, for example -90 degrees for
            // orientation 90.
            assertEquals(-expected.toFloat(), b.switchCameraButton.rotation, 0.01f)
        }
        // Gravity along -x gives 90 and along +x gives 270. Gravity along z (lying flat) leaves
        // the last value, 270.
        tilt(-9.8f, 0f, 90)
        tilt(9.8f, 0f, 270)
        tilt(0f, 9.8f, 270)
    }

    @Test
    fun menuOpensAboutWithTheVersion() {
        start()
        b.menu.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        // About is built from the very intent the menu sent, and its version text must contain
        // VERSION_NAME.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.aboutVersion).text.contains(BuildConfig.VERSION_NAME))
    }
}
