package com.pelraren.downloader

/**
 * One download: an empty name or save path is filled from the url and DownloadConfig when the
 * task is created. Mode 0 installs a finished APK, mode 1 only downloads.
 */
data class TaskBean(
    var url: String = "",
    var name: String = "",
    var savePath: String = ""
) {
    var packageName: String = ""
    var mimeType: String = ""
    var mode: Int = 0
}
