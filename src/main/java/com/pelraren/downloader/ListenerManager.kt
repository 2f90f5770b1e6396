/*
 * Holds one UnifiedListenerManager shared by every DownloadTask.
 */
package com.pelraren.downloader

import com.liulishuo.okdownload.UnifiedListenerManager

object ListenerManager {
    val manager = UnifiedListenerManager()
}
