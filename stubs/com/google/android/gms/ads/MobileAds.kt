// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads) core classes: MobileAds stores the
// request configuration, and a request is from a test device only when its test device ids list this ANDROID_ID.
package com.google.android.gms.ads

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Test device ids are matched against the raw ANDROID_ID here; the SDK lists hashed ids.
 */
class AdRequest private constructor() {
    /** True only when the configuration stored through MobileAds lists this device's ANDROID_ID. */
    fun isTestDevice(context: Context) = MobileAds.requestConfiguration?.testDeviceIds
        ?.contains(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)) == true

    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError($code, $message, $domain)"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()
        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    internal var requestConfiguration: RequestConfiguration? = null
        private set

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        this.requestConfiguration = requestConfiguration
    }
}
