/*
 * Wraps an okdownload task built from a TaskBean. It downloads to a path whose last extension
 * marks the file as unfinished, then renames the file and can install it as an APK. start enqueues
 * the task on the shared UnifiedListenerManager with a listener that turns okdownload end causes
 * into EndState callbacks on the current TaskListener. The private autoInstall renames the file
 * and hands installation to a thread pool. state, start and autoInstall all find the finished file
 * by dropping the text after the last '.' of the task's file name.
 */
package com.pelraren.downloader

import android.os.Handler
import android.os.Looper
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.DownloadListener2
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.pelraren.downloader.state.EndState
import com.pelraren.downloader.state.Status
import com.pelraren.downloader.util.ApkUtils
import com.pelraren.downloader.util.DefultTaskUtil
import com.pelraren.downloader.util.ThreadPoolManager
import com.pelraren.downloader.util.logd
import java.io.File
import java.io.IOException

class DownloadTask {
    /**
     * The okdownload task is created once from taskBean by DefultTaskUtil. Its file is the
     * in-progress download path, and the finished file sits beside it without the last extension.
     */
    private val taskBox: com.liulishuo.okdownload.DownloadTask
    val task: com.liulishuo.okdownload.DownloadTask
        get() = taskBox
    internal val taskBean: TaskBean
    /**
     * The receiver of start and install events. The install callbacks set it to null once an
     * install ends, and replaceListener can swap it while a download runs.
     */
    internal var mListener: TaskListener? = null
    /**
     * Becomes true only after a successful install, and while true it makes state report
     * APK_INSTALLED. A new download start or a failed install sets it back to false.
     */
    internal var isCompleted = false

    constructor(taskBean: TaskBean) {
        this.taskBean = taskBean
        taskBox = DefultTaskUtil.create(this.taskBean)
    }

    constructor(url: String) {
        taskBean = TaskBean(url)
        taskBox = DefultTaskUtil.create(taskBean)
    }

    /**
     * Only records the mode. The private autoInstall reads it when a download finishes or the file
     * already exists.
     */
    fun autoInstall(auto: Boolean) {
        // Mode 0 installs automatically, mode 1 only downloads
        taskBean.mode = if (auto) 0 else 1
    }

    fun cancel() {
        taskBox.cancel()
    }

    fun start(listener: TaskListener) {
        mListener = listener
        // With no URL there is nothing to download, so the listener gets ERROR. Both the
        // unfinished file and its finished twin are deleted so that no stale file stays.
        if (taskBean.url.isEmpty()) {
            mListener?.taskEnd(taskBean, EndState.ERROR, IOException("unexpected url:"))
            try {
                val file = taskBox.file
                if (file != null) {
                    val dir = file.parent
                    // For example, "app.apk.tmp" becomes "app.apk". A name with no '.' is left
                    // whole, so targetFile is then the download file itself.
                    val name = file.name.substringBeforeLast('.')
                    val targetFile = File(dir, name)
                    if (targetFile.exists() && !targetFile.isDirectory) {
                        targetFile.delete()
                    }
                    if (file.exists()) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }

        val temp = taskBox.file
        if (temp != null) {
            val dir = temp.parent
            val name = temp.name.substringBeforeLast('.')
            // A finished file that already exists skips the download. The listener gets EXISTS,
            // and autoInstall still runs so that the install can happen.
            val targetFile = File(dir, name)
            if (targetFile.exists() && !targetFile.isDirectory) {
                logd(TAG, "file is EXISTS absolutePath:" + targetFile.absolutePath)

                mListener?.taskEnd(taskBean, EndState.EXISTS, null)
                autoInstall(mListener)
                return
            }
        }
        val listener = DownloadListener()
        // Lets the listener rebuild its progress model when none was set for the task, for example
        // when it is attached to a task that has already started.
        listener.setAlwaysRecoverAssistModelIfNotSet(true)
        // Marks this task id so that the manager drops its listeners once the task ends. It is
        // called before enqueueing so that it covers this run.
        ListenerManager.manager.addAutoRemoveListenersWhenTaskEnd(taskBox.id)
        ListenerManager.manager.enqueueTaskWithUnifiedListener(taskBox, listener)
    }

    /**
     * Same flow as start(listener) but it keeps the current mListener. The empty-URL branch
     * deletes only the unfinished file.
     */
    fun start() {
        if (taskBean.url.isEmpty()) {
            mListener?.taskEnd(taskBean, EndState.ERROR, IOException("unexpected url:"))
            val file = taskBox.file
            if (file != null) {
                file.delete()
            }
            return
        }

        val temp = taskBox.file
        if (temp != null) {
            val dir = temp.parent
            val name = temp.name.substringBeforeLast('.')
            val targetFile = File(dir, name)
            if (targetFile.exists() && !targetFile.isDirectory) {
                logd(TAG, "file is EXISTS absolutePath:" + targetFile.absolutePath)
                autoInstall(null)
                return
            }
        }
        ListenerManager.manager.addAutoRemoveListenersWhenTaskEnd(taskBox.id)
        // A plain listener with no progress reporting. It only triggers autoInstall on a completed
        // download.
        ListenerManager.manager.enqueueTaskWithUnifiedListener(taskBox, object : DownloadListener2() {
            override fun taskStart(task: com.liulishuo.okdownload.DownloadTask) {
                logd(TAG, "taskStart")
                isCompleted = false
            }

            override fun taskEnd(task: com.liulishuo.okdownload.DownloadTask, cause: EndCause, realCause: Exception?) {
                logd(TAG, "taskEnd " + cause.name)
                if (cause == EndCause.COMPLETED) {
                    autoInstall(null)
                }
                realCause?.printStackTrace()
            }
        })
    }

    /**
     * Puts okdownload's status together with the file on disk. A successful install outranks every
     * download status.
     */
    val state: Status
        get() {
            if (isCompleted) {
                return Status.APK_INSTALLED
            }
            val status = StatusUtil.getStatus(taskBox)
            when (status) {
                StatusUtil.Status.PENDING -> return Status.PENDING
                StatusUtil.Status.RUNNING -> return Status.RUNNING
                // okdownload's COMPLETED or UNKNOWN counts as COMPLETED only if the finished,
                // renamed file exists. Otherwise the state is UNKNOWN.
                StatusUtil.Status.COMPLETED, StatusUtil.Status.UNKNOWN -> {
                    val temp = taskBox.file
                    if (temp != null) {
                        val dir = temp.parent
                        val name = temp.name.substringBeforeLast('.')
                        val targetFile = File(dir, name)
                        return if (targetFile.exists() && !targetFile.isDirectory) {
                            Status.COMPLETED
                        } else {
                            Status.UNKNOWN
                        }
                    }
                    return Status.UNKNOWN
                }

                // An idle task, one neither queued nor running, is reported as cancelled.
                StatusUtil.Status.IDLE -> return Status.CANCEL
                else -> {}
            }
            return Status.UNKNOWN
        }

    /**
     * Adds a further listener bound to its own TaskListener. That listener reports progress and
     * end events but never starts an install.
     */
    fun attachListener(listener: TaskListener) {
        ListenerManager.manager.attachListener(taskBox, DownloadListener(listener))
    }

    /**
     * Hands later events to the new listener. If the download is already finished, it replays
     * COMPLETED, and INSTALLING for an APK, so that a late listener still sees the outcome.
     */
    fun replaceListener(listener: TaskListener) {
        mListener = listener
        if (state == Status.COMPLETED) {
            mListener?.taskEnd(taskBean, EndState.COMPLETED, null)
            if (ApkUtils.determinesApk(taskBean)) {
                mListener?.taskEnd(taskBean, EndState.INSTALLING, null)
            }
        }
    }

    /**
     * Runs after a completed download or when the file already exists. It renames the download
     * file to its finished name, then installs only when the mode is not 1, autoInstall is on in
     * DownloadConfig and ApkUtils judges the task to be an APK.
     */
    private fun autoInstall(listener: TaskListener?) {
        val temp = taskBox.file
        if (temp != null) {
            if (temp.exists() && !temp.isDirectory) {
                // The download file carries an extra extension; strip it to get the final file
                val dir = temp.parent
                val name = temp.name.substringBeforeLast('.')
                temp.renameTo(File(dir, name))
            }
            // In download-only mode the rename above still happens, so state can report COMPLETED.
            if (taskBean.mode == 1) {
                logd(TAG, "no install mode " + taskBean.name)
                return
            }
            if (DownloadConfig.autoInstall && ApkUtils.determinesApk(taskBean)) {
                mListener?.taskEnd(taskBean, EndState.INSTALLING, null)
                // Installation runs on the thread pool, so its callbacks arrive off the caller's
                // thread and then change mListener and isCompleted.
                ThreadPoolManager.instance.addTask("Install") {
                    ApkUtils.installApk(taskBean, object : ApkUtils.IApkStateListener {
                        override fun onSuccess(packageName: String, returnCode: Int) {
                            mListener?.taskEnd(taskBean, EndState.INSTALLED, null)
                            logd(TAG, "installApk onSuccess packageName:$packageName returnCode:$returnCode")
                            // Once the install ends, the listener is released so that it gets no
                            // more events from this task.
                            mListener = null
                            isCompleted = true
                        }

                        override fun onError(packageName: String, returnCode: Int, errorMsg: String) {
                            mListener?.taskEnd(taskBean, EndState.INSTALL_FAILED, Exception(errorMsg))
                            logd(
                                TAG,
                                "installApk onError packageName:" + packageName + " returnCode:" + returnCode + " errorMsg:" + errorMsg
                            )
                            mListener = null
                            isCompleted = false
                        }
                    })
                }
            }
        }
    }

    /**
     * Adapts okdownload's DownloadListener1 callbacks to TaskListener events. When no listener is
     * attached, it follows whatever mListener currently holds.
     */
    inner class DownloadListener(private val attached: TaskListener? = null) : DownloadListener1() {
        // The start's listener is mListener, which replaceListener may change; an attached one keeps its own.
        private val mListener get() = attached ?: this@DownloadTask.mListener

        override fun taskStart(task: com.liulishuo.okdownload.DownloadTask, model: Listener1Assist.Listener1Model) {
            mListener?.taskStart(taskBean)
            isCompleted = false
        }

        override fun retry(task: com.liulishuo.okdownload.DownloadTask, cause: ResumeFailedCause) {
            logd(TAG, "retry " + cause.name)
        }

        override fun connected(
            task: com.liulishuo.okdownload.DownloadTask,
            blockCount: Int,
            currentOffset: Long,
            totalLength: Long
        ) {
        }

        override fun progress(task: com.liulishuo.okdownload.DownloadTask, currentOffset: Long, totalLength: Long) {
            // The percentage is truncated, for example 512 of 2048 bytes gives 25. A total of zero
            // reports 0 and avoids a division by zero.
            val progress = (if (totalLength == 0L) 0.0 else currentOffset * 1.0 / totalLength * 100).toInt()
            mListener?.progress(taskBean, progress)
        }

        override fun taskEnd(
            task: com.liulishuo.okdownload.DownloadTask,
            cause: EndCause,
            realCause: Exception?,
            model: Listener1Assist.Listener1Model
        ) {
            logd(
                TAG,
                "taskEnd " + mListener + "packageName:" + taskBean.packageName + " cause:" + cause + " errorMsg:" + realCause
            )
            when (cause) {
                EndCause.COMPLETED -> {
                    mListener?.taskEnd(taskBean, EndState.COMPLETED, realCause)
                    // Only the listener enqueued by start triggers installation. Attached
                    // listeners just report completion.
                    if (attached == null) autoInstall(mListener)
                }

                EndCause.CANCELED -> mListener?.taskEnd(taskBean, EndState.CANCELED, realCause)
                // Out of disk space is reported like a failed pre-allocation
                EndCause.ERROR, EndCause.FILE_BUSY -> if (realCause != null && realCause.toString().contains("ENOSPC")) {
                    try {
                        val file = task.file
                        if (file != null) {
                            file.delete()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The report is posted to the main looper after 1500 ms, so the listener gets
                    // it on the main thread whatever thread okdownload called from.
                    Handler(Looper.getMainLooper()).postDelayed({
                        mListener?.taskEnd(taskBean, EndState.PRE_ALLOCATE_FAILED, realCause)
                    }, 1500)
                } else {
                    mListener?.taskEnd(taskBean, EndState.ERROR, realCause)
                }

                EndCause.PRE_ALLOCATE_FAILED -> {
                    try {
                        val file = task.file
                        if (file != null) {
                            file.delete()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Handler(Looper.getMainLooper()).postDelayed({
                        mListener?.taskEnd(taskBean, EndState.PRE_ALLOCATE_FAILED, realCause)
                    }, 1500)
                }

                EndCause.SAME_TASK_BUSY -> mListener?.taskEnd(taskBean, EndState.SAME_TASK_BUSY, realCause)
                else -> {}
            }
        }
    }

    companion object {
        private const val TAG = "DownloadTask"
    }
}
