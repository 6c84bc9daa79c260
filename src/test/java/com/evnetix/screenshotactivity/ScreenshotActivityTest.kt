/*
 * Drives ScreenshotActivity in Robolectric for photos and videos, checking the watermark views,
 * the share chooser's stream and the MediaStore insert made by save. Each test builds its intent
 * through start, presses buttons through click, which idles the main looper so posted work
 * finishes, and reads results from shadows: started activities, toasts and insert statements.
 * Photo and video files live in the app cache under images, served through the AUTHORITY
 * FileProvider.
 */
package com.evnetix.screenshotactivity

import ads.RewardManager
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.zalravio.colorreplacecamera.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val images = File(app.cacheDir, "images").apply { mkdirs() }
    private val photo = File(images, "shared_image.png")
    private val video = File(images, "video_splash_cam.mp4")

    @Before
    fun setUp() {
        AppHost.clearFileProviderRoots()
        // AsyncTask work then runs on the calling thread, so a save's background part runs at once
        // and its toast is posted for click's idle to show.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        // The rewarded ad is loaded before any activity starts; the idle after it runs whatever
        // that load posted to the main looper.
        RewardManager.getInstance().loadRewardedVideoAd(app, false)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(uri: Uri?, isVideo: Boolean = false, isPro: Boolean = false): Activity {
        val intent = Intent(app, ScreenshotActivity::class.java)
            .putExtra(ScreenshotActivity.URI_ARG, uri)
            .putExtra(ScreenshotActivity.HAS_WATERMARK_ARG, true)
            .putExtra(ScreenshotActivity.TEXT_WATERMARK_ARG, "Replace Color")
            .putExtra(ScreenshotActivity.IS_VIDEO_ARG, isVideo)
            .putExtra(ScreenshotActivity.IS_PRO_ARG, isPro)
        // setup takes the activity through create, start and resume before any view is read.
        return Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()
    }

    private fun photoUri(): Uri {
        // A 400×300 yellow bitmap, so any drawn watermark changes pixels that sameAs can detect.
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        photo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(app, AUTHORITY, photo)
    }

    /**
     * Casts to BitmapDrawable, so call it only when an image is shown; a null drawable would
     * throw.
     */
    private fun shown(a: Activity) = (a.findViewById<ImageView>(R.id.captured).drawable as BitmapDrawable).bitmap

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /** Clicks share; returns the stream of the one chooser that it opens. */
    private fun share(a: Activity): Uri {
        click(a, R.id.share)
        // nextStartedActivity removes each intent it returns, so the sequence drains every start
        // since the last call and single fails unless exactly one was made.
        val chooser = generateSequence { shadowOf(a).nextStartedActivity }.toList().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose EXTRA_STREAM names the file being shared.
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(AUTHORITY, stream.authority)
        return stream
    }

    /** Clicks save; returns the values of the single MediaStore insert. */
    private fun save(a: Activity, table: Uri) = run {
        val resolver = shadowOf(app.contentResolver)
        click(a, R.id.save)
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast())
        // insertStatements keeps every insert on this resolver during the test, so the count also
        // fails if save was clicked earlier.
        val inserts = resolver.insertStatements
        assertEquals(1, inserts.size)
        assertEquals(table, inserts[0].uri)
        inserts[0].contentValues
    }

    @Test
    fun photoNonProShowsWatermarkSharesSavesAndRemovesItAfterReward() {
        val uri = photoUri()
        val a = start(uri)
        val original = BitmapFactory.decodeFile(photo.path)
        val button = a.findViewById<View>(R.id.removewatermarkButton)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.captured).visibility)
        assertEquals(View.VISIBLE, button.visibility)
        // The non-pro photo is shown with a watermark, so it must differ from the file's pixels.
        assertFalse(shown(a).sameAs(original))

        // Sharing sends a watermarked copy, not the original file.
        assertEquals("shared_image_withmark.png", share(a).lastPathSegment)
        val values = save(a, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("Replace Color"))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // After this click the button hides and both the display and share switch to the original
        // image.
        click(a, R.id.removewatermarkButton)
        assertEquals(View.GONE, button.visibility)
        // The app decodes the original again through MediaStore (Robolectric's stand-in bitmap here).
        assertTrue(shown(a).sameAs(MediaStore.Images.Media.getBitmap(app.contentResolver, uri)))
        // With the watermark gone the original uri itself is shared.
        assertEquals(uri, share(a))
    }

    @Test
    fun photoForProShowsNoWatermarkAndMissingUriShowsNothing() {
        val pro = start(photoUri(), isPro = true)
        assertEquals(View.GONE, pro.findViewById<View>(R.id.removewatermarkButton).visibility)
        // A pro photo is shown exactly as stored, with no watermark and no removal button.
        assertTrue(shown(pro).sameAs(BitmapFactory.decodeFile(photo.path)))

        // A null uri leaves the image view empty and the removal button hidden.
        val none = start(null)
        assertNull(none.findViewById<ImageView>(R.id.captured).drawable)
        assertEquals(View.GONE, none.findViewById<View>(R.id.removewatermarkButton).visibility)
    }

    @Test
    fun videoSharesAndSaves() {
        // 2000 zero bytes give FileProvider a file to serve and the save a stream to copy.
        video.writeBytes(ByteArray(2000))
        val a = start(FileProvider.getUriForFile(app, AUTHORITY, video), isVideo = true)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.movieTextureView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.captured).visibility)
        assertEquals("video_splash_cam.mp4", share(a).lastPathSegment)
        val values = save(a, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE))
    }

    @Test
    fun videoPlayStopsAndReportsUnplayableFile() {
        video.writeBytes(ByteArray(2000))
        val a = start(FileProvider.getUriForFile(app, AUTHORITY, video), isVideo = true)
        // Attaches a surface texture so the view has one when play is clicked.
        a.findViewById<TextureView>(R.id.movieTextureView).setSurfaceTexture(SurfaceTexture(0))
        val label = a.findViewById<ImageView>(R.id.playerLabel)
        fun labelRes() = shadowOf(label.drawable).createdFromResId

        // No track is registered for this file yet, so the first play click ends in a toast and
        // the play icon stays.
        click(a, R.id.playerLabel)
        assertEquals("Unable to play movie", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, labelRes())

        // Registers a 1080×1920 H.264 track for the file's path with the extractor, so the next
        // click can start playback.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(video.path),
            MediaFormat.createVideoFormat("video/avc", 1080, 1920),
            ByteArray(2000)
        )
        click(a, R.id.playerLabel)
        // Playing shows the pause icon and hides the label.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, labelRes())
        assertEquals(View.INVISIBLE, label.visibility)

        // This click stops playback.
        click(a, R.id.playerLabel)
        // Sleeps 10 ms and idles up to 200 times, about 2 s, for the label to return; once it is
        // visible the remaining passes do nothing.
        repeat(200) {
            if (label.visibility != View.VISIBLE) {
                Thread.sleep(10)
                idle()
            }
        }
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, labelRes())
    }

    companion object {
        /**
         * The FileProvider authority for every uri here; share checks that the stream carries it.
         */
        const val AUTHORITY = "com.evnetix.colorreplacecamera"
    }
}
