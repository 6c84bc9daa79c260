/*
 * Shows a photo or video handed over through intent extras and lets the user play, share or save
 * it, or remove the watermark after a rewarded ad. onCreate reads the extras into imageUri,
 * hasWatermark, isVideo, appWatermark and isPro. For a photo, it decodes the URI and shows it,
 * with the text drawn on when a watermark is requested and the user is not pro. For a video, it
 * points videoFile at a fixed file under cacheDir/images and shows the TextureView. Playback state
 * lives in mPlayTask and mShowStopLabel: clickPlayStop sets them, and the playbackStopped callback
 * clears them. The share and save paths branch on isVideo, and while hasWatermark is true they
 * write a watermarked PNG copy to the cache and use its FileProvider URI instead of the original.
 */
package com.evnetix.screenshotactivity

import ads.InterstitialAdsManager
import ads.OnRewardListener
import ads.RewardManager

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.bridetec.cameralib.recorder.MoviePlayer
import com.bridetec.cameralib.recorder.SpeedControlCallback
import com.bridetec.cameralib.utils.BitmapUtils
import com.evnetix.screenshotactivity.databinding.CaptureLayoutBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.launch

class ScreenshotActivity : AppCompatActivity(),
    TextureView.SurfaceTextureListener, MoviePlayer.PlayerFeedback {
    private val PERMISSIONS_FOR_STORAGE = 665
    var orientation = 90
    /**
     * Re-entry guard for onBackPressed, set and cleared within that method.
     */
    var isBackPressed = false
    //ads
    private val interstitialInstance = InterstitialAdsManager.getInstance()
    private val TAG: String = "ScreenshotActivity"

    private val rewardManager = RewardManager.getInstance()

    /**
     * Default watermark text, replaced in onCreate by the TEXT_WATERMARK_ARG extra; it is both the
     * text drawn on the image and part of the share chooser titles.
     */
    var appWatermark = "Evnetix camera"

    /**
     * Assigned only in the video branch of onCreate, and reading a lateinit before assignment
     * throws UninitializedPropertyAccessException; the share and save handlers reach it only when
     * isVideo is true.
     */
    private lateinit var videoFile: File

    private lateinit var binding: CaptureLayoutBinding

    var imageUri: Uri? = null
    /**
     * Set from the extra and cleared by the reward callback; while true, shareImage and saveImage
     * use a freshly watermarked copy instead of imageUri.
     */
    private var hasWatermark = false
    private var isPro = false

    val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    /**
     * Draws appWatermark on the bitmap, writes it as PNG to
     * cacheDir/images/shared_image_withmark.png and returns a FileProvider content URI whose
     * authority is applicationId. The file name is fixed, so each call overwrites the previous
     * copy. On IOException it logs and returns null, which callers must handle.
     */
    private fun saveImageWithWatermark(image: Bitmap, applicationId: String): Uri? {
        val imagesFolder = File(cacheDir, "images")
        var uri: Uri? = null
        try {
            imagesFolder.mkdirs()
            val file = File(imagesFolder, "shared_image_withmark.png")
            val stream = FileOutputStream(file)
            val bitmap = BitmapUtils.drawTextOnBitmap(this, image, appWatermark, "andina.ttf", 1.5f)
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
            stream.close()
            uri = FileProvider.getUriForFile(this, applicationId, file)
        } catch (e: IOException) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.localizedMessage)
        }
        return uri
    }
    /**
     * Below API 28 it uses the older MediaStore.getBitmap; from API 28 it uses ImageDecoder, which
     * returns an immutable bitmap by default. Unreadable URIs surface as exceptions to the caller.
     */
    private fun getCapturedImage(selectedPhotoUri: Uri): Bitmap {
        val bitmap = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> MediaStore.Images.Media.getBitmap(
                contentResolver,
                selectedPhotoUri
            )
            else -> {
                val source = ImageDecoder.createSource(contentResolver, selectedPhotoUri)
                ImageDecoder.decodeBitmap(source)
            }
        }

        return bitmap
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.capture_layout)
        binding = CaptureLayoutBinding.inflate(layoutInflater)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            imageUri = intent.getParcelableExtra(URI_ARG, Uri::class.java)
        } else {
            imageUri = intent.getParcelableExtra<Uri>(URI_ARG)
        }
        hasWatermark = intent.getBooleanExtra(HAS_WATERMARK_ARG, false)
        isVideo = intent.getBooleanExtra(IS_VIDEO_ARG, false)
        appWatermark = intent.getStringExtra(TEXT_WATERMARK_ARG) ?: "Evnetix camera"
        isPro = intent.getBooleanExtra(IS_PRO_ARG, false)

        if(!isVideo) {

            if (imageUri != null) {

                // Any decoding exception is not caught here, so an unreadable URI fails onCreate.
                // The copy below gives a mutable ARGB_8888 bitmap whichever decoder path ran.
                var bitmap = getCapturedImage(imageUri!!)
                // Copy the Bitmap
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

                // The watermark is drawn only when the caller asked for one and the user is not
                // pro; a pro user sees the plain image with the removal button hidden.
                if(hasWatermark && !isPro) {
                    val watermarkedBitmap = BitmapUtils.drawTextOnBitmap(
                        this,
                        bitmap,
                        appWatermark,
                        "andina.ttf",
                        1.5f
                    )
                    findViewById<ImageView>(R.id.captured).setImageBitmap(watermarkedBitmap)
                    // Recycle the copy without watermark
                    bitmap.recycle()
                    findViewById<ImageView>(R.id.captured)?.visibility = View.VISIBLE
                    findViewById<TextureView>(R.id.movieTextureView)?.visibility = View.GONE
                    findViewById<FrameLayout>(R.id.videoFramelayout)?.visibility = View.GONE
                    this.findViewById<Button>(R.id.removewatermarkButton)?.visibility =
                        if (isPro) View.GONE else View.VISIBLE
                }else{
                    findViewById<ImageView>(R.id.captured).setImageBitmap(bitmap)
                    findViewById<ImageView>(R.id.captured)?.visibility = View.VISIBLE
                    findViewById<TextureView>(R.id.movieTextureView)?.visibility = View.GONE
                    findViewById<Button>(R.id.removewatermarkButton)?.visibility = View.GONE

                }

            }else{
                // A missing URI is reported to Crashlytics as a non-fatal exception, and no image
                // is set.
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(Exception( "URI is null! "))
            }
        }else
        {
            // video file video_splash_cam.mp4 from cacheDir ("${cacheDir}/images")
            var imagesFolder = File(cacheDir, "images")
            // The video must already exist at this fixed cache path; nothing in onCreate checks
            // for it.
            videoFile = File(imagesFolder, "video_splash_cam.mp4")

            findViewById<TextureView>(R.id.movieTextureView)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.captured)?.visibility = View.GONE
            this.findViewById<Button>(R.id.removewatermarkButton)?.visibility = View.GONE
        }

        // The close button goes through onBackPressed, which ends up calling finish().
        findViewById<ImageButton>(R.id.close_window).setOnClickListener {
            onBackPressed();
        }

        // set on-click listener for video play/stop button
        var view = findViewById<ImageView>(R.id.playerLabel)
        if (view != null) {
            view.setOnClickListener{
                    v -> clickPlayStop(v)
            }
        }

        // Watermark removal button
        val removewatermarkButton = this.findViewById<Button>(R.id.removewatermarkButton)
        // After the ad reward, the original image is reloaded from imageUri without any watermark.
        // Clearing hasWatermark makes later share and save calls use imageUri directly.
        removewatermarkButton?.setOnClickListener {
            rewardManager.displayAdWithReward(this, object : OnRewardListener {
                override fun onRewarded() {
                    var bitmap = MediaStore.Images.Media.getBitmap(this@ScreenshotActivity.application.contentResolver, imageUri)

                    findViewById<ImageView>(R.id.captured).setImageBitmap(bitmap)

                    hasWatermark = false
                    findViewById<Button>(R.id.removewatermarkButton)?.visibility = View.GONE
                }

            })
        }
        findViewById<ImageButton>(R.id.share)?.setOnClickListener {
            val bundle = Bundle()
            // For videos this logs share_image, and shareVideo then logs share_video as well.
            mFirebaseAnalytics.logEvent("share_image", bundle)
            if (isVideo) shareVideo() else shareImage()
        }

        findViewById<ImageButton>(R.id.save)?.setOnClickListener {
            val bundle = Bundle()
            // For videos this logs save_image, and saveVideo then logs save_video as well.
            mFirebaseAnalytics.logEvent("save_image", bundle)

                if (isVideo) saveVideo() else saveImage()
        }
    }
    private var mSurfaceTextureReady: Boolean = false

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                Log.v(TAG, "Permission is granted")
                return true
            } else {
                Log.v(TAG, "Permission is revoked")
                // Returns false at once, without waiting for the user's answer. The answer arrives
                // in onRequestPermissionsResult, which starts the save if permission was granted.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
                return false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted")
            return true
        }
    }




    /**
     * While playing, the label gets the pause icon but is made INVISIBLE, so it takes no taps. It
     * reappears with the play icon once playbackStopped runs.
     */
    private fun updateControls() {
        if (mShowStopLabel) {
            findViewById<ImageView>(R.id.playerLabel)?.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_pause_circle_outline_black_24dp
                )
            )
            findViewById<ImageView>(R.id.playerLabel)?.visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.playerLabel)?.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_play_circle_outline_black_24dp
                )
            )
            findViewById<ImageView>(R.id.playerLabel)?.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Asks the task to stop, then calls waitForStop on it before the activity leaves the
        // foreground.
        if (mPlayTask != null) {
            stopPlayback()
            mPlayTask!!.waitForStop()
        }
    }

    /**
     * Requests stoppage if a movie is currently playing.
     */
    private fun stopPlayback() {
        if (mPlayTask != null) {
            mPlayTask?.requestStop()
        }
    }

    /**
     * Notifies the activity that the movie playback has stopped.
     */
    override fun playbackStopped() {
        Log.d(TAG, "playback stopped")
        mShowStopLabel = false
        mPlayTask = null
        updateControls()
    }

    /**
     * onClick handler for "play"/"stop" button.
     */
    fun clickPlayStop(unused: View) {
        // mShowStopLabel is true while a movie plays; the stop branch only requests the stop and
        // leaves the state for playbackStopped to reset.
        if (mShowStopLabel) {
            Log.d(TAG, "stopping movie")
            stopPlayback()
            // Don't update the controls here -- wait for the task to halt.
        } else {
            if (mPlayTask != null) {
                Log.w(TAG, "movie already playing")
                return
            }

            Log.d(TAG, "starting movie")
            val speedControl = SpeedControlCallback()
            val surfaceTexture: SurfaceTexture? =
                findViewById<TextureView>(R.id.movieTextureView)?.getSurfaceTexture()
            // The Surface constructor rejects a null SurfaceTexture, so this step needs the
            // TextureView present and its texture already created.
            val surface = Surface(surfaceTexture)
            val player: MoviePlayer
            // Any exception while building the player shows a toast. The surface is released there
            // because no player took it.
            try {
                player = MoviePlayer(videoFile, surface, speedControl)
            } catch (ioe: Exception) {
                Toast.makeText(this, "Unable to play movie", Toast.LENGTH_SHORT).show()
                surface.release()
                return
            }

            // Fits the view to the decoded video size before playback starts.
            adjustAspectRatio(player.videoWidth, player.videoHeight)

            // The task and label state are set before execute, so a second tap meanwhile hits the
            // "already playing" check.
            mPlayTask = MoviePlayer.PlayTask(player, this)
            mShowStopLabel = true
            updateControls()
            mPlayTask!!.execute()
        }
    }

    /**
     * Adjusts the video size so that we fill the view, preserving the aspect ratio (i.e. don't
     * stretch the video to fit a different aspect ratio).
     */
    private
    /**
     * Example: a 1080x1920 view and a 1920x1080 video give aspectRatio 0.5625 and 1080*0.5625=607.
     * Since 1920>607, the size becomes 1080x607 with offsets 0,656: letterboxed and centred. A
     * 720x1280 video gives a ratio of 1.778, so 1920>1920 fails and the else branch yields
     * 1080x1920 with no offset.
     */
    fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = findViewById<TextureView>(R.id.movieTextureView)?.width ?: 0
        val viewHeight = findViewById<TextureView>(R.id.movieTextureView)?.height ?: 0
        val aspectRatio = videoHeight.toDouble() / videoWidth


        val newWidth: Int
        val newHeight: Int
        if (viewHeight > (viewWidth * aspectRatio).toInt()) {
            // limited by narrow width; restrict height
            newWidth = viewWidth
            newHeight = (viewWidth * aspectRatio).toInt()
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight
            newWidth = (viewHeight / aspectRatio).toInt()
        }
        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2
        Log.v(
            "play", "video=" + videoWidth + "x" + videoHeight + " view=" +
                    viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight +
                    " off=" + xoff + "," + yoff
        )

        val txform = Matrix()
        findViewById<TextureView>(R.id.movieTextureView)?.getTransform(txform)
        // setScale resets the matrix, so scaling happens about the origin; postTranslate then
        // shifts the scaled frame by the offsets to centre it.
        txform.setScale(newWidth / viewWidth.toFloat(), newHeight / viewHeight.toFloat())
        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        findViewById<TextureView>(R.id.movieTextureView)?.setTransform(txform)
    }

    /**
     * True while a movie is playing.
     */
    private var mShowStopLabel = false
    /**
     * Chosen from IS_VIDEO_ARG; it picks the onCreate branch and whether the share, save and
     * permission-result paths handle the video or the image.
     */
    private var isVideo = false

    /**
     * Movie playback task.
     */
    private var mPlayTask: MoviePlayer.PlayTask? = null

    override fun onBackPressed() {
        if (!isBackPressed) {
            isBackPressed = true

            // The launched block runs on the main dispatcher after this method returns. isBackPressed
            // is reset immediately below, so it only blocks re-entry within this call.
            lifecycleScope.launch {
                Log.i(TAG, "this will be called after 3 seconds")
                isBackPressed = false
                // finish() closes the screen directly; super.onBackPressed is not called.
                finish()
            }
            isBackPressed = false
        }

    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mSurfaceTextureReady = true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted. The request code is not
        // checked, so any granted first result starts a save.
        if (grantResults.size != 0) {
            val grantResult = grantResults[0]
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission: " + permissions[0] + "was " + grantResult);
                if (isVideo) saveVideo() else saveImage()
            }
        }
    }

    /**
     * With a watermark, the image is re-decoded from imageUri and a watermarked copy is written.
     * If that write fails, innerImageUri is null and the intent carries no usable stream.
     */
    fun shareImage() {
        //Create a new Intent to send messages
        val sendIntent = Intent()
        // with a watermark, a watermarked copy is written to cacheDir("${cacheDir}/images") and shared instead
        var innerImageUri = imageUri
        if (hasWatermark)
        {
            var bitmap: Bitmap = MediaStore.Images.Media.getBitmap(application.contentResolver, this@ScreenshotActivity.imageUri)
            innerImageUri = saveImageWithWatermark(bitmap, application.packageName)
        }

        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_STREAM, innerImageUri)
        sendIntent.type = "image/*"

        startActivity(
            Intent.createChooser(
                sendIntent,
                "Share $appWatermark Image"
            )
        )

    }

    fun shareVideo() {
        val bundle = Bundle()
        mFirebaseAnalytics.logEvent("share_video", bundle)

            var shareVideoUri: Uri? = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val appContext = applicationContext
                val packageName = appContext.getPackageName()
                shareVideoUri = FileProvider.getUriForFile(appContext, packageName, videoFile)
            } else {
                shareVideoUri = Uri.fromFile(videoFile)
            }

            ShareCompat.IntentBuilder.from(this)
                .setStream(shareVideoUri)

                .setType("video/*")
                .setChooserTitle("Share video...")
                .setText("Shared $appWatermark Camera by Bridetec")
                .startChooser()
    }



    /**
     * Does nothing when imageUri is null. With a watermark, the stream is decoded with
     * BitmapFactory and the saved copy replaces imageUri for the task. The task gets the watermark
     * text, the URI and the application context.
     */
    private fun saveImage() {
        // with a watermark, a watermarked copy is written to cacheDir("${cacheDir}/images") and saved instead
        var innerImageUri = imageUri
        if (imageUri != null) {
            if (hasWatermark && innerImageUri!= null ) {
                application.contentResolver.openInputStream(imageUri!!).use { inputStream ->
                    var bitmap = BitmapFactory.decodeStream(inputStream)
                    innerImageUri = saveImageWithWatermark(bitmap, application.packageName)
                }
            }
            // innerImageUri is null here if writing the watermarked copy failed, and the !! then
            // throws.
            SaveImageAsyncTask(appWatermark, innerImageUri!!, application).execute()
        }
    }

    private fun saveVideo() {
        val bundle = Bundle()
        mFirebaseAnalytics.logEvent("save_video", bundle)
        // Copies from videoFile, so this runs only in video mode, where onCreate assigned it.
        SaveVideoAsyncTask(videoFile, application).execute()
    }

    /**
     * Extra keys that a launching intent must use; any missing flag defaults to false, and a
     * missing text falls back to the default watermark.
     */
    companion object {
        /**
         * Intent extras
         */
        val URI_ARG = "URI"
        val HAS_WATERMARK_ARG = "watermark"
        val IS_VIDEO_ARG = "isVideo"
        val IS_PRO_ARG = "isPro"
        val TEXT_WATERMARK_ARG = "text_watermark"
    }
}
