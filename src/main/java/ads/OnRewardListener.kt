/*
 * Declares the callback invoked when a user earns a rewarded ad's reward.
 */
package ads

interface OnRewardListener {
    fun onRewarded()
}
