// Stand-in for the ad service's rewarded ads (com.google.android.gms.ads.rewarded); no ad ever loads,
// so no reward is ever earned.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.failLoad

interface RewardItem

open class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}

abstract class RewardedAdCallback {
    abstract fun onRewardedAdOpened()
    abstract fun onRewardedAdClosed()
    abstract fun onUserEarnedReward(reward: RewardItem)
    abstract fun onRewardedAdFailedToShow(adError: AdError)
}

class RewardedAd(private val context: Context, private val adUnitId: String) {
    val isLoaded: Boolean get() = false

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) = failLoad { callback.onRewardedAdFailedToLoad(it) }

    /**
     * Always reports a show failure and opens nothing, unlike the library, which shows a loaded
     * ad.
     */
    fun show(activity: Activity, callback: RewardedAdCallback) = callback.onRewardedAdFailedToShow(AdError(4, "The ad is not ready."))
}
