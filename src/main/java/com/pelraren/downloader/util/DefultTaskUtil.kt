/*
 * Builds okdownload DownloadTasks from a TaskBean or a bare URL, and maps a task back to a
 * TaskBean.
 */
package com.pelraren.downloader.util

import android.net.Uri
import com.liulishuo.okdownload.DownloadTask
import com.pelraren.downloader.DownloadConfig
import com.pelraren.downloader.TaskBean

object DefultTaskUtil {
    // 获取一个对象
    fun create(taskBean: TaskBean): DownloadTask {
        // Defaults are written back into the bean, so the caller sees the chosen savePath and
        // name.
        taskBean.savePath = if (taskBean.savePath.isEmpty()) DownloadConfig.defaultSavePath else taskBean.savePath
        taskBean.name = if (taskBean.name.isEmpty()) taskBean.url.substringAfterLast('/') else taskBean.name
        return DownloadTask.Builder(
            taskBean.url,
            taskBean.savePath,
            taskBean.name + ".download"
        )
            .setAutoCallbackToUIThread(true)
            .setMinIntervalMillisCallbackProcess(DownloadConfig.sampleMinimum)
            .build()
    }

    fun create(url:String) = DownloadTask.Builder(
        url,
        Uri.parse(DownloadConfig.defaultSavePath),
    ).setFilename(url.substringAfterLast('/'))
        .setConnectionCount(DownloadConfig.maxTask)
        .setMinIntervalMillisCallbackProcess(DownloadConfig.sampleMinimum)
        .build()


    fun simChange(task: DownloadTask): TaskBean {
        // Drops the last extension: a file "app.apk.download" from create(taskBean) gives back
        // "app.apk", but a URL-built "app.apk" gives "app".
        return TaskBean(task.url, task.filename?.substringBeforeLast('.') ?:task.url.substringAfterLast('/'), task.parentFile.path)
    }

}
