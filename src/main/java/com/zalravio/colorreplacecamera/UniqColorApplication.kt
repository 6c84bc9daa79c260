/*
 * Application subclass that publishes itself through a static reference, creates the interstitial
 * and rewarded ad managers when constructed, and, once loadConfig is called, replaces the video
 * length limits with Firebase Remote Config values. The limits are mutable statics in the
 * companion object, so anyone reading them sees 10 and 60 until a fetch succeeds and is activated.
 */
package com.zalravio.colorreplacecamera

import ads.InterstitialAdsManager
import ads.RewardManager
import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class UniqColorApplication: Application() {
    companion object {

        var maxTimeVideoSeconds = 10L

        var maxTimeVideoSecondsPro = 60L
        /**
         * Assigned in init, so it is available as soon as the Application object exists, before
         * onCreate runs.
         */
        lateinit var application: UniqColorApplication

    }

    init {


        application = this
        val interstitialAdUnit = "YOUR_INTERSTITIAL_AD_UNIT_ID" //Intestitial real
        InterstitialAdsManager(interstitialAdUnit)
        val rewardedVideoId = "ca-app-pub-3940256099942544/5224354917"
        val rewardedPhotoId = "YOUR_REWARDED_PHOTO_AD_UNIT_ID" // photo real
        RewardManager(rewardedVideoId,rewardedPhotoId)


    }
    /**
     * Initializes Firebase first, because the Remote Config singleton needs an initialized
     * FirebaseApp.
     */
    fun loadConfig() {
        FirebaseApp.initializeApp(this)
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config)
        // Passing 0 to fetch overrides the 3600-second minimum interval set above, so each call
        // asks the server for fresh values.
        val cacheExpiration = 0L
        firebaseRemoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Only updated when the fetch succeeds, once the values are active; on failure
                    // the defaults in the companion object stay in effect.
                    firebaseRemoteConfig.activate().addOnCompleteListener {
                        // Falls back to the remote_config XML default when the key has no fetched
                        // value.
                        maxTimeVideoSeconds = firebaseRemoteConfig.getLong("max_time_video_seconds")
                        maxTimeVideoSecondsPro = firebaseRemoteConfig.getLong("max_time_video_seconds_pro")
                    }
                }
            }
    }
}
