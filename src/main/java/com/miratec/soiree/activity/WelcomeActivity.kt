/*
 * Splash screen that first makes sure the listed runtime permissions have been asked for, then
 * shows an optional startup ad before moving on to MainActivity. onCreate requests the denied
 * permissions, or, if one was previously explained and now shows no rationale, offers a dialog
 * leading to the app's settings page. Request code 1 is used both for the permission request and
 * for the settings page, and both results end in showSplashAd. showSplashAd shows the ad and
 * schedules navigateAfterDelay, whose delayed task checks the shared skipped flag so that skipping
 * or clicking the ad doesn't also trigger the timed navigation.
 */
package com.miratec.soiree.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import app.array.append
import com.miratec.soiree.R
import com.miratec.soiree.Router
import com.miratec.soiree.startup.GuideFragment
import com.miratec.soiree.startup.StartupAds
import com.umeng.analytics.MobclickAgent

class WelcomeActivity : BaseActivity() {


    /**
     * Set when the user leaves through the skip button or the ad; read by navigateAfterDelay and
     * its delayed task to avoid a second navigation.
     */
    private var skipped = false
    /**
     * Default splash time in milliseconds; replaced by the ad's duration when an ad with a bitmap
     * is shown.
     */
    private var splashDelay = 1500L
    /**
     * Only the subset that is not yet granted gets requested.
     */
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun setSkipped(skipped: Boolean) {
        this.skipped = skipped
    }

    fun isSkipped(): Boolean {
        return skipped
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Takes a View so it can serve as a click handler. REORDER_TO_FRONT brings an existing
     * MainActivity in this task forward instead of stacking a new one.
     */
    fun onSkip(v: View) {
        skipped = true
        val intent = Intent()
        intent.setClass(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // The skip button stays hidden unless an ad is actually shown.
        findViewById<View>(R.id.skip).visibility = View.GONE
        // Returning to the app within 60 seconds counts as the same analytics session.
        MobclickAgent.setSessionContinueMillis(60000L)
        if (shouldShowGuide()) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, GuideFragment())
            transaction.commit()
        }
        val array = filterDeniedPermissions(permissions)
        if (!array.isEmpty()) {
            // A permission that was explained before but no longer shows a rationale was denied for good:
            // send the user to the settings instead of asking again
            for (permission in array) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // Each permission gets its own preferences file named after it, holding a
                    // "show" flag.
                    val preferences = getSharedPreferences(permission, Context.MODE_PRIVATE)
                    if (preferences.getBoolean("show", false)) {
                        showPermissionDialog()
                        return
                    }
                }
            }
            // Marks permissions that currently show a rationale. Before the first request the
            // rationale is also false, so without this flag a first launch could not be told apart
            // from a permanent denial.
            for (permission in array) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    getSharedPreferences(permission, Context.MODE_PRIVATE).edit()
                        .putBoolean("show", true).commit()
                }
            }
            // The outcome, granted or not, arrives in onRequestPermissionsResult under code 1.
            ActivityCompat.requestPermissions(this, array, 1)
        } else {
            // All permissions are already granted, so the splash starts right away.
            showSplashAd()
        }
    }

    fun showSplashAd() {
        if (!shouldShowGuide()){
            // An ad counts only if it has a bitmap; otherwise the default 1500 ms delay applies
            // with a blank image.
            val ad = StartupAds.loadAd(this)
            if (ad != null && ad.bitmap!=null) {
                splashDelay = ad.duration
                val view = findViewById<ImageView>(R.id.img)
                view.setImageBitmap(ad.bitmap)
                findViewById<View>(R.id.skip).visibility = View.VISIBLE
                if (!ad.clickUrl.isNullOrEmpty()) {
                    view.setOnClickListener {
                        // Marking the activity skipped stops the pending delayed navigation from
                        // opening MainActivity again.
                        setSkipped(true)
                        val intent = Intent()
                        intent.setClass(this, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        startActivity(intent)
                        // The ad's link is handed to the Router only after MainActivity has been
                        // started.
                        Router.getInstance().open(ad.clickUrl)
                        finish()
                    }
                }
                // FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio.
                view.scaleType = ImageView.ScaleType.FIT_XY
            }
            navigateAfterDelay(splashDelay)
        }

    }

    /**
     * Keeps the input order. Each append copies the array, which is cheap for a handful of
     * permissions. Returns an empty array when everything is granted.
     */
    fun filterDeniedPermissions(permissions: Array<String>): Array<String> {
        var array = arrayOf<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                array = append(array, permission)
            }
        }
        return array
    }

    /**
     * Not cancelable, so the user must choose: "cancel" continues to the splash without the
     * permissions, and "settings" opens this app's details page.
     */
    private fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("权限申请")
        builder.setNegativeButton(
            "取消"
        ) { dialog, which ->
            dialog.dismiss()
            showSplashAd()
        }
        builder.setPositiveButton(
            "去设置"
        ) { dialog, which ->
            dialog.dismiss()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:$packageName")
            // Code 1 makes onActivityResult resume the splash when the user comes back from
            // settings.
            startActivityForResult(intent, 1)
        }
        builder.setMessage("在设置-应用-示例应用-权限中开启相关权限，以便正常使用示例应用")
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Any result, including denial, moves on to the splash; denied permissions are not asked for
     * again here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            showSplashAd()
        }
    }

    /**
     * The result code is ignored, because the settings page returns no meaningful result;
     * permissions are not rechecked here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1) {
            showSplashAd()
        }
    }

    /**
     * If already skipped, the activity only finishes. Otherwise MainActivity opens after
     * loadTimeout milliseconds, e.g. 1500 when no ad was shown. Handler() binds to the calling
     * thread's Looper, here the main thread.
     */
    fun navigateAfterDelay(loadTimeout: Long) {
        if (skipped) {
            finish()
        } else {
            if (isFinishing) return
            val handler = Handler()
            handler.postDelayed({
                // Checked again when the delay ends, since the user may have skipped, clicked
                // the ad or pressed back meanwhile.
                if (!isSkipped() && !isFinishing) {
                    val intent = Intent(this@WelcomeActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }, loadTimeout)
        }
    }

    private fun shouldShowGuide(): Boolean {
        return false
    }

    /**
     * Stores show_guide=false in the "guide" preferences, then leaves for MainActivity and closes
     * the splash.
     */
    fun finishGuide() {
        val sharedPreferences = getSharedPreferences("guide", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean("show_guide", false).commit()
        val intent = Intent()
        intent.setClass(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

}
