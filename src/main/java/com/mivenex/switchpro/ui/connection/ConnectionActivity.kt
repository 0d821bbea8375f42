/*
 * Connection screen. A tap on the card turns Bluetooth on if needed, shows a blocking loading
 * dialog and, on a background thread, registers with the proxy, waits three seconds, then checks
 * pairing and connects. On success it shows a ready interstitial ad and opens MainActivity when
 * the ad closes, or opens it at once. Failures show a toast and close the dialog. EventBus status
 * events, received only while the screen is resumed, drive the same dialog.
 */
package com.mivenex.switchpro.ui.connection

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.mivenex.switchpro.R
import com.mivenex.switchpro.config.AppConstant
import com.mivenex.switchpro.ui.main.MainActivity
import com.mivenex.switchpro.ui.question.QuestionActivity
import com.mumumusuc.droidpro.JoyconProxy
import com.mumumusuc.droidpro.eventbus.JcConnectEvent
import com.mumumusuc.droidpro.eventbus.JcConnectStatus

import me.jessyan.autosize.internal.CancelAdapt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConnectionActivity : AppCompatActivity(), View.OnClickListener ,CancelAdapt{
    lateinit var mInterstitialAd: InterstitialAd
    /**
     * At most one dialog is tracked: showLoadingDialog replaces it and hideLoadingDialog dismisses
     * it, but the reference stays non-null after dismissal.
     */
    var loadingDialog: Dialog? = null
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection2)
        sharedPreferences = getSharedPreferences("data", MODE_PRIVATE)

        findViewById<CardView>(R.id.cardView).setOnClickListener(this)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        // With the isPlus flag set no ad is requested, so isLoaded stays false and startConnect
        // opens MainActivity directly.
        if (!isPlus()){
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
        mInterstitialAd.adListener = object : AdListener() {
            // Runs after a shown ad is dismissed, and it is where the connected path reaches
            // MainActivity when an ad was shown.
            override fun onAdClosed() {
                super.onAdClosed()
                loadingDialog?.dismiss()
                startActivity(Intent(this@ConnectionActivity, MainActivity::class.java))
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.e("ConnectionActivity", "onAdLoaded")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                Log.e("ConnectionActivity", "onAdFailedToLoad" + adError.code + "  " + adError.message)
            }
        }
        findViewById<TextView>(R.id.tv_question).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@ConnectionActivity,QuestionActivity::class.java)
                startActivity(intent)
            }

        })

    }

    override fun onResume() {
        super.onResume()
        // Subscribing only while resumed means status events posted while paused never reach this
        // screen.
        EventBus.getDefault().register(this)
        JoyconProxy.getInstance(this).resume()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the dialog is touched directly; each status maps to a
     * dialog action, a proxy call, or both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectStatus(ev: JcConnectEvent) {
        when (ev.status) {
            JcConnectStatus.DISCONNECTED -> {
                Log.e("onConnectStatus", "DISCONNECTED")
                hideLoadingDialog()
                JoyconProxy.getInstance(this).disconnect()
            }
            JcConnectStatus.REQUEST -> {
                Log.e("onConnectStatus", "REQUEST")
                JoyconProxy.getInstance(this).connect()
            }
            JcConnectStatus.CONNECTING -> {
                Log.e("onConnectStatus", "CONNECTING")
                showLoadingDialog()

            }
            JcConnectStatus.DISCONNECTING -> {
                Log.e("onConnectStatus", "DISCONNECTING")
                hideLoadingDialog()
            }
            JcConnectStatus.CONNECTED -> {
                AppConstant.needReConnect = true
                Log.e("onConnectStatus", "CONNECTED")
                hideLoadingDialog()
            }

        }

    }


    override fun onClick(v: View) {
        enableBluetooth()
        showLoadingDialog()
        startConnect()
    }

    private fun startConnect() {
        // The 3000 ms wait runs on a plain background thread so the UI thread is not blocked, and
        // the results are handled back on it through runOnUiThread.
        Thread {
            JoyconProxy.getInstance(this).register()
            Thread.sleep(3000)
            runOnUiThread {
                // Checks run in order: a missing pairing stops with a toast, then a failed connect
                // stops with a toast, and only a successful connect goes on.
                if (!JoyconProxy.getInstance(this).checkPair()) {
                    Toast.makeText(this, resources.getString(R.string.no_pair), Toast.LENGTH_LONG).show()
                    hideLoadingDialog()
                } else if (!JoyconProxy.getInstance(this).connect()) {
                    Toast.makeText(this, resources.getString(R.string.connect_fail), Toast.LENGTH_LONG).show()
                    hideLoadingDialog()
                } else {
                    // If the ad shows, the dialog stays open until onAdClosed dismisses it.
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        hideLoadingDialog()
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
            }
        }.start()

    }

    fun hideLoadingDialog() {
        loadingDialog?.dismiss()
    }

    private fun showLoadingDialog() {
        // Dismissing first keeps dialogs from stacking when a second tap or a CONNECTING event
        // arrives while one is already shown.
        loadingDialog?.dismiss()
        val view = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null)
        // The dialog is not cancelable, so back cannot close it; only hideLoadingDialog or
        // onAdClosed dismiss it.
        loadingDialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()
        loadingDialog?.show()
    }

    private fun enableBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter means the device has no Bluetooth, so nothing is tried; enable() only
        // starts switching the radio on and returns before it is ready.
        if (adapter != null && !adapter.isEnabled) {
            adapter.enable()
        }
    }

    /**
     * Reads the isPlus flag from the private "data" preferences and defaults to false when the
     * flag was never stored.
     */
    private fun isPlus(): Boolean = sharedPreferences.getBoolean("isPlus",false)

}
