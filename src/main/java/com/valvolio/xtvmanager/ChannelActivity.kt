/*
 * Opens the app named by the path of the launching intent's data, then removes this app's tasks so
 * none of it stays behind. If the package has neither a regular nor a leanback launch intent, its
 * channel program is deleted and its stored program id is set to -1.
 */
package com.valvolio.xtvmanager

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valvolio.xtvmanager.util.ChannelDataUtil
import com.valvolio.xtvmanager.util.ChannelTool

class ChannelActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        var packageName: String? = null
        intent.data?.let {
            // A path of /com.example.app yields com.example.app, and a path without a slash is
            // taken whole.
            packageName = it.path?.substringAfter('/')
        }

        if (packageName == null) {
            finishTask()
        } else {
            startApp(packageName!!)
        }


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
    }

    private fun startApp(packageName: String) {
        // 尝试非TV应用
        var startIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
        if (startIntent == null) {
            // 尝试TV应用
            startIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName)
        }

        if (startIntent != null) {
            startActivity(startIntent)
        } else {
            // 删除该应用频道
            val programId = ChannelDataUtil.getProgramId(this, packageName)
            ChannelTool.deleteProgram(this, programId)
            ChannelDataUtil.setProgramId(this, packageName, -1)

            finishTask()
        }

        finishTask()
    }

    private fun finishTask() {
        val activityManager =
            applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // appTasks lists only this application's own tasks.
        for (appTask in activityManager.appTasks) {
            appTask.finishAndRemoveTask()
        }
    }
}
