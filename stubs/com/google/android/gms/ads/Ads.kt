// Stand-in for the ad service's client (com.google.android.gms.ads); the served versions lack this API.
// There is no ad server here: every load fails on the main thread as it does on a phone with no
// network, and nothing is ever loaded or shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** Fails a load as the network would, on the main thread, after the call returns. */
internal fun failLoad(onFailure: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        onFailure(LoadAdError(2, "Unable to resolve host \"ads.invalid\": No address associated with hostname"))
    }
}

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    val isLoaded: Boolean get() = false

    fun loadAd(request: AdRequest) = failLoad { adListener?.onAdFailedToLoad(it) }

    fun show() {}
}
