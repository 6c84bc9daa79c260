/*
 * Keeps a pool of loaded rewarded ads and shows the first one on demand. The user's reward is
 * reported through an OnRewardListener. Loads use either a test or a release unit key, chosen per
 * call. An ad leaves the pool once it is shown, dismissed or fails to show. After a dismissal or a
 * failure to show, a reload starts with the same key choice. As with the interstitial manager,
 * constructing an instance publishes it for getInstance.
 */
package ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardManager(private val testKey: String, private val releaseKey: String) {
    /**
     * Ads waiting to be shown, oldest first. It is appended by load callbacks and trimmed by
     * display callbacks.
     */
    private var mRewardedAds = mutableListOf<RewardedAd>()
    private val TAG = RewardManager::class.java.canonicalName

    /**
     * The latest constructed manager replaces the shared instance.
     */
    init {
        _instance = this
    }

    companion object {
        @Volatile
        private lateinit var _instance: RewardManager

        public fun getInstance(): RewardManager {
            return this._instance
        }
    }

    /**
     * The test flag picks the unit key. In test mode it also sets the library-wide request
     * configuration before the request is built.
     */
    fun loadRewardedVideoAd(context: Context, test: Boolean) {

        //SECTION Test Device
        val unitKey = if (test) {
            testKey
        } else {
            Log.i("ADMOD Video", "Using Release key")
            releaseKey
        }
        if (!test) {
            Log.i("ADMOD Video", "Using Release key")
        } else {
            val configuration =
                    RequestConfiguration.Builder()
                            .setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID"))
                            .build()
            MobileAds.setRequestConfiguration(configuration)
            //!SECTION
        }
        val adRequest = AdRequest.Builder().build()
        // This check only logs and does not change which key or request is used.
        if (adRequest.isTestDevice(context)) {
            Log.i("ADMOD Video", "Is a test device")
        } else {
            Log.i("ADMOD Video", "Is not a test device")
        }

        RewardedAd.load(
                context,
                unitKey,
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adError.message?.let { Log.e(TAG, it) }
                    }

                    // Successful loads queue up, so calling this repeatedly can hold several ads.
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        Log.d(TAG, "Ad was loaded.")
                        this@RewardManager.mRewardedAds.add(rewardedAd)
                    }
                });
    }


    /**
     * test defaults to false, so reloads triggered from this display use the release key unless
     * the caller passes true.
     */
    fun displayAdWithReward(activity: Activity, listener: OnRewardListener, test: Boolean = false) {

        if (this.mRewardedAds.isNotEmpty()) {
            val ad = this.mRewardedAds.first()
            ad.let {
                it.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad was shown.")
                        // A shown ad is used up, so a display before its dismissal takes the next one.
                        this@RewardManager.mRewardedAds.remove(ad)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.e(TAG, "Ad failed to show.")
                        this@RewardManager.mRewardedAds.remove(ad)
                        // Replaces the failed ad using the same key choice as this display call.
                        loadRewardedVideoAd(activity, test)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Ad was dismissed.")
                        // Drop the shown ad so it isn't shown a second time.
                        this@RewardManager.mRewardedAds.remove(ad)
                        loadRewardedVideoAd(activity, test)
                    }
                }
                // The listener runs from the reward callback, independently of the dismissal
                // callback that triggers the reload.
                it.show(activity) { rewardItem ->
                    listener.onRewarded()
                    Log.d(TAG, "User earned the reward.")
                }
            }
        } else {
            // Nothing loads here when the pool is empty; a reload happens only after an ad is
            // dismissed or fails to show.
            Log.d(TAG, "The rewarded ad wasn't ready yet.")
        }


    }
}
