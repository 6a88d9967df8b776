/*
 * Application subclass that sets up process-wide services once per process start. onCreate stores
 * the instance in a companion field, initialises the Router and Fresco, and registers a "/browser"
 * route that opens WebActivity with a "url" parameter. It then configures Universal Image Loader's
 * default caching and decoding. Crash reporting and the push notification callback are set up only
 * when isMainProcess finds the current process is the app's main process.
 */
package com.miratec.soiree

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.facebook.drawee.backends.pipeline.Fresco
import com.tencent.android.tpush.XGNotifaction
import com.tencent.android.tpush.XGPushManager
import com.tencent.android.tpush.XGPushNotifactionCallback
import com.tencent.bugly.Bugly
import com.miratec.soiree.activity.WebActivity
import com.miratec.soiree.util.ImagePipelineConfigFactory

open class AppConfig : Application() {

    companion object {
        /**
         * Assigned at the start of onCreate; reading it before any Application.onCreate has run
         * throws UninitializedPropertyAccessException.
         */
        lateinit var application: Application
    }

    /**
     * Stateless callback that posts each incoming push notification unchanged by calling doNotify
     * on it.
     */
    private object NotificationCallback : XGPushNotifactionCallback {
        override fun handleNotify(notifaction: XGNotifaction) {
            notifaction.doNotify()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before any other setup so code started from here can already reach the application
        // through the companion.
        application = this
        // The Router is initialised before routes are registered on it below.
        Router.getInstance().init(applicationContext)
        Fresco.initialize(this, ImagePipelineConfigFactory.getConfig(this))
        // Requests without params, or whose "url" is null or empty, are dropped without starting
        // anything.
        Router.getInstance().register("/browser",object :Router.RouteCallback{
            override fun onRoute(request: Router.RouteRequest) {
                val arguments = request.params()
                if(arguments!=null){
                    var url = arguments.get("url")
                    if(!isStringEmpty(url)){
                        val intent = Intent(request.context(), WebActivity::class.java)
                        // The activity is started from the Application context, which has no task
                        // of its own, so Android requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("url",url)
                        // Extras are added after the url, so an extra also named "url" replaces
                        // the route parameter.
                        request.extras()?.let { intent.putExtras(it) }
                        startActivity(intent)
                    }
                }

            }
        })
        // RGB_565 decodes with two bytes per pixel and no alpha, halving memory compared with
        // ARGB_8888; images are cached both in memory and on disk.
        val displayOptions = DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
        // Loader threads run at priority 3 (NORM_PRIORITY minus 2) so decoding yields to the UI
        // thread; LIFO serves the most recently requested images first, and only one size per
        // image URI is kept in memory.
        val config = ImageLoaderConfiguration.Builder(applicationContext).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
            .defaultDisplayImageOptions(displayOptions).build()
        ImageLoader.getInstance().init(config);
        //initBugly
        if(isMainProcess()){

            Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
            XGPushManager.setNotifactionCallback(NotificationCallback)
        }
    }

    /**
     * Scans the running processes for the entry with this process's pid and checks that its name
     * equals the package name, which is the default name of the main process; other processes of
     * the app carry different names.
     */
    fun isMainProcess(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses
        val pid = android.os.Process.myPid()
        for (info in processes) {
            if (info.pid == pid && packageName == info.processName) {
                return true
            }
        }
        // Reached when no running process entry matches this pid and name.
        return false
    }
}
