/*
 * Lists an app's download, install and update states; AppInfo starts at UNINSTALL.
 */
package com.valvolio.xtvmanager.model

enum class AppState {
  UNINSTALL,
  DOWNLOADED,
  INSTALLING,
  INSTALLED,
  NEED_UPDATE,
  UPDATE_DOWNLOADED,
  DOWNLOADING
}
