/*
 * Keeps a pool of loaded interstitial ads for one ad unit and shows them as suspend calls. Loads
 * arrive through the library callbacks and append to the pool. show takes the first pooled ad and
 * suspends until it is clicked, dismissed or fails to show. It then waits for a fresh load if the
 * pool has run empty. Constructing a manager also publishes it through the companion, so
 * getInstance needs a manager to have been built first.
 */
package ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class InterstitialAdsManager(private val interstitialUnitKey: String) {
    /**
     * Tag for every log line from this class: the fully qualified class name.
     */
    private val TAG = InterstitialAdsManager::class.java.name
    /**
     * Pool of ready ads. Loads append at the end, show reads from the front, and the display
     * callbacks remove the ad that was shown.
     */
    private var mListInterstitialAd = mutableListOf<InterstitialAd>()

    /**
     * Each construction overwrites the shared instance, so getInstance returns the most recently
     * built manager.
     */
    init {
        _instance = this
    }

    companion object {
        @Volatile
        private lateinit var _instance: InterstitialAdsManager

        /**
         * Reading the lateinit field before any manager is constructed throws, so callers must
         * build one first.
         */
        public fun getInstance(): InterstitialAdsManager {
            return this._instance
        }
    }

    /**
     * Suspends until the load callback fires and resumes with Unit whether the load succeeded or
     * failed. The caller can only learn the outcome by checking the pool afterwards.
     */
    suspend fun loadAd(context: Context) = suspendCoroutine {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(context, interstitialUnitKey, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.toString())
                it.resume(Unit)
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                mListInterstitialAd.add(interstitialAd)
                it.resume(Unit)
            }
        })
    }

    /**
     * Starts a load and returns at once. A successful load adds to the pool later, and a failure
     * is only logged.
     */
    public fun loadAdAsync(context: Context) {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
                context,
                interstitialUnitKey,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the error.
                        Log.d(TAG, adError.toString())
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Log.d(TAG, "Ad was loaded.")
                        mListInterstitialAd.add(interstitialAd)
                    }
                });
    }

    /**
     * Awaits a load only when the pool is empty, so a non-empty pool returns immediately with no
     * request.
     */
    private suspend fun reloadIfNeeded(activity: Activity) {
        if (mListInterstitialAd.isEmpty()) {
            loadAd(activity)
        }
    }

    /**
     * With an empty pool this call shows nothing. It only starts a background load, so the ad can
     * appear on a later call.
     */
    suspend fun show(
            activity: Activity,
    ) {
        if (mListInterstitialAd.isEmpty()) {
            this.loadAdAsync(activity)
            return
        }

        suspendCoroutine<Unit> {
            // The pool is checked again because callbacks from an earlier ad can remove entries
            // between the first check and here.
            if (mListInterstitialAd.isNotEmpty()) {
                val adToShow = mListInterstitialAd.first()

                // A click can be followed by a dismiss; the continuation may only be resumed once.
                var resumed = false
                fun resumeOnce() {
                    if (!resumed) {
                        resumed = true
                        it.resume(Unit)
                    }
                }

                // Several of these callbacks remove the same ad. A second remove finds nothing and
                // changes nothing, so the order in which they fire does not matter.
                adToShow.fullScreenContentCallback = object : FullScreenContentCallback() {

                    override fun onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d(TAG, "Ad was clicked.")
                        this@InterstitialAdsManager.mListInterstitialAd.remove(adToShow)
                        resumeOnce()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        Log.d(TAG, "Ad dismissed fullscreen content.")
                        this@InterstitialAdsManager.mListInterstitialAd.remove(adToShow)
                        resumeOnce()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when ad fails to show.
                        Log.e(TAG, "Ad failed to show fullscreen content.")
                        this@InterstitialAdsManager.mListInterstitialAd.remove(adToShow)
                        resumeOnce()
                    }

                    // Impression and show only drop the ad from the pool. The coroutine keeps
                    // waiting for a click, a dismissal or a failure.
                    override fun onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d(TAG, "Ad recorded an impression.")
                        this@InterstitialAdsManager.mListInterstitialAd.remove(adToShow)
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d(TAG, "Ad showed fullscreen content.")
                        this@InterstitialAdsManager.mListInterstitialAd.remove(adToShow)
                    }
                }
                adToShow.show(activity)
            } else {
                Log.d(TAG, "The interstitial ad wasn't ready yet.")
                it.resume(Unit)
            }
        }.also {
            // Runs after the coroutine resumes. For example, with one pooled ad that was just
            // dismissed, the pool is empty, so show keeps suspending until the next load finishes
            // or fails.
            this@InterstitialAdsManager.reloadIfNeeded(activity)
            Log.d(TAG, "FINISH!!!")
        }
    }
}
