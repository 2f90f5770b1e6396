/*
 * Installs the APK at savePath + "/" + name and reports the outcome through IApkStateListener,
 * choosing a mechanism by SDK level: a PackageInstaller session on 28 and above,
 * ApplicationManager's callback on 26–27, and a shell "pm install -r" below that. The two newer
 * paths read the shared context, so it must be set first. Once an installer reports a result the
 * APK is deleted, except that shell failures mentioning insufficient storage or dexopt keep it.
 * Errors caught while setting up an install are reported without deleting the file.
 */
package com.pelraren.downloader.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelraren.downloader.TaskBean
import com.pelraren.xutil.xlib.ApplicationManager
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Apart from context the object holds no state. The determinesApk overloads match an "apk"
 * extension case-insensitively, so a url ending in "/app.APK" counts. Because substringAfterLast
 * returns the whole string when there is no dot, a name of just "apk" also counts.
 */
object ApkUtils {
    /**
     * The returnCode depends on the path: ApplicationManager's code, the shell result,
     * PackageInstaller.STATUS_SUCCESS, or fixed negative values.
     */
    interface IApkStateListener {
        fun onSuccess(packageName: String, returnCode: Int)
        fun onError(packageName: String, returnCode: Int, errorMsg: String)
    }

    /**
     * Must be assigned before installApk runs on SDK 26 or later, since reading it earlier throws
     * UninitializedPropertyAccessException; the shell path never reads it.
     */
    internal lateinit var context: Context

    // 判断是否是apk
    fun determinesApk(task: TaskBean) =
        (task.mimeType == ".apk" || task.name.substringAfterLast('.').equals("apk", true) || task.url.substringAfterLast('.').equals("apk", true))


    // 判断下载完成以后的名字是否为apk
    fun determinesApk(file: File) =
        (file.name.substringAfterLast('.').equals("apk", true))

    //8.x版本安装apk
    private fun installApkOreo(task: TaskBean, listener: IApkStateListener) {
        // An exception thrown while starting the install, before any callback, is reported as -27
        // with the exception message and leaves the APK in place.
        try {
            logd("installApkOreo", task.savePath + "/" + task.name)
            Log.d("installApkOreo", "absolutePath: " + File(task.savePath + "/" + task.name).absolutePath)

            ApplicationManager(context).installPackage(
                task.savePath + "/" + task.name,
                object : ApplicationManager.OnInstalledPackaged {
                    override fun packageInstalled(packageName: String?, returnCode: Int) {
                        // Only 1 is treated as success; every other code takes the failure branch,
                        // whose message comes from ApplicationManager.getInstallFailedMsg. Both
                        // branches delete the APK before notifying the listener, and a null
                        // packageName is reported as "UnKnown".
                        if (returnCode == 1) {
                            //安装成功
                            val file = File(task.savePath + "/" + task.name)
                            if (file.exists()) {
                                logd("InstallApk", "deletePath: " + file.absolutePath)
                                logd("InstallApk", "deleteResult: " + file.delete())
                            } else {
                                loge(
                                    "InstallApk",
                                    "success delete file is not exists --- " + task.savePath + "/" + task.name
                                )
                            }
                            listener.onSuccess(packageName ?: "UnKnown", returnCode)
                        } else {
                            //安装失败
                            val file = File(task.savePath + "/" + task.name)
                            if (file.exists()) {
                                logd("InstallApk", "deletePath: " + file.absolutePath)
                                logd("InstallApk", "deleteResult: " + file.delete())
                            } else {
                                loge(
                                    "InstallApk",
                                    "delete file is not exists --- " + task.savePath + "/" + task.name
                                )
                            }
                            val installFailedMsg =
                                ApplicationManager.getInstallFailedMsg(returnCode)
                            listener.onError(
                                packageName ?: "UnKnown",
                                returnCode, installFailedMsg
                            )
                        }
                    }

                })
        } catch (e: Exception) {
            listener.onError(task.packageName, -27, e.message ?: "unKnown")
            e.printStackTrace()
        }
    }

    //8.0以下版本的安装方式ADB
    fun installApkADB(task: TaskBean): ShellUtils.CommandResult {
        logd("InstallApk", "installApkADB : $task")
        // Quoting keeps spaces or shell characters in savePath or name as one argument. The chmod
        // result is ignored and only the pm install result is returned; -r lets it replace an
        // already installed package.
        val apkPath = shellQuote(task.savePath + "/" + task.name)
        ShellUtils.execCommand("chmod 777 " + apkPath, false)
        return ShellUtils.execCommand("pm install -r " + apkPath, false)
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so /sdcard/a'b.apk becomes '/sdcard/a'\''b.apk'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    fun installApk(taskBean: TaskBean, listener: IApkStateListener) {
        // SDK 28 and above go to installApkP, and 26 and 27 go to installApkOreo through a wrapper
        // that only adds logging. Anything older runs the shell install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installApkP(taskBean, listener)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installApkOreo(taskBean, object : IApkStateListener {
                override fun onSuccess(packageName: String, returnCode: Int) {
                    logd("InstallApk", "Install Success : $packageName")
                    listener.onSuccess(packageName, returnCode)
                }

                override fun onError(packageName: String, returnCode: Int, errorMsg: String) {
                    logd("InstallApk", "Install Failure : $errorMsg")
                    listener.onError(packageName, returnCode, errorMsg)
                }
            })
        } else {
            val result = installApkADB(taskBean)
            logd("InstallApk", "installApkADB packageName:" + taskBean.packageName + " result:" + result)
            // Success is judged by a non-empty successMsg rather than by an exit code;
            // result.result is passed on as the code either way.
            if (result.successMsg.isNullOrEmpty()) {
                // For failures mentioning INSTALL_FAILED_INSUFFICIENT_STORAGE or
                // INSTALL_FAILED_DEXOPT the APK stays on disk; any other failure deletes it.
                if (!result.errorMsg.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE") && !result.errorMsg.contains(
                        "INSTALL_FAILED_DEXOPT"
                    )
                ) {
                    val file = File(taskBean.savePath + "/" + taskBean.name)
                    if (file.exists()) {
                        logd("InstallApk", "deletePath: " + file.absolutePath)
                        logd("InstallApk", "deleteResult: " + file.delete())
                    } else {
                        loge(
                            "InstallApk",
                            "delete file is not exists --- " + taskBean.savePath + "/" + taskBean.name
                        )
                    }
                }
                listener.onError(taskBean.packageName, result.result, result.errorMsg)
            } else {
                val file = File(taskBean.savePath + "/" + taskBean.name)
                if (file.exists()) {
                    logd("InstallApk", "deletePath: " + file.absolutePath)
                    logd("InstallApk", "deleteResult: " + file.delete())
                } else {
                    loge(
                        "InstallApk",
                        "success but delete file is not exists --- " + taskBean.savePath + "/" + taskBean.name
                    )
                }
                listener.onSuccess(taskBean.packageName, result.result)
            }
        }
    }

    //9.0版本安装apk
    fun installApkP(taskBean: TaskBean, listener: IApkStateListener) {
        val file = File(taskBean.savePath + "/" + taskBean.name)
        val packageManager: PackageManager = context.packageManager
        val packageInstaller: PackageInstaller = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        try {
            val sessionId = packageInstaller.createSession(params)
            // Registration is posted to the main looper so the callback is delivered on the main
            // thread; the one-argument registerSessionCallback uses the registering thread's
            // Looper.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {

                    packageInstaller.registerSessionCallback(object :
                        PackageInstaller.SessionCallback() {
                        override fun onFinished(finishedId: Int, success: Boolean) {
                            // Every callback hears every session; this task answers to its own, once.
                            if (finishedId != sessionId) return
                            // Unregistering right after the match stops this callback from being
                            // called again.
                            packageInstaller.unregisterSessionCallback(this)
                            logd("installApkOreo", "isSuccess:$success")
                            if (success) {
                                // 输出结果代码（0为安装成功）
                                listener.onSuccess(
                                    taskBean.packageName,
                                    PackageInstaller.STATUS_SUCCESS
                                )
                            } else {
                                // Every failed session is reported as -999 with "Unknown"; no
                                // reason is taken from the session here.
                                listener.onError(
                                    taskBean.packageName,
                                    -999,
                                    "Unknown"
                                )
                            }
                            Log.d("installApkOreo", "file: " + file.absolutePath)
                            // The APK is removed after either outcome, and the delete result is
                            // only logged.
                            Log.d("installApkOreo", "delete: " + file.delete())
                        }

                        override fun onActiveChanged(sessionId: Int, active: Boolean) {}
                        override fun onBadgingChanged(sessionId: Int) {}
                        override fun onCreated(sessionId: Int) {}
                        override fun onProgressChanged(sessionId: Int, progress: Float) {}
                    })
                }
            })
            // The APK is copied into the session in 4096-byte chunks. openWrite with offset 0 and
            // length -1 leaves the size undeclared, and the loop ends when read returns -1 at end
            // of file.
            val session = packageInstaller.openSession(sessionId)
            val out = session.openWrite(taskBean.name, 0, -1)
            val `in`: InputStream = FileInputStream(file)
            val buffer = ByteArray(4096)
            var n: Int
            while (`in`.read(buffer).also { n = it } > 0) {
                out.write(buffer, 0, n)
            }
            `in`.close()
            out.flush()
            out.close()
            // An empty Intent with flag 0 only supplies the status receiver that commit requires;
            // the outcome is read from the session callback instead.
            val intent = Intent()
            val flag = 0
            val pendingIntent: PendingIntent =
                PendingIntent.getActivity(context, 0, intent, flag)
            session.commit(pendingIntent.intentSender)
        } catch (e: Exception) {
            e.printStackTrace()
            logd("installApkOreo", "Exception:" + e.localizedMessage)
            listener.onError(
                taskBean.packageName,
                -999,
                e.localizedMessage ?: "Unknown"
            )
        }
    }
}
