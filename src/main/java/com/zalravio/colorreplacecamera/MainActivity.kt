/*
 * An Android camera screen that shows a GL preview, lets the user touch it to sample a colour and
 * pick a replacement colour, and captures either a still image or a timed video. onCreate builds
 * the watermark bitmap, the TextureMovieEncoder and the CaptureGLRender, and hands the renderer to
 * glSurface; the camera is opened only once a SurfaceTexture has arrived through
 * handleSetSurfaceTexture and camera permission is granted, and it is opened again from onResume
 * and after a permission grant. A non-null gallery bitmap keeps the camera from starting, so an
 * imported picture stays on screen. Captured images and videos are written to the cache "images"
 * folder and passed to ScreenshotActivity as a FileProvider URI with watermark, video and pro
 * flags. saveWithWatermark and captureGLRender.drawWatermark are cleared by a reward or a pro
 * purchase and reset after every capture.
 */
package com.zalravio.colorreplacecamera

import about.AboutActivity
import ads.OnRewardListener
import ads.RewardManager
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bridetec.cameralib.BitmapAvailabe
import com.bridetec.cameralib.CameraHolder
import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.recorder.ActivitySurfaceTexture
import com.bridetec.cameralib.recorder.CameraHandler
import com.bridetec.cameralib.recorder.CaptureGLRender
import com.bridetec.cameralib.recorder.TextureMovieEncoder
import com.bridetec.cameralib.tutorial.TutorialManager
import com.bridetec.cameralib.tutorial.TutorialViewOneTime
import com.bridetec.cameralib.utils.BitmapUtils
import com.bridetec.cameralib.utils.PermissionHelper
import com.bridetec.cameralib.utils.ScreenHelper
import com.evnetix.billing.BillingManager
import com.evnetix.screenshotactivity.ScreenshotActivity
import com.zalravio.colorreplacecamera.databinding.ActivityMainBinding
import com.zalravio.colorreplacecamera.filter.SplashFilter
import com.zalravio.colorreplacecamera.utils.BouncingInterpolator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.skydoves.colorpickerview.listeners.ColorPickerViewListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MainActivity : FragmentActivity(),
    BitmapAvailabe, ActivitySurfaceTexture, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Inflated in onCreate; every view access below goes through it, so nothing may read it before
     * onCreate has run.
     */
    lateinit var binding: ActivityMainBinding
    private val TAG = MainActivity::class.java.name

    /**
     * Assigned in initializeTutorial; the glSurface touch listener reads currentIndex, so it has
     * to be built before the first touch arrives.
     */
    lateinit var tutorialManager: TutorialManager

    /**
     * Request codes; each result callback below acts only when its code matches.
     */
    private val PERMISSIONS_FOR_APP_CAMERA = 555
    private val REQ_CODE_PICKUP_PIC = 333
    /**
     * One fixed path in the cache "images" folder; the same File goes to the renderer and is
     * shared by finishRecording, so every recording reuses this path.
     */
    lateinit var outputFile: File
    private lateinit var sVideoEncoder: TextureMovieEncoder

    lateinit var captureGLRender: CaptureGLRender
    /**
     * Sent to the renderer through changeRecordingState; onSecondPassed keeps its one-second chain
     * going only while this is true.
     */
    var isRecording = false
    /**
     * Chooses what the capture button does: false takes a screenshot, true starts or stops
     * recording.
     */
    var isVideoSelected = false

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so the
     * timer callbacks run on the main thread.
     */
    private val handler = Handler()
    /**
     * Seconds recorded so far, shown in recordingText; onResume resets it to 0.
     */
    private var counterSecondsRecording = 0

    val mCameraHandler: CameraHandler = CameraHandler(this)
    /**
     * Nullable, so every call on it uses ?. and turns into a no-op while it is null.
     */
    var cameraHolder: CameraHolder? = null
    /**
     * Stays null until handleSetSurfaceTexture stores the first texture; each camera-start path
     * skips when it is still null.
     */
    var surfaceTexture: SurfaceTexture? = null

    /**
     * Both dimensions start at Float.MIN_VALUE, so the picker scale animations use a ratio of
     * exactly 1f unless they are reassigned.
     */
    private var unselectedPickerDimen: Float = Float.MIN_VALUE
    private var selectedPickerDimen: Float = Float.MIN_VALUE
    var flashOn: Boolean = false
    private lateinit var rewardManager: RewardManager
    @Volatile
    var saveWithWatermark: Boolean = true
    /**
     * The image imported from the gallery; while it is non-null, onResume and
     * handleSetSurfaceTexture do not start the camera, and switching cameras clears it.
     */
    var bitmap: Bitmap? = null

    /**
     * The view that handleColorPicked tints and that the select and unselect scale animations act
     * on.
     */
    lateinit var currentPickerView: View
    var inc = 0
    /**
     * Int.MIN_VALUE means no colour has been sampled yet; handleColorPicked writes it.
     */
    var pickedColor: Int = Int.MIN_VALUE
    var replacementColor: Int = Int.MIN_VALUE
    /**
     * Always 0, 90 or 270, set by the orientation listener; it drives the inspector placement, the
     * pixel-read offsets and the rotation of captured bitmaps.
     */
    var screenOrientation = 0
    private var orientationListener: OrientationEventListener? = null
    lateinit var _billingManager: BillingManager
    /**
     * Set to true once a purchase is confirmed; it picks the longer recording limit and decides
     * how the watermark flags are reset after a capture.
     */
    var _isPro = false


    /**
     * The renderer holds this same instance, so the threshold seek bar edits the filter
     * configuration that the renderer draws with.
     */
    var splashFilter: SplashFilter = SplashFilter(
        25,
        Int.MIN_VALUE,
        Int.MIN_VALUE,
        Int.MIN_VALUE,
        Int.MIN_VALUE,
        Int.MIN_VALUE,
        Int.MIN_VALUE
    )

    /**
     * Setup order matters: the encoder and renderer are built from the output file and the
     * watermark before glSurface.init, and currentPickerView and the tutorial must exist before
     * bindUi listeners and goToStep(0) use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _billingManager = BillingManager(this, "remove_watermark")
        binding = ActivityMainBinding.inflate(layoutInflater)
        val rootView = binding.root


        setContentView(rootView)

        // The reward manager is a shared instance; an ad is requested right away so that the
        // go-pro dialog can show one later.
        rewardManager = RewardManager.getInstance()
        rewardManager.loadRewardedVideoAd(this, false)
        (application as UniqColorApplication).loadConfig()

        //initialize cameraholder
        cameraHolder = CameraHolder(this)

        //init video encoder
        val outputDir = File(cacheDir, "images")
        // mkdirs returns false when the folder already exists, which is harmless; the folder must
        // exist before anything writes the output file.
        outputDir.mkdirs()
        val imageName = "video_splash_cam.mp4"
        outputFile = File(outputDir, imageName)

        // A blank square ARGB bitmap with text drawn on it becomes the watermark, and the same
        // bitmap is given to both the encoder and the renderer.
        val size = 556
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val watermark = BitmapUtils.drawTextOnBitmap(this, bitmap, "Replace Color Camera", "andina.ttf")
        sVideoEncoder = TextureMovieEncoder(watermark)

        // The renderer gets the camera handler, the encoder, the output file, the shared filter
        // and the watermark.
        captureGLRender = CaptureGLRender(
            mCameraHandler,
            sVideoEncoder,
            outputFile,
            splashFilter,
            watermark
        )

        // init receives the activity, which implements BitmapAvailabe and ActivitySurfaceTexture;
        // its methods below handle the captured bitmaps and the preview SurfaceTexture.
        binding.glSurface.apply {
            init(this@MainActivity, captureGLRender)
        }

        binding.menu.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }


        // Must be set before bindUi and animateSelectPicker, which read this lateinit field.
        currentPickerView = binding.colorPickerView
        bindUi()

        // Builds tutorialManager, which goToStep(0) and the touch listener both depend on.
        initializeTutorial()

        animateSelectPicker(binding.colorPickerView)
        addAds()

        tutorialManager.goToStep(0)

        // Buckets the sensor angle into three values: 100 becomes 90, 300 becomes 270, and 20, 200
        // and 340 all become 0. The icons are rotated by the negative of that value.
        val orientateListener = object : OrientationEventListener(UniqColorApplication.application) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                val rounded = when (orientation) {
                    in 45..134 -> 90
                    in 225..314 -> 270
                    else -> 0
                }
                // Icons are animated only when the bucket changes, so the stream of sensor events
                // does not restart the animations every time.
                if (rounded != screenOrientation) {
                    screenOrientation = rounded
                    rotateIcons(-rounded)
                }
            }
        }
        // Without an orientation sensor the listener is never enabled and screenOrientation stays
        // 0.
        if (orientateListener.canDetectOrientation()) {
            orientateListener.enable()
        }
        // Kept so that onDestroy can disable it.
        orientationListener = orientateListener

        // threshold filter
        bindSeekBar(binding.thresholdSeekBar, splashFilter.configurationFilter.configurations.first {
            // first throws NoSuchElementException when no configuration is named "Threshold", so
            // the filter must define one.
            if (it.name == "Threshold") {
                return@first true
            } else {
                return@first false
            }
        })

        // Marks the user as pro only when the response code is OK and at least one purchase is in
        // the PURCHASED state; a null purchase list counts as none.
        fun purchaseUpdate(billingResult: BillingResult, purchases: List<Purchase>?) {
            lifecycleScope.launch {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                    purchases?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } == true) {
                    _isPro = true
                    showHideProuser(_isPro)
                }
            }
        }

        // Purchase updates are relaunched in lifecycleScope and passed to handlePurchaseUpdate;
        // the result of the connection is handled by OnCreateLaunchAction.
        lifecycleScope.launch {
            val experiment = PurchasesUpdatedListener { queryResult, purchases ->
                lifecycleScope.launch { handlePurchaseUpdate(queryResult, purchases) }
            }
            // Once the billing client has connected, OnCreateLaunchAction reads isProUser and
            // refreshes the UI.
            _billingManager.connect(experiment, OnCreateLaunchAction(this, this@MainActivity))
        }
    }


    /**
     * The bar's range and start position come from the configuration, so the threshold value and
     * the bar stay in step from the first frame.
     */
    private fun bindSeekBar(seekBar: SeekBar, configuration: ConfigurationFilter.Configuration) {
        seekBar.max = configuration.maximumValue
        seekBar.progress = configuration.currentValue

        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration.currentValue = progress
                binding.glSurface.requestRender()
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {}

            override fun onStopTrackingTouch(bar: SeekBar?) {}
        }
        // The change listener installed on the bar is a SeekBarChangeListener built with the
        // configuration and this activity.
        seekBar.setOnSeekBarChangeListener(SeekBarChangeListener(configuration, this))
    }

    /**
     * The mode button uses a view RotateAnimation, which always starts from 0°, while the other
     * four icons animate their rotation property to an absolute angle. For example, a reading of
     * 90 rotates them all to -90°.
     */
    fun rotateIcons(orientation: Int) {
        //Animate captureButton and colorPicks
        val degrees = orientation.toFloat()
        val rotateAnimation = RotateAnimation(0f, degrees,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        // fillAfter keeps the final angle on screen, because a view animation does not change the
        // view's own rotation property.
        rotateAnimation.isFillEnabled = true
        rotateAnimation.fillAfter = true
        rotateAnimation.duration = 200
        rotateAnimation.interpolator = LinearInterpolator()
        binding.modeColorSelectButton.startAnimation(rotateAnimation)

        binding.switchCameraButton.animate().rotation(degrees).setDuration(200).start()
        binding.galleryButton.animate().rotation(degrees).setDuration(200).start()
        binding.captureButton.animate().rotation(degrees).setDuration(200).start()
        binding.colorInspector.animate().rotation(degrees).setDuration(200).start()
    }

    /**
     * Step order is fixed by the list: index 0 is the touch hint, which the first surface touch
     * advances, and index 1 and index 2 are the two panels, which their got-it buttons advance.
     */
    private fun initializeTutorial() {
        val touchTutorialView = TouchTutorialView(this)
        binding.surfaceContainer.addView(touchTutorialView)


        binding.tutorialGotit1.setOnClickListener { view ->
            tutorialManager.next()
        }

        binding.tutorialGotit3.setOnClickListener { view ->
            tutorialManager.next()
        }

        val tutorialViewOneTimeTouch: TutorialViewOneTime = TutorialViewOneTime.getBuilder()
            .setView(touchTutorialView)
            .setTag("touchTutorial")
            .build()

        val tutorialViewOneTimeTutorial1: TutorialViewOneTime = TutorialViewOneTime.getBuilder()
            .setView(binding.tutorial1)
            .setTag("tutorial1")
            .setDirection(0)
            .build()

        val tutorialViewOneTimeTutorial3: TutorialViewOneTime = TutorialViewOneTime.getBuilder()
            .setTag("tutorial3")
            .setView(binding.tutorial3)
            .setDirection(0)
            .build()

        tutorialManager = TutorialManager(
            arrayListOf(
                tutorialViewOneTimeTouch,
                tutorialViewOneTimeTutorial1,
                tutorialViewOneTimeTutorial3
            )
        )

        // The touch hint view gets the same manager, so it can act on the shared step index.
        touchTutorialView.tutorialManager = tutorialManager
    }

    private fun bindUi() {
        // Clearing the gallery bitmap before reopening lets the live camera preview replace the
        // imported image.
        binding.switchCameraButton.setOnClickListener { view ->
            cameraHolder?.switchCamera()
            bitmap = null
            closeAndStartCamera()
        }

        // Every press logs an analytics event first; video mode toggles recording and photo mode
        // takes a screenshot.
        binding.captureButton.setOnClickListener { view ->
            val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            if (isVideoSelected) {
                firebaseAnalytics.logEvent("capture_video", bundle)
                if (!isRecording) {

                    // Starting a recording sets the flag, tells the renderer, shows the filled
                    // icon and schedules the first one-second tick.
                    isRecording = true
                    captureGLRender.changeRecordingState(isRecording)
                    binding.captureButton.setImageDrawable(getDrawable(R.drawable.circle_shape_fill))
                    scheduleAction(handler, ::onSecondPassed)
                } else {
                    stopRecording()
                }
            } else {
                firebaseAnalytics.logEvent("capture_screen", bundle)
                // The watermark is switched off for the screenshot; both bitmap callbacks set
                // drawWatermark again after saving.
                captureGLRender.drawWatermark = false
                binding.glSurface.mRenderer.screenshot()
                //capture screenshot of the final scene from glSurface
                binding.glSurface.requestRender()
            }
        }

        // toggleFlash runs in a coroutine while the flag and icon flip right away; when flashOn is
        // true the icon shows flash-off, the action that comes next.
        binding.flashButton.setOnClickListener { view ->
            lifecycleScope.launch { toggleFlash() }

            flashOn = !flashOn
            if (flashOn) {
                binding.flashButton.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.ic_baseline_flash_off_24
                    )
                )
            } else {
                binding.flashButton.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.ic_baseline_flash_on_24
                    )
                )
            }
        }

        // Toggling between photo and video switches the icons and the size of glSurface:
        // match-parent for photo and fixed pixel dimensions for video.
        binding.videoButton.setOnClickListener { view ->
            binding.flashButton.visibility = View.VISIBLE

            isVideoSelected = !isVideoSelected
            if (!isVideoSelected) {
                binding.captureButton.setImageDrawable(getDrawable(R.drawable.ic_photo_camera_24dp))
                binding.videoButton.setImageDrawable(getDrawable(R.drawable.ic_videocam_black_24dp))
                binding.glSurface.setLayoutParams(
                    ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )

                binding.glSurface.forceLayout()
            } else {
                binding.captureButton.setImageDrawable(getDrawable(R.drawable.ic_videocam_black_24dp))
                binding.videoButton.setImageDrawable(getDrawable(R.drawable.ic_photo_camera_24dp))
                binding.glSurface.setLayoutParams(
                    ConstraintLayout.LayoutParams(
                        1080,
                        1920
                    )
                )

                binding.glSurface.forceLayout()
            }
            // Switching mode always clears isRecording, so any tick that is still pending in
            // onSecondPassed finds it false and stops the chain.
            isRecording = false
            binding.glSurface.mRenderer.changeRecordingState(isRecording)
        }
        binding.galleryButton.setOnClickListener { view ->
            openGallery()
        }

        binding.modeColorSelectButton.setOnClickListener {
            switchMode()
        }

        // Pressing the picker that is already current bounces it; pressing any other view shrinks
        // the old picker and enlarges the new one.
        binding.colorPickerView.setOnClickListener { view ->
            if (currentPickerView == binding.colorPickerView) {
                bounceAnimation(currentPickerView)
            } else {
                animateUnselectPicker(currentPickerView)
                currentPickerView = binding.colorPickerView
                animateSelectPicker(currentPickerView)
            }

        }
        //listen on touchglSurface
        val touchListener =
            View.OnTouchListener { v: View?, event: MotionEvent ->
                if(tutorialManager.currentIndex == 0) {
                    tutorialManager.next()
                }

                moveInspector(event)
                // Read offsets per orientation. In portrait offY is -20 when the touch is less
                // than one inspector height from the top, otherwise minus that height. With a
                // height of 100, y=60 gives -20 and y=300 gives -100.
                var offX = -20
                var offY = 0
                if (screenOrientation == 270 ) {
                    offX = if (event.x - binding.colorInspector.height < 0) -20 else -binding.colorInspector.height

                } else if (screenOrientation == 90) {
                    offX = if (event.x - binding.colorInspector.height < 0) 20 else 2 * binding.colorInspector.height
                } else {
                    offY = if (event.y - binding.colorInspector.height < 0) -20 else -binding.colorInspector.height
                    offX = 0
                }

                // Pixels are read at the touch point plus the offset worked out above.
                binding.glSurface.readPixelsWithOffset(event.x, event.y, offX, offY)

                // Returning true consumes every event, so the surface keeps receiving MOVE and UP
                // events for the rest of the gesture.
                true
            }
        binding.glSurface.setOnTouchListener(touchListener)

        // The go-pro dialog offers four exits: watch an ad, buy, No and Restore. Every way of
        // closing it calls hideSystemUI again.
        binding.goProButton.setOnClickListener{
            val activityContext = this
            val analytics = FirebaseAnalytics.getInstance(activityContext)
            val dialogView =
                LayoutInflater.from(activityContext).inflate(R.layout.gopro_layout, null)
            val watchAdWatermark = dialogView.findViewById<Button>(R.id.watchAdWatermark)
            val buyButton = dialogView.findViewById<Button>(R.id.buyButton)

            val dialog =
                AlertDialog.Builder(activityContext).setView(dialogView).setNegativeButton(getString(android.R.string.no)) { dialogInterface, i ->
                    analytics.logEvent("no_watch_ad_no_buy",
                        Bundle.EMPTY
                    )
                    hideSystemUI()
                }.setOnDismissListener {
                    hideSystemUI()
                }.setNeutralButton(
                    "Restore"
                ) { dialog, which ->
                    hideSystemUI()
                    // GlobalScope is not tied to the activity lifecycle, so this coroutine is not
                    // cancelled when the activity is destroyed.
                    GlobalScope.launch { showProUserState() }

                }.show()

            val goProAnalytics = Bundle()
            goProAnalytics.putCharSequence("gorpo", "button_pushed")
            analytics.logEvent("go_pro", goProAnalytics)
            // A completed reward clears both watermark flags, so only the next capture is saved
            // without a watermark; stopRecording and the bitmap callbacks set them again. The
            // dialog is dismissed without waiting for the ad to finish.
            watchAdWatermark.setOnClickListener {
                FirebaseAnalytics.getInstance(this).logEvent("removeMark", Bundle.EMPTY)
                rewardManager.displayAdWithReward(this,
                    object : OnRewardListener {
                        override fun onRewarded() {
                            saveWithWatermark = false
                            captureGLRender.drawWatermark = false
                        }
                    }
                )
                dialog.dismiss()
            }

            buyButton.setOnClickListener { buyLayout ->
                FirebaseAnalytics.getInstance(activityContext).logEvent("yes_buy", Bundle.EMPTY)
                // The purchase flow starts only after skuDetails has loaded; otherwise an error
                // dialog asks the user to try again.
                if (_billingManager.skuDetails != null) {
                    _billingManager.launchFlow(this)
                } else {
                    AlertDialog.Builder(activityContext).setTitle("Error")
                        .setMessage("Please try again")
                        .setPositiveButton(getString(android.R.string.yes)) { dialogInterface, i ->

                        }.show()
                }
                dialog.dismiss()
            }
        }

        replacementColor = Int.MIN_VALUE
        // A shared mutable boolean, visible to the listeners and to the remove button, that marks
        // the next colour callback as one to skip.
        val justSetListener = Ref.BooleanRef().apply { element = true }
        var onColorSelectedListener: ColorPickerViewListener? = object : ColorEnvelopeListener {
            override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                // the first callback after attaching the listener only reports the initial color
                if (justSetListener.element) {
                    justSetListener.element = false
                    return
                }
                // Int.MIN_VALUE in replacementColor means no second colour is chosen. The remove
                // action writes the same value back.
                replacementColor = envelope.color
                binding.removeColorPicker1View.visibility = View.VISIBLE
                binding.glSurface.requestRender()
            }
        }
        // The listener that is installed on the palette is a ColorPickedListener given the shared
        // flag and this activity.
        onColorSelectedListener = ColorPickedListener(justSetListener, this)
        binding.colorPalettePickerView.setColorListener(onColorSelectedListener)
        binding.removeColorPicker1View.visibility = View.GONE
        // Removing the colour writes the Int.MIN_VALUE sentinel back. The listener is detached
        // while setInitialColor runs, and the flag is raised so that the first callback after it
        // is reattached is ignored. A render is requested only when a gallery image is on screen.
        binding.removeColorPicker1View.setOnClickListener {
            replacementColor = Int.MIN_VALUE
            binding.colorPalettePickerView.setColorListener(null)
            justSetListener.element = true
            binding.colorPalettePickerView.setInitialColor(replacementColor)
            binding.removeColorPicker1View.visibility = View.GONE
            binding.colorPalettePickerView.setColorListener(onColorSelectedListener)
            if (bitmap != null) {
                binding.glSurface.requestRender()
            }
        }

    }

    /**
     * Posts a single delayed call; repeated ticks happen only because onSecondPassed schedules
     * itself again.
     */
    private fun scheduleAction(handler: Handler, listener: () -> Unit) {
        handler.postDelayed({ listener.invoke() }, 1000) // 1000 is the delay time in milliseconds
    }

    /**
     * Each tick adds one second until the counter reaches the limit. With a limit of 10, the tick
     * one second after recording starts shows 1, the tenth shows 10, and the eleventh, about 11 s
     * in, calls stopRecording.
     */
    fun onSecondPassed() {
        if (isRecording) {
            // Code to execute after 1 second passes
            if (counterSecondsRecording < if (_isPro) UniqColorApplication.maxTimeVideoSecondsPro else UniqColorApplication.maxTimeVideoSeconds) {
                counterSecondsRecording++
                binding.recordingText.visibility = View.VISIBLE
                binding.recordingText.text = counterSecondsRecording.toString()
                scheduleAction(handler, ::onSecondPassed)
            } else {
                stopRecording()
            }
        }
    }

    /**
     * The flag is cleared and the renderer told before finishRecording shares the file; afterwards
     * the watermark flags go back to their defaults, and saveWithWatermark is true unless the user
     * is pro.
     */
    private fun stopRecording() {
        binding.recordingText.visibility = View.GONE
        isRecording = false
        captureGLRender.changeRecordingState(isRecording)
        binding.captureButton.setImageDrawable(getDrawable(R.drawable.ic_videocam_black_24dp))
        finishRecording()
        captureGLRender.drawWatermark = true
        saveWithWatermark = !_isPro
    }

    /**
     * this method just binds motion events to inspector view
     */
    fun moveInspector(event: MotionEvent) {
        // The inspector shows while the finger is down or moving and hides on UP; other actions
        // leave its visibility as it is.
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> binding.colorInspector.visibility = View.VISIBLE
            MotionEvent.ACTION_UP -> binding.colorInspector.visibility = View.INVISIBLE
        }
        // Portrait puts the inspector half its width left of the touch and two heights above it.
        // With width 80 and height 100, a touch at (400,500) gives (360,300). The value 270 shifts
        // it two widths left and 90 two widths right, each half a height up.
        var reverseHeightProportionInspector = 2f
        var reverseWidthProportionInspector = .5f

        if (screenOrientation == 270) {
            reverseWidthProportionInspector = 2f
            reverseHeightProportionInspector = .5f
        } else if (screenOrientation == 90) {
            reverseWidthProportionInspector = -2f
            reverseHeightProportionInspector = .5f
        }

        val x = event.x - binding.colorInspector.width * reverseWidthProportionInspector
        var y = event.y - binding.colorInspector.height * reverseHeightProportionInspector

        // When the inspector would sit entirely above the top edge, it is clamped so that 20 px of
        // it stays visible: with a height of 100, y becomes -80.
        if (y + binding.colorInspector.height < 0) {
            y = 0f - binding.colorInspector.height + 20
        }

        binding.colorInspector.x =
            x
        binding.colorInspector.y =
            y
    }

    /**
     * The camera is reopened at the current glSurface size only when a preview texture already
     * exists; otherwise it is just closed.
     */
    private fun closeAndStartCamera() {
        binding.flashButton.visibility = View.VISIBLE
        cameraHolder?.closeCamera()
        val texture = surfaceTexture
        if (texture != null) {
            val width = binding.glSurface.width
            val height = binding.glSurface.height
            startCamera(width, height, texture)
        }
    }


    /**
     * Shares the recorded output file with ScreenshotActivity through a FileProvider URI, with the
     * video flag set and the current watermark and pro flags.
     */
    private fun finishRecording() {
        val activityContext: Context = this
        val sharedImageIntent = Intent(activityContext, ScreenshotActivity::class.java)
        var uri: Uri? = null
        try {
            uri = FileProvider.getUriForFile(
                this@MainActivity,
                "com.evnetix.colorreplacecamera",
                outputFile
            )
        } catch (e: IOException) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.localizedMessage)
            Toast.makeText(
                activityContext,
                "Error while trying to write file for sharing",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        sharedImageIntent.putExtra(ScreenshotActivity.URI_ARG, uri)
        sharedImageIntent.putExtra(
            ScreenshotActivity.HAS_WATERMARK_ARG,
            saveWithWatermark
        )
        sharedImageIntent.putExtra(ScreenshotActivity.TEXT_WATERMARK_ARG, "Replace Color")
        sharedImageIntent.putExtra(ScreenshotActivity.IS_VIDEO_ARG, true)
        sharedImageIntent.putExtra(ScreenshotActivity.IS_PRO_ARG, _isPro)
        startActivity(sharedImageIntent)
        // The custom enter animation replaces the default transition, and no exit animation is
        // used.
        overridePendingTransition(R.anim.screenshot_anim, 0)
    }

    /**
     * Scales the picker up to 1.15 about its centre over one second; without fillAfter it returns
     * to normal size when the animation ends.
     */
    private fun bounceAnimation(picker: View) {
        val scaleAnimation = ScaleAnimation(1f, 1.15f, 1f, 1.15f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.setDuration(1000)
        scaleAnimation.interpolator = BouncingInterpolator(0.2, 20.0)
        picker.startAnimation(scaleAnimation)
    }

    /**
     * A render is requested so that the surface is drawn again.
     */
    private fun switchMode() {
        binding.glSurface.requestRender()
    }


    /**
     * Grows the picker from the unselected/selected ratio to full size and keeps the final size
     * with fillAfter.
     */
    private fun animateSelectPicker(picker: View) {
        moveFrameToPicker(picker)
        val scale = unselectedPickerDimen / selectedPickerDimen
        val scaleAnimation = ScaleAnimation(
            scale, 1f, scale, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnimation.duration = 200
        scaleAnimation.fillAfter = true
        picker.startAnimation(scaleAnimation)
    }

    private fun moveFrameToPicker(picker: View) {
        // bringToFront raises the remove button above its siblings in the parent's drawing order.
        binding.removeColorPicker1View.bringToFront()
    }

    /**
     * The reverse of animateSelectPicker: it shrinks from full size to the ratio over 500 ms and
     * keeps that size.
     */
    private fun animateUnselectPicker(picker: View) {
        val scale = unselectedPickerDimen / selectedPickerDimen
        val scaleAnimation = ScaleAnimation(
            1f, scale, 1f, scale,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnimation.duration = 500
        scaleAnimation.fillAfter = true
        picker.startAnimation(scaleAnimation)
    }

    /**
     * The picked image comes back in onActivityResult under REQ_CODE_PICKUP_PIC.
     */
    private fun openGallery() {
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "image/*"
        val chooserIntent = Intent.createChooser(getIntent, "Select Picture")
        startActivityForResult(chooserIntent, REQ_CODE_PICKUP_PIC)
    }

    private fun addAds() {
        rewardManager.loadRewardedVideoAd(this, false)
    }

    /**
     * Runs on the UI thread. For landscape captures the bitmap is rotated by 360 minus the
     * orientation, so 90 becomes 270° and 270 becomes 90°. The watermark text is then drawn, and
     * the result is saved and shared.
     */
    override fun onBitmapAvailable(bmp: Bitmap) {
        runOnUiThread {
            var picture = bmp
            if (screenOrientation == 90 || screenOrientation == 270) {
                val matrix = Matrix()
                matrix.postRotate(360f - screenOrientation)
                picture = Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, matrix, true)
            }
            val activityContext: Context = this
            val watermarked = BitmapUtils.drawTextOnBitmap(
                activityContext, picture, "Replace Color Cam"
            )
            try {
                val uri = saveImage(watermarked)
                // saveImage returns null when writing fails, so a null URI is reported to
                // Crashlytics and shown as a toast instead of opening the share screen.
                if (uri != null) {
                    val sharedImageIntent = Intent(this, ScreenshotActivity::class.java)
                    sharedImageIntent.putExtra(ScreenshotActivity.URI_ARG, uri)
                    sharedImageIntent.putExtra(ScreenshotActivity.HAS_WATERMARK_ARG, saveWithWatermark)
                    sharedImageIntent.putExtra(ScreenshotActivity.TEXT_WATERMARK_ARG, "Replace Color Cam")
                    sharedImageIntent.putExtra(ScreenshotActivity.IS_VIDEO_ARG, false)
                    sharedImageIntent.putExtra(ScreenshotActivity.IS_PRO_ARG, _isPro)
                    startActivity(sharedImageIntent)
                    overridePendingTransition(R.anim.screenshot_anim, 0)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("Could not save the image into disk onBitmapAvailable"))
                    Toast.makeText(
                        this,
                        "Error while trying to write file for sharing",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: IOException) {
                Log.d(
                    TAG,
                    "IOException while trying to write file for sharing: " + e.localizedMessage
                )
                FirebaseCrashlytics.getInstance().recordException(e)
                Toast.makeText(
                    activityContext,
                    "Error while trying to write file for sharing",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Both flags are reset whether or not saving worked, so a reward or screenshot
            // override affects only one capture.
            captureGLRender.drawWatermark = true
            saveWithWatermark = !_isPro
        }
    }

    /**
     * Saves the bitmap without further changes; unlike onBitmapAvailable it resets drawWatermark
     * to !_isPro instead of true.
     */
    override fun handleBitmapCreated(bmp: Bitmap) {
        runOnUiThread {
            val uri = saveImage(bmp)
            if (uri != null) {
                val sharedImageIntent = Intent(this, ScreenshotActivity::class.java)
                sharedImageIntent.putExtra(ScreenshotActivity.URI_ARG, uri)
                sharedImageIntent.putExtra(ScreenshotActivity.HAS_WATERMARK_ARG, saveWithWatermark)
                sharedImageIntent.putExtra(ScreenshotActivity.TEXT_WATERMARK_ARG, "Replace Color")
                sharedImageIntent.putExtra(ScreenshotActivity.IS_VIDEO_ARG, false)
                sharedImageIntent.putExtra(ScreenshotActivity.IS_PRO_ARG, _isPro)
                startActivity(sharedImageIntent)
                overridePendingTransition(R.anim.screenshot_anim, 0)
            } else {
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("Error saving image handleBitmapCreated lenght bmp " + bmp.byteCount ))

                Toast.makeText(
                    this,
                    "Error while trying to write file for sharing",
                    Toast.LENGTH_LONG
                ).show()
            }
            captureGLRender.drawWatermark = !_isPro
            saveWithWatermark = !_isPro
        }
    }

    override fun handleColorPicked(color: Int) {
        runOnUiThread {
            // A ColorStateList with one empty state set matches every state, so the picked colour
            // applies however the view is drawn, and defaultColor returns it.
            val colorStateList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(color))
            currentPickerView.backgroundTintList = colorStateList
            binding.colorInspectorBackground.backgroundTintList = colorStateList
            val tintList = currentPickerView.backgroundTintList
            // Picks made while the main picker is current are stored in pickedColor.
            if (currentPickerView == binding.colorPickerView) {
                // Only picks made while the main picker is current are stored in pickedColor.
                pickedColor = tintList?.defaultColor!!
            }
        }
    }

    /**
     * Called after the dialogs close and on every resume, so the screen returns to fullscreen.
     */
    private fun hideSystemUI() {
        // immersive sticky, fullscreen, stable fullscreen layout
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * Method to Get The Image From Uri
     */
    @Throws(IOException::class)
    private fun getCapturedImage(selectedPhotoUri: Uri): Bitmap {
        // Reads the full image through the content resolver and throws IOException when the URI
        // cannot be opened.
        return MediaStore.Images.Media.getBitmap(this.contentResolver, selectedPhotoUri)
    }

    /**
     * Handles only a successful gallery pick. The unrotated image is kept in bitmap, which stops
     * the camera from restarting, while the copy rotated by its EXIF orientation is loaded as the
     * renderer's texture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CODE_PICKUP_PIC && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    bitmap = getCapturedImage(data.data!!)
                    val selectedUri = data.data
                    val rotatedBitmap = if (selectedUri != null) {
                        val orientation: Int = BitmapUtils.getOrientationExif(
                            UniqColorApplication.application,
                            selectedUri
                        )
                        BitmapUtils.rotateBitmap(bitmap!!,
                            orientation
                        )
                    } else {
                        bitmap
                    }
                    if (rotatedBitmap != null) {
                        binding.glSurface.mRenderer.loadBitmapTexture(rotatedBitmap)
                    }
                    // The flash button is hidden while an imported image is shown, and
                    // closeAndStartCamera shows it again.
                    binding.flashButton.visibility = View.GONE
                    binding.glSurface.requestRender()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Error while trying to read the image", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /**
     * Overwrites shared_image.png in the cache "images" folder on each call and returns its
     * FileProvider URI, or null on IOException. PNG is lossless, so the quality argument of 100 is
     * ignored.
     */
    private fun saveImage(image: Bitmap): Uri? {
        val imagesFolder = File(this.cacheDir, "images")
        var uri: Uri? = null
        try {
            imagesFolder.mkdirs()
            val file = File(imagesFolder, "shared_image.png")
            val stream = FileOutputStream(file)
            image.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
            stream.close()
            uri = FileProvider.getUriForFile(
                this, "com.evnetix.colorreplacecamera", file
            )
        } catch (e: IOException) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.localizedMessage)
        }
        return uri
    }

    // This method is used to ask the permission
    private fun askCameraPermissions(): Boolean {
        // Checking if Permission is not given
        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is sent only when no rationale has to be shown; in the rationale case
            // nothing is requested and false is returned.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                )
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSIONS_FOR_APP_CAMERA
                )
            }
        } else {
            Log.i(TAG, "Already Permissions granted")
            return true
        }
        return false
    }

    /**
     * Loads the stored gallery bitmap into the renderer when one is present.
     */
    private fun displayBitmap() {
        if (bitmap != null) {
            binding.glSurface.mRenderer.loadBitmapTexture(bitmap!!)
        }
    }

    /**
     * The gallery texture is released before the camera opens. Both the configured and the ready
     * callbacks pass the preview size to the renderer, and a null previewSize becomes 0×0.
     */
    private fun startCamera(
        width: Int,
        height: Int,
        surface: SurfaceTexture
    ) {
        val stateCallback: CameraCaptureSession.StateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                Log.d(TAG, "Camera::onConfigured")
                synchronized(screenOrientation) {
                    try {
                        captureGLRender.setCameraPreviewSize(
                            cameraHolder?.previewSize?.width ?: 0,
                            cameraHolder?.previewSize?.height ?: 0
                        )
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                TODO("Not yet implemented")
            }

            override fun onReady(session: CameraCaptureSession) {
                super.onReady(session)
                Log.d(TAG, "Camera::onReady")
                // post moves onReady's work onto the view's UI thread before the size is set and a
                // frame is requested.
                binding.glSurface.post {
                    synchronized(screenOrientation) {
                        try {
                            captureGLRender.setCameraPreviewSize(
                                cameraHolder?.previewSize?.width ?: 0,
                                cameraHolder?.previewSize?.height ?: 0
                            )
                            binding.glSurface.requestRender()
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                    }
                }
            }
        }
        binding.glSurface.mRenderer.releaseBitmapTexture()
        cameraHolder?.openCamera(
            surface,
            width,
            height,
            stateCallback
        )
    }

    /**
     * On a grant the camera starts right away when the texture already exists; otherwise it starts
     * later, when handleSetSurfaceTexture receives the texture and finds the permission granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_FOR_APP_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permisions GRANTED!")
                val texture = surfaceTexture
                if (texture != null) {
                    val width = binding.glSurface.getWidth()
                    val height = binding.glSurface.getHeight()
                    startCamera(width, height, texture)
                }
            } else {
                Log.i(TAG, "Permisions DENIED")
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The camera restarts on each resume unless a gallery image is being shown.
        val isPermissionGranted = PermissionHelper.hasCameraPermission(this)
        if (!isPermissionGranted) {
            PermissionHelper.requestCameraPermission(
                this,
                false
            )
        } else {
            Log.w(TAG, "User has already allowed to use the camera")
            if (bitmap == null) {
                val texture = surfaceTexture
                if (texture != null) {
                    val width = binding.glSurface.getWidth()
                    val height = binding.glSurface.getHeight()
                    startCamera(width, height, texture)
                }
            }
        }

        ScreenHelper.getScreenDimensionsPixels(UniqColorApplication.application)

        // In RENDERMODE_WHEN_DIRTY frames are drawn only on requestRender, which onFrameAvailable
        // calls for each new camera frame.
        binding.glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        binding.glSurface.onResume()
        // The recording counter restarts at 0 every time the activity is resumed, and a recording
        // that onPause interrupted gets its per-second chain back, so it still stops at the limit.
        counterSecondsRecording = 0
        if (isRecording) scheduleAction(handler, ::onSecondPassed)
        hideSystemUI()

    }

    /**
     * Runs on the UI thread. For a pro user the go-pro button is hidden and the renderer stops
     * drawing the watermark; otherwise the watermark is drawn and the button is shown.
     */
    fun showHideProuser(b: Boolean) {
        runOnUiThread {
            if (b) {
                binding.goProButton?.visibility = View.GONE
                saveWithWatermark = !_isPro
                captureGLRender.drawWatermark = false
            } else {
                binding.goProButton?.visibility = View.GONE
                saveWithWatermark = !_isPro
                captureGLRender.drawWatermark = true
                binding.goProButton?.visibility = View.VISIBLE
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera is released whenever the activity leaves the foreground, and onResume opens
        // it again.
        cameraHolder?.closeCamera()
        // Removing all pending callbacks stops the per-second recording counter while the activity
        // is paused; onResume starts it again.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the sensor callbacks, which would otherwise keep calling into this destroyed
        // activity.
        orientationListener?.disable()
    }

    /**
     * Pauses the GL surface as well as closing the camera.
     */
    private fun pauseCameraAndSurface() {
        binding.glSurface.onPause()
        cameraHolder?.closeCamera()
    }

    /**
     * Only the first texture is stored and may start the camera; every texture passed in still
     * gets the frame listener and a reset of the recording state.
     */
    override fun handleSetSurfaceTexture(surface: SurfaceTexture) {
        Log.d(TAG, "handleSetSurfaceTexture")

        if(surfaceTexture == null) {
            surfaceTexture = surface
            val isPermissionGranted = PermissionHelper.hasCameraPermission(this)
            if (!isPermissionGranted) {
                PermissionHelper.requestCameraPermission(
                    this,
                    false
                )
            } else {
                Log.w(TAG, "User has already allowed to use the camera")
                if (bitmap == null) {
                    val texture = surfaceTexture
                    if (texture != null) {
                        val width = binding.glSurface.getWidth()
                        val height = binding.glSurface.getHeight()
                        startCamera(width, height, texture)
                    }
                }
            }
        }
        surface.setOnFrameAvailableListener(this)

        // queueEvent runs the block on the GL thread, so the renderer's recording state changes on
        // its own thread.
        binding.glSurface.queueEvent {
            captureGLRender.changeRecordingState(
                false
            )
        }
    }

    /**
     * Each camera frame asks glSurface to draw, because the surface renders only when asked.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        binding.glSurface.requestRender()
    }
}
