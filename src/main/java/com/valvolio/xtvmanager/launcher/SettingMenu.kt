/*
 * A full-screen dialog that lists apps in a grid backed by MenuAdapter. onCreate sizes the window
 * to the screen and loads installed apps from AppsViewModel. When a server list is given, server
 * apps that are installed or have a downloaded update come first, taking icons from matching
 * installed entries, which are removed so they are not listed twice. Server apps in any other
 * state are left out. Without a server list, only installed apps are shown.
 */
package com.valvolio.xtvmanager.launcher

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.leanback.widget.VerticalGridView

import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.ScreenUtils
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.AppState
import com.valvolio.xtvmanager.viewmodel.AppsViewModel

class SettingMenu(context: Context, private val serverAppList: List<AppInfo>?) : Dialog(context, R.style.NewDialogTranslucentStyle) {
    private val menuAdapter by lazy { MenuAdapter() }
    private val appViewModel by lazy { AppsViewModel() }
    /**
     * Must be set before the first show, because onCreate copies the current value into the
     * adapter at that point.
     */
    var cb: (AppInfo) -> Unit = { _ -> }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_menu_layout)
        window?.let {
            val attrs = it.attributes
            attrs.width = ScreenUtils.getScreenWidth(context)
            attrs.height = ScreenUtils.getScreenHeight(context)
            onWindowAttributesChanged(attrs)
            AutoAdaptation.auto(it.decorView)
        }
        val dataGv: VerticalGridView = findViewById(R.id.display_gv)
        dataGv.adapter = menuAdapter
        val apps: List<AppInfo> = appViewModel.getInstalledAppList()
        // A null list and an empty list both take the installed-apps-only branch.
        if (!serverAppList.isNullOrEmpty()) {
            val menuServerApps: MutableList<AppInfo> = mutableListOf()
            val menuApps: MutableList<AppInfo> = mutableListOf()
            // Working copies allow removals while the loops below iterate over the original lists.
            menuServerApps.addAll(serverAppList)
            menuApps.addAll(apps)
            serverAppList.forEach { info ->
                if (info.state == AppState.INSTALLED || info.state == AppState.UPDATE_DOWNLOADED) {
                    // Matching is by package name, and the icon is written onto the server's own
                    // AppInfo, so the caller's objects are changed.
                    apps.forEach {
                        if (it.packageName == info.packageName) {
                            info.appIcon = it.appIcon
                            menuApps.remove(it)
                        }

                    }
                } else {
                    // remove drops the first element equal to info from the working copy only.
                    menuServerApps.remove(info)
                    KLog.d("remove packName:${info.packageName}")
                }
            }
            // For example, server [A installed, B downloading] and installed [A, C] produce [A
            // from the server list, C].
            menuApps.addAll(0, menuServerApps)
            menuAdapter.setDatas(menuApps)
        } else
            menuAdapter.setDatas(apps)
        // Copies the current callback once; assigning SettingMenu.cb after this does not reach the
        // adapter.
        menuAdapter.cb = cb
    }

    override fun show() {
        // super.show() runs onCreate on the first show, so the content view exists before the text
        // is set.
        super.show()
        findViewById<TextView>(R.id.set_menu_desc_tv).text =
            context.getString(R.string.display_home_screen_menu_desc, context.getString(R.string.app_name))
    }
}
