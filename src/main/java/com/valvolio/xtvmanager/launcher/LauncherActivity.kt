/*
 * Shows installed apps as a six-column launcher grid that combines a server app list from
 * AppsViewModel with locally installed apps, and redraws a clock once a minute. The server list is
 * requested only when the brand, app-service and network checks pass; otherwise the grid shows
 * local apps only. A broadcast receiver refreshes install state for a single package, and closes
 * the screen when the home or recent-apps key is pressed. The isKill flag is set by every key
 * event and cleared when the adapter starts an app, and onStop uses it to decide whether to end
 * the whole process.
 */
package com.valvolio.xtvmanager.launcher

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.format.DateFormat
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.AppState
import com.valvolio.xtvmanager.util.ApkUtil
import com.valvolio.xtvmanager.util.ChannelDataUtil
import com.valvolio.xtvmanager.util.ChannelTool
import com.valvolio.xtvmanager.util.Constant
import com.valvolio.xtvmanager.util.NetworkUtil
import com.valvolio.xtvmanager.util.Utils
import com.valvolio.xtvmanager.viewmodel.AppsViewModel

import kotlinx.android.synthetic.main.activity_launcher.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LauncherActivity : AppCompatActivity() {
    private val appViewModel: AppsViewModel by lazy { AppsViewModel() }
    private val adapter: AppAdapter by lazy { AppAdapter() }
    /**
     * Grid contents: server entries come first, then updateLocalAppUI appends the local apps; the
     * list is cleared before each rebuild.
     */
    private val datas = mutableListOf<AppInfo>()
    /**
     * Copy of the last non-empty server list, handed to SettingMenu; an empty server result leaves
     * the previous copy in place.
     */
    private val saveServerApps = mutableListOf<AppInfo>()


    override fun onCreate(savedInstanceState: Bundle?) {
        window.setBackgroundDrawable(null)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher)
        AutoAdaptation.auto(window.decorView)
        window.decorView.setBackgroundColor(Color.BLACK)
        launcher_gv.adapter = adapter
        launcher_gv.setNumColumns(6)
        // A long press opens HomeScreenWindow anchored to the pressed item's holder.
        adapter.itemLongPressListener = { appInfo, holder, pos ->
            HomeScreenWindow(this).show(holder, appInfo)
        }

        datas.clear()
        // All three checks must hold before any server list is requested.
        if (ApkUtil.isPelrarenBrand() && ApkUtil.isInstallAppService() && NetworkUtil.isNetworkAvailable(
                applicationContext
            )
        ) {
            // Runs for each new value posted to appListDataMu; null values are ignored.
            appViewModel.appListDataMu.observeForever(Observer {
                it?.let {
                    KLog.d("getNewAppList network size:${it.size} network list:$it")
                    datas.clear()
                    if (it.isNotEmpty()) {
                        datas.addAll(it)
                        // Collects the packages that the server reports as INSTALLED, NEED_UPDATE
                        // or UPDATE_DOWNLOADED; getInstalledAppList receives them, and their count
                        // is logged as the remove size.
                        val remoteInstalledPackages = mutableListOf<String>()
                        datas.forEach { app ->
                            if (app.state == AppState.INSTALLED || app.state == AppState.NEED_UPDATE || app.state == AppState.UPDATE_DOWNLOADED) {
                                remoteInstalledPackages.add(app.packageName)
                            }
                        }
                        saveServerApps.clear()
                        saveServerApps.addAll(datas)
                        updateLocalAppUI(remoteInstalledPackages)
                    } else {
                        // An empty server result still shows the local apps.
                        updateLocalAppUI(emptyList())
                    }

                    // The loading overlay is hidden after a result arrives, whether that result is
                    // empty or not.
                    load_layout!!.visibility = View.GONE
                }
            })
            // Only triggers the request; the list comes back through the appListDataMu observer
            // above.
            GlobalScope.launch {
                appViewModel.resetRequestAppList()
            }
        } else {
            updateLocalAppUI(emptyList())
            load_layout!!.visibility = View.GONE
        }

        // Starting an app from the grid clears isKill, so the following onStop does not exit the
        // process.
        adapter.onStartAppListener = {
            isKill = false
        }

        checkPermissions()

        checkChannel(applicationContext)

        initTime()
        // The menu gets the saved server apps, and its callback value goes to
        // adapter.updateDataProgramId.
        set_iv.setOnClickListener {
            SettingMenu(this, saveServerApps).apply {
                cb = {
                    adapter.updateDataProgramId(it)
                }
            }.show()
        }

        // The receiver is unregistered in onDestroy; a matching register and unregister pair is
        // needed for each activity instance.
        val intentFilter = IntentFilter()
        intentFilter.addAction(PELRAREN_INSTALL_APP_ACTION)
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        registerReceiver(actionReceiver, intentFilter)
    }


    /**
     * Appends the local apps after any server entries already in datas and passes the full list to
     * the adapter. Focus is requested 500 ms later so the grid takes focus once it has been laid
     * out.
     */
    private fun updateLocalAppUI(remoteInstalledPackages: List<String>) {
        val localAppList = appViewModel.getInstalledAppList(remoteInstalledPackages)
        KLog.d("remove size:${remoteInstalledPackages.size} local size:${localAppList.size} local list:${localAppList}")
        datas.addAll(localAppList)
        adapter.setDatas(datas)
        launcher_gv.postDelayed({
            launcher_gv.requestFocusFromTouch()
        }, 500L)
    }

    /**
     * The handler reschedules itself. Each message redraws time_tv in 12- or 24-hour form,
     * following the system setting, and then posts message 250 again after 1*60*1000 = 60,000 ms.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val is24HourFormat = DateFormat.is24HourFormat(applicationContext)
            time_tv.text = Utils.timeStamp2DateStr(System.currentTimeMillis(), is24HourFormat)
            sendEmptyMessageDelayed(250, 1 * 60 * 1000)
        }
    }

    /**
     * Sends the first message at once; after that, the handler keeps the clock running.
     */
    private fun initTime() {
        handler.sendEmptyMessage(250)
    }

    /**
     * A stored id of -1 means no channel is stored, so addChannel is called, and a thrown
     * exception also gives -1. The id is saved unless it is 0, and ChannelTool.channelId is always
     * set to the final value.
     */
    private fun checkChannel(context: Context) {
        var channelId = ChannelDataUtil.getChannelId(context)
        Log.d(Constant.TAG, "checkChannel ${channelId}")
        if (channelId == -1L) {
            channelId = try {
                ChannelTool.addChannel(context)
            } catch (e: Exception) {
                e.printStackTrace()
                -1L
            }
            if (channelId != 0L) {
                ChannelDataUtil.setChannelId(context, channelId)
            }
        }
        ChannelTool.channelId = channelId
    }

    /**
     * Starts a new list request on the main dispatcher; as with the first request, the result
     * arrives through the observer.
     */
    private fun notifyUpdateDatas() {
        GlobalScope.launch(Dispatchers.Main) {
            appViewModel.resetRequestAppList()
        }
    }


    /**
     * Sends two separate requests, both only on API 23 and above: both storage permissions with
     * code 321 when read access is missing, then write storage plus QUERY_ALL_PACKAGES with code
     * 250 when the query permission is not granted.
     */
    private fun checkPermissions() {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this, permissions[0]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, permissions, 321)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限
            var isGranted = ContextCompat.checkSelfPermission(
                this@LauncherActivity,
                Manifest.permission.QUERY_ALL_PACKAGES
            )
            Log.d(Constant.TAG, " checkPermissions isGranted:${isGranted}")
            if (isGranted != PackageManager.PERMISSION_GRANTED) {
                //请求sdcard权限
                ActivityCompat.requestPermissions(
                    this@LauncherActivity,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.QUERY_ALL_PACKAGES
                    ), 250
                )
            }
        }
    }

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            KLog.d("action:${action}")

            when (action) {
                PELRAREN_INSTALL_APP_ACTION -> {
                    // The package name comes from the "package" extra; when it is missing, nothing
                    // is updated.
                    val packageName = intent?.getStringExtra("package")
                    KLog.d("simpService packageName:${packageName}")
                    packageName?.let {
                        //刷新状态
                        adapter.updateInstallApp(it)
                    }
                }
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    val reason: String? = intent?.getStringExtra(SYSTEM_REASON_KEY)
                    KLog.d("reason:$reason")
                    // A null reason matches neither key, and other reasons are ignored.
                    if (reason.equals(SYSTEM_REASON_HOME_KEY)
                        || reason.equals(SYSTEM_REASON_RECENT_APPS_KEY)
                    ) {
                           // The home key or the recent-apps key closes this screen.
                           finish()
                    }
                }
            }

        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes pending clock messages so the handler no longer updates time_tv after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(actionReceiver)
    }
    companion object {
        //安装返回
        const val INSTALLBACK = 20086

        private const val PELRAREN_INSTALL_APP_ACTION = "pelraren.intent.action.INSTALL_APP"
        private const val SYSTEM_REASON_KEY = "reason"
        private const val SYSTEM_REASON_HOME_KEY = "homekey"
        private const val SYSTEM_REASON_RECENT_APPS_KEY = "recentapps"
    }
    /**
     * Starts as true, so stopping before any app is launched from the grid ends the process.
     */
    var isKill = true

    override fun onPause() {
        super.onPause()
        KLog.d("===")

    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event sets the flag again, which cancels an earlier app start that the adapter
        // reported.
        isKill = true
        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        super.onStop()
        KLog.d("===")
        try {
            // The process exits unless the adapter started an app after the most recent key event.
            if (isKill) {
                System.exit(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
