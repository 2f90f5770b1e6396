/*
 * Shows a grid of app cards for a TV launcher, where each card shows an app's icon, its install
 * state and an action chosen by that state. The adapter holds the list and turns D-pad center key
 * events into click or long-press calls. Each view holder decides, per state, what a click does:
 * open the app, start a download, or check the MD5 and send the APK to an external install
 * service. Download progress and results come back through TaskListener callbacks, which change
 * the card only while it still shows the same AppInfo object. A set of package names shared by all
 * holders blocks a second download of the same app, and updateInstallApp and updateDataProgramId
 * change single items in place.
 */
package com.valvolio.xtvmanager.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.liulishuo.okdownload.OkDownload
import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog
import com.pelraren.downloader.DownloadTask
import com.pelraren.downloader.TaskBean
import com.pelraren.downloader.TaskListener
import com.pelraren.downloader.state.EndState
import com.pelraren.downloader.util.DefultTaskUtil
import com.pelraren.downloader.util.logd
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.XTVApp
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.AppState
import com.valvolio.xtvmanager.util.ApkUtil
import com.valvolio.xtvmanager.util.ChannelDataUtil
import com.valvolio.xtvmanager.util.MD5Utils
import com.valvolio.xtvmanager.util.NetworkUtil
import com.valvolio.xtvmanager.util.ToastUtils
import com.valvolio.xtvmanager.util.getDrawable
import com.valvolio.xtvmanager.util.getString
import java.io.File
import java.util.Locale

class AppAdapter : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {
    companion object{
        /**
         * Zoom factor for the focused card: focus scales it to 124% and losing focus returns it to
         * 1.0, each over 100 ms.
         */
        const val SCALE = 1.24f
    }

    /**
     * Replaced as a whole by setDatas, while updateInstallApp and updateDataProgramId change its
     * items in place and address them by list index.
     */
    private var datas: List<AppInfo> = emptyList()
    /**
     * Outer long-press callback, reached only through the holder wrapper set in onBindViewHolder,
     * which forwards it just for INSTALLED apps.
     */
    var itemLongPressListener: (info: AppInfo, holder: AppViewHolder, pos: Int) -> Unit =
        { _, _, _ ->
        }
    /**
     * Lives on the adapter, so one value is shared by every card. It becomes true when a
     * DPAD_CENTER ACTION_DOWN arrives with a repeatCount other than 0, meaning the key is being
     * held.
     */
    var isLongPressKey = false
    /**
     * Makes the long-press fire once per hold, since repeated ACTION_DOWN events keep arriving
     * while the key is held. Only ACTION_UP clears it.
     */
    var lockLongPress = false

    /**
     * Copied into every holder on bind and called just before an INSTALLED app is opened.
     */
    var onStartAppListener: () -> Unit = { }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.gv_item_app, parent, false)
        AutoAdaptation.auto(view)
        return AppViewHolder(view)
    }

    /**
     * Finds the first item with this package and sets its state from the installed PackageInfo. If
     * getPackageInfo throws, for example because the package is not installed, the item drops to
     * DOWNLOADED, so a click tries to install the local APK again.
     */
    fun updateInstallApp(packName: String) {
        KLog.d("simpService packName:${packName}")
        for (pos in 0 until datas.size) {
            val appInfo = datas[pos]
            if (appInfo.packageName == packName) {

                val packageManager = XTVApp.instance().packageManager
                try {
                    val packInfo = packageManager.getPackageInfo(packName, 0)
                    KLog.d("simpService index:$pos packName:${packName} newVersionCode:${packInfo.versionCode} oldVersionCOde:${appInfo.versionCode}")

                    // The list's versionCode is the version on offer. For example, a listed 12
                    // against an installed 12 gives INSTALLED, while a listed 13 against an
                    // installed 12 gives NEED_UPDATE.
                    if (appInfo.versionCode <= packInfo.versionCode) {
                        appInfo.state = AppState.INSTALLED
                        appInfo.programId =
                            ChannelDataUtil.getProgramId(XTVApp.instance(), packName)
                        notifyItemChanged(pos, appInfo)
                    } else {
                        appInfo.state = AppState.NEED_UPDATE
                        appInfo.programId =
                            ChannelDataUtil.getProgramId(XTVApp.instance(), packName)
                        notifyItemChanged(pos, appInfo)
                    }
                    // A banner resource id of 0 means the app declares no banner, so its launcher
                    // icon is used instead.
                    val iconId = if (packInfo.applicationInfo.banner == 0) {
                        packInfo.applicationInfo.icon
                    } else {
                        packInfo.applicationInfo.banner
                    }
                    // bannerFlag lets updateIcon use appIconUri, which it does only when iconPic
                    // is empty. Both fields are set after notifyItemChanged, which only schedules
                    // the rebind, so the rebind reads the new values.
                    appInfo.bannerFlag = true

                    val uri = Uri.parse(
                        "android.resource" +
                                "://" + packInfo.packageName + File.separator + iconId
                    )
                    appInfo.appIconUri = uri

                } catch (e: Exception) {
                    // When lookup fails, the state changes but the icon fields and programId stay
                    // as they were.
                    e.printStackTrace()
                    KLog.e("error:${e.message}")
                    appInfo.state = AppState.DOWNLOADED
                    notifyItemChanged(pos, appInfo)
                }

                // Only the first match is updated, so later items with the same package name keep
                // their old state.
                break
            }
        }
    }

    /**
     * Matches on both app name and package, and copies only programId. updateHomeIcon then shows
     * the add-home badge when the value is not -1.
     */
    fun updateDataProgramId(updatedInfo: AppInfo) {
        for (pos in 0 until datas.size) {
            val appInfo = datas[pos]
            if (updatedInfo.appName == appInfo.appName && updatedInfo.packageName == appInfo.packageName) {
                appInfo.programId = updatedInfo.programId
                KLog.d("name:${appInfo.appName} programId:${appInfo.programId}")
                notifyItemChanged(pos, appInfo)
                break
            }
        }
    }

    /**
     * Keeps the caller's list reference as it is and rebinds every card.
     */
    fun setDatas(_datas: List<AppInfo>) {
        this.datas = _datas
        notifyDataSetChanged()
    }


    /**
     * Each bind attaches new key and focus listeners. These capture this bind's appInfo and
     * position, so an event always acts on the item bound most recently.
     */
    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.onStartAppListener = onStartAppListener
        // The name label stays hidden until the card gains focus.
        holder.itemView.findViewById<TextView>(R.id.app_name_tv).visibility = View.GONE
        val appInfo = datas[position]
        holder.updateInfo(appInfo)
        // Trace for a short tap: ACTION_DOWN with repeatCount 0 leaves isLongPressKey false, then
        // ACTION_UP fires the click. Trace for a hold: the first repeat (repeatCount 1) sets
        // isLongPressKey, fires the long-press once and locks it, and ACTION_UP then skips the
        // click and clears both flags.
        holder.itemView.findViewById<CardView>(R.id.app_root_layout)
            .setOnKeyListener { _, keyCode, event ->
                if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                    if (event?.action == KeyEvent.ACTION_DOWN) {
                        isLongPressKey=event?.repeatCount != 0
                        if (isLongPressKey) {
                            if (!lockLongPress) {
                                holder.itemLongPressListener(appInfo, holder, position)
                                lockLongPress = true
                            }
                        }
                    } else if (KeyEvent.ACTION_UP == event?.action) {
                        if (!isLongPressKey) {
                            holder.itemClickListener(appInfo, holder, position)
                        }
                        lockLongPress = false
                        isLongPressKey = false
                    }
                }
                // Returning false leaves the event unconsumed, so the view's default key handling
                // still runs after this listener.
                false
            }
        // The key listener reads holder.itemLongPressListener when the event happens, so it uses
        // this wrapper even though the wrapper is assigned afterwards. The filter checks
        // info.state at press time.
        holder.itemLongPressListener = { info, holder, pos ->
            KLog.d("itemLongPressListener pos:$pos")
            if (info.state == AppState.INSTALLED) {
                itemLongPressListener(info, holder, pos)
            }
        }
        // On focus the card zooms, its name appears, and the window background takes the palette
        // color stored in the item view's tag.
        holder.itemView.findViewById<CardView>(R.id.app_root_layout)
            .setOnFocusChangeListener { _, hasFocus ->
                val scale = if (hasFocus) SCALE else 1.0f
                holder.itemView.findViewById<CardView>(R.id.app_root_layout).animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(100)
                    .start()
                holder.itemView.findViewById<TextView>(R.id.app_name_tv).visibility =
                    if (hasFocus) View.VISIBLE else View.GONE

                // The tag stays null until initPaletteColor has run for this holder after a
                // successful icon load, so cards without a loaded icon leave the background alone.
                if (holder.itemView.tag != null) {
                    // The cast assumes the item view's context is an Activity, and it would throw
                    // with any other context.
                    holder.itemView.context.let {
                        (it as Activity).window.decorView.setBackgroundColor(
                            holder.itemView.tag as Int
                        )
                    }
                }
            }

    }

    /**
     * 当通过notifyItemChanged 回调此函数
     */
    override fun onBindViewHolder(holder: AppViewHolder, position: Int, payloads: MutableList<Any>) {
        // The default implementation ignores payloads and calls the full onBindViewHolder, so
        // notifyItemChanged(pos, appInfo) rebinds the whole card.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    class AppViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Replaced by updateStatus on every bind to fit the current state, and called from the
         * adapter's key listener on a short press.
         */
        var itemClickListener: (AppInfo, AppAdapter.AppViewHolder, Int) -> Unit = { _, _, _ -> }
        /**
         * Set by the adapter on each bind to a wrapper that filters for INSTALLED apps.
         */
        var itemLongPressListener: (AppInfo, AppAdapter.AppViewHolder, Int) -> Unit = { _, _, _ -> }
        var onStartAppListener: () -> Unit = { }
        /**
         * Downloads are saved here, and the APK is later found here by the last path segment of
         * apkUrl.
         */
        private val apkSavePath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
        // The app this card shows now: a recycled card shows another one while a download runs.
        private var shownInfo: AppInfo? = null

        /**
         * The package is added when doDownload starts and removed in taskEnd, then added again on
         * SAME_TASK_BUSY while the task restarts. Click handlers check it before starting a
         * download.
         */
        companion object {
            // The apps whose download runs, by package name.
            private val downloading = mutableSetOf<String>()
        }

        /**
         * Sets shownInfo first, so callbacks from a download started for another AppInfo stop
         * changing this recycled card. For INSTALLING and DOWNLOADING the name text is replaced by
         * a status string, and then the icon, status and home badge are refreshed.
         */
        fun updateInfo(info: AppInfo) {
            shownInfo = info
            itemView.findViewById<TextView>(R.id.app_name_tv).text = info.appName
            if (info.state == AppState.INSTALLING) {
                itemView.findViewById<TextView>(R.id.app_name_tv).setText(R.string.installing)
            } else if (info.state == AppState.DOWNLOADING) {
                itemView.findViewById<TextView>(R.id.app_name_tv).setText(R.string.downloading)
            }

            updateIcon(info)
            updateStatus(info)
            updateHomeIcon(info)
        }

        /**
         * Both badge views show only when the app is INSTALLED and has a programId other than -1.
         */
        fun updateHomeIcon(info: AppInfo) {
            if (info.state == AppState.INSTALLED) {
                itemView.findViewById<ImageView>(R.id.add_home_iv).visibility =
                    if (info.programId != -1L) View.VISIBLE else View.GONE
                itemView.findViewById<ImageView>(R.id.add_home_iv_bg).visibility =
                    if (info.programId != -1L) View.VISIBLE else View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.add_home_iv).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.add_home_iv_bg).visibility = View.GONE
            }
        }

        /**
         * Picks the icon source in priority order: iconPic URL first, then appIconUri when
         * bannerFlag is set, then the appIcon drawable. Width and height are first reset to
         * MATCH_PARENT because the third branch shrinks them, and a recycled view would otherwise
         * keep the small size.
         */
        private fun updateIcon(info: AppInfo) {
            itemView.findViewById<AppCompatImageView>(R.id.icon_iv).layoutParams.width =
                ViewGroup.LayoutParams.MATCH_PARENT
            itemView.findViewById<AppCompatImageView>(R.id.icon_iv).layoutParams.height =
                ViewGroup.LayoutParams.MATCH_PARENT
            // The transparent card background is set only on API level M and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.findViewById<CardView>(R.id.app_root_layout)
                    .setCardBackgroundColor(Color.TRANSPARENT)
            }

            // An empty iconPic moves on to the next source.
            if (info.iconPic.isNotEmpty()) {
                Glide.with(itemView)
                    .load(info.iconPic)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide still place the drawable into the image
                            // view after the palette work.
                            initPaletteColor(resource, info)
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false leaves failure handling to Glide. No palette runs,
                            // so the tag keeps its earlier value.
                            return false
                        }
                    })
                    .into(itemView.findViewById<AppCompatImageView>(R.id.icon_iv))
            } else if (info.appIconUri != null && info.bannerFlag) {
                Glide.with(itemView)
                    .load(info.appIconUri)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // This branch's listener takes nullable parameters, so
                            // initPaletteColor gets a Drawable? and checks it for null itself.
                            initPaletteColor(resource, info)
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                    })
                    .into(itemView.findViewById<AppCompatImageView>(R.id.icon_iv))
            } else if (info.appIcon != null) {

                // For a plain app icon the image is sized to a fixed value of 100 converted
                // through AutoAdaptation instead of filling the card, and it sits on a white card.
                itemView.findViewById<AppCompatImageView>(R.id.icon_iv).layoutParams.width =
                    AutoAdaptation.getDisplayWidthValue(100)
                itemView.findViewById<AppCompatImageView>(R.id.icon_iv).layoutParams.height =
                    AutoAdaptation.getDisplayHeightValue(100)
                itemView.findViewById<CardView>(R.id.app_root_layout).setCardBackgroundColor(Color.WHITE)
                Glide.with(itemView)
                    .load(info.appIcon)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            initPaletteColor(resource, info)
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
                    .into(itemView.findViewById<AppCompatImageView>(R.id.icon_iv))
            }

            // Applied after the branches above, so this package always gets a black card whatever
            // icon source was used.
            if ("com.yupptv.androidtv" == info.packageName) {
                itemView.findViewById<CardView>(R.id.app_root_layout)
                    .setCardBackgroundColor(Color.BLACK)
            }
        }

        /**
         * Maps the state to the visibility of the label and the progress layout and to the click
         * action. Each click handler acts on the AppInfo passed when the click happens, not on the
         * one captured at bind time.
         */
        private fun updateStatus(info: AppInfo) {
            KLog.d("state:${info.state} packName:${info.packageName} name:${info.appName}")
            when (info.state) {
                AppState.NEED_UPDATE,
                AppState.UPDATE_DOWNLOADED,
                -> {
                    // Checked at click time: a download already running for this package, or a
                    // state that has since become INSTALLED, stops a new download.
                    itemClickListener = { apkInfo, _, _ ->
                        if (apkInfo.packageName !in downloading && apkInfo.state != AppState.INSTALLED) {
                            doDownload(apkInfo)
                        }
                    }
                    itemView.findViewById<TextView>(R.id.state_tv).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.state_tv).setText(R.string.update_now)
                    itemView.findViewById<FrameLayout>(R.id.down_layout).visibility = View.GONE
                }
                AppState.UNINSTALL -> {
                    itemClickListener = { apkInfo, _, _ ->
                        if (apkInfo.packageName !in downloading && apkInfo.state != AppState.INSTALLED) {
                            doDownload(apkInfo)
                        }
                    }
                    itemView.findViewById<TextView>(R.id.state_tv).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.state_tv).setText(R.string.install_now)
                    itemView.findViewById<FrameLayout>(R.id.down_layout).visibility = View.GONE
                }
                // INSTALLED cards show no label and no progress, and a click opens the app.
                AppState.INSTALLED -> {
                    //不显示
                    itemView.findViewById<TextView>(R.id.state_tv).visibility = View.GONE
                    itemView.findViewById<FrameLayout>(R.id.down_layout).visibility = View.GONE

                    itemClickListener = { apkInfo, _, _ ->
                        onStartAppListener()
                        openApp(apkInfo)
                    }
                }
                AppState.DOWNLOADED -> {
                    itemView.findViewById<TextView>(R.id.state_tv).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.state_tv).setText(R.string.install_now)
                    itemView.findViewById<FrameLayout>(R.id.down_layout).visibility = View.GONE
                    // Looks for the APK by the last segment of apkUrl. For example, a URL ending
                    // in /files/app.apk means Downloads/app.apk. If that file is missing or is a
                    // directory, the click does nothing.
                    itemClickListener = { apkInfo, _, _ ->
                        val fileName = apkInfo.apkUrl.substringAfterLast('/')
                        val apk = File(apkSavePath + "/" + fileName)
                        KLog.d(
                            "onclick apk:${apk.absolutePath} exists:${apk.exists()} isDirectory:${apk.isDirectory}"
                        )
                        if (apk.exists() && !apk.isDirectory) {
                            installApk(apkInfo)
                        }
                    }
                }
                // While installing, the progress layout stays visible and clicks are only logged.
                AppState.INSTALLING -> {
                    itemView.findViewById<TextView>(R.id.state_tv).visibility = View.GONE
                    itemView.findViewById<FrameLayout>(R.id.down_layout).visibility = View.VISIBLE
                    itemClickListener = { _, _, _ ->
                        //ignore
                        KLog.d("installing")
                    }
                }
                else -> {
                    // Any other state, including DOWNLOADING, only logs clicks and leaves the
                    // label and progress visibility as they were.
                    itemClickListener = { _, _, _ ->
                        //ignore
                        KLog.d("installing")
                    }
                }
            }
        }

        /**
         * Colors the add-home badge background and the state label background from the icon. Icon
         * apps that are not banners always have their HSL replaced with white (0, 0, 1). Lightness
         * 1.0 then darkens to 0.7, giving a gray tint, and because 1.0 is above 0.72 the label
         * gets the black background. A banner app without a dominant swatch gets an empty array
         * and skips the coloring.
         */
        private fun initPaletteColor(resource: Drawable?, info: AppInfo) {
            KLog.d("initPalette start")
            resource?.toBitmap()?.let { bitmap ->
                Palette.generate(bitmap).also { palette ->
                    val swatch = palette.dominantSwatch
                    // Without a swatch, an icon app still needs room for the white HSL below.
                    val swatchHSLArr = swatch?.hsl ?: FloatArray(if (info.bannerFlag) 0 else 3)

                    if (!info.bannerFlag) {
                        ColorUtils.colorToHSL(
                            Color.WHITE, swatchHSLArr
                        )
                    }

                    // Skips the coloring when the array is empty, which happens only for a banner
                    // app without a dominant swatch.
                    if (swatchHSLArr.size >= 3) {
                        val drawable = getDrawable(R.drawable.ic_add_home_m_bg)

                        // Read before the darkening below, so the 0.72 test uses the lightness
                        // before it was darkened.
                        val lightness = swatchHSLArr[2]
                        KLog.d(
                            "initPalette name:${info.appName} drawable:${resource} hsl-size:${swatchHSLArr.size} hsl[2]=${lightness}"
                        )
                        // Bright colors are darkened by 30%. For example, lightness 0.8 becomes
                        // 0.56, while 0.4 stays as it is.
                        if (lightness >= 0.5) {
                            swatchHSLArr[2] *= 0.7f
                        }

                        val drawColor = ColorUtils.HSLToColor(swatchHSLArr)
                        // Alpha 166 out of 255 is about 65% opacity, and SRC_ATOP tints only the
                        // drawable's opaque pixels.
                        drawable?.setColorFilter(
                            ColorUtils.setAlphaComponent(drawColor, 166),
                            PorterDuff.Mode.SRC_ATOP
                        )

                        itemView.findViewById<ImageView>(R.id.add_home_iv_bg).background = drawable

                        // A light icon (above 0.72) gets a black label background for contrast,
                        // and darker ones get white.
                        if (lightness > 0.72f) {
                            itemView.findViewById<TextView>(R.id.state_tv).background =
                                getDrawable(R.drawable.update_shape_black_bg)
                        } else {
                            itemView.findViewById<TextView>(R.id.state_tv).background =
                                getDrawable(R.drawable.update_shape_white_bg)
                        }

                        // This one package always gets the black label background, overriding the
                        // lightness test.
                        if ("com.netflix.ascetic" == info.packageName) {
                            itemView.findViewById<TextView>(R.id.state_tv).background =
                                getDrawable(R.drawable.update_shape_black_bg)
                        }

                    }


                    // Read later by the focus listener to paint the window background. Black is
                    // used when the palette has no vibrant color.
                    itemView.tag = palette.getVibrantColor(Color.BLACK)
                }
            }
        }

        private fun openApp(info: AppInfo) {
            ApkUtil.openApp(view.context, info)
        }


        /**
         * Starts a download to apkSavePath. The listener captures this AppInfo, and its shownInfo
         * === info checks compare object identity. So if setDatas brings new AppInfo objects for
         * the same app, the running download stops updating the card.
         */
        private fun doDownload(info: AppInfo) {
            downloading.add(info.packageName)
            val myTask = TaskBean()
            myTask.savePath = apkSavePath
            myTask.url = info.apkUrl
            myTask.packageName = info.packageName
            KLog.d("task:${myTask}")
            DownloadTask(myTask).start(object : TaskListener {
                override fun progress(task: TaskBean, percent: Int) {
                    // Progress is drawn only while this card still shows the app being downloaded.
                    logd("progress", "${percent}")
                    if (shownInfo === info) view.findViewById<CircleProgress>(R.id.down_pb).setProgress(percent)
                }

                override fun taskEnd(task: TaskBean, state: EndState, e: Exception?) {
                    logd("Task", "taskEnd:${state}")
                    e?.printStackTrace()
                    // Removed before the state branches, so after a failure the next click can
                    // start again. SAME_TASK_BUSY adds it back.
                    downloading.remove(info.packageName)
                    if (shownInfo === info) view.findViewById<CircleProgress>(R.id.down_pb).setProgress(0)
                    if (shownInfo === info) view.findViewById<FrameLayout>(R.id.down_layout).visibility = View.GONE
                    when (state) {
                        EndState.COMPLETED,
                        EndState.EXISTS,
                        -> {
                            // The progress layout hidden just above is shown again on success,
                            // while the install step runs.
                            if (shownInfo === info) view.findViewById<FrameLayout>(R.id.down_layout).visibility = View.VISIBLE
                            //延时调用, 下载、安装分开，下载完成做上MD5的判断，再安装
                            Handler().postDelayed({
                                // The state is set to DOWNLOADED before installApk, which then
                                // moves it to INSTALLING, or to UNINSTALL if the MD5 does not
                                // match. Handler() binds to the calling thread's Looper, so this
                                // needs taskEnd to run on a thread that has one.
                                info.state = AppState.DOWNLOADED
                                installApk(info)
                            }, 100L)
                        }
                        // Chooses the toast by network state: no network means a connection
                        // message, otherwise a low-space message. The redraw restores the label
                        // that taskStart replaced, since the state itself was not changed.
                        EndState.PRE_ALLOCATE_FAILED -> {
                            if (!NetworkUtil.isNetworkAvailable(view.context)) {
                                // 网络断开
                                ToastUtils.showShortToast(
                                    view.context,
                                    getString(R.string.download_noNetwork)
                                )
                            } else {
                                //空间不足
                                ToastUtils.showShortToast(
                                    view.context,
                                    getString(R.string.download_noSpace)
                                )
                            }
                            if (shownInfo === info) updateInfo(info)
                        }
                        // Same recovery as pre-allocation failure, but with a general error toast
                        // when the network is up.
                        EndState.ERROR -> {
                            if (!NetworkUtil.isNetworkAvailable(view.context)) {
                                // 网络断开
                                ToastUtils.showShortToast(
                                    view.context,
                                    getString(R.string.download_noNetwork)
                                )
                            } else {
                                //其他原因
                                ToastUtils.showShortToast(
                                    view.context,
                                    getString(R.string.download_error)
                                )
                            }
                            if (shownInfo === info) updateInfo(info)
                        }
                        // Another download for the same task is running. This adds the package
                        // back to the set, cancels the task that OkDownload finds, and restarts
                        // this task with the same listener.
                        EndState.SAME_TASK_BUSY -> {
                            try {
                                downloading.add(info.packageName)
                                logd("taskEnd", state.toString())
                                val sameTask = OkDownload.with().downloadDispatcher()
                                    .findSameTask(DefultTaskUtil.create(task))
                                sameTask?.let {
                                    logd("taskEnd", "SAME_TASK_BUSY cancel")
                                    it.cancel()
                                }
                                DownloadTask(task).start(this)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        else -> {
                            // Other end states are only logged, and the package has already been
                            // removed from the set.
                            logd("taskEnd", state.toString())
                        }
                    }
                }

                // Returns early if the card has been recycled to another app. Otherwise it shows
                // the progress at 0, hides the state label and sets the name to the downloading
                // text.
                override fun taskStart(task: TaskBean) {
                    Log.d("Task", "taskStart: ${task.url}")
                    if (shownInfo !== info) return
                    view.findViewById<FrameLayout>(R.id.down_layout).visibility = View.VISIBLE
                    view.findViewById<CircleProgress>(R.id.down_pb).setProgress(0)
                    view.findViewById<TextView>(R.id.state_tv).visibility = View.GONE
                    view.findViewById<TextView>(R.id.app_name_tv).setText(R.string.downloading)
                }
            })
        }

        /**
         * 校验MD5后交给SimpService安装
         *
         * @param info
         */
        private fun installApk(
            info: AppInfo,
        ) {
            // Uses the same file name rule as the DOWNLOADED click handler, so both look at the
            // same file in Downloads.
            val fileName = info.apkUrl.substringAfterLast('/')
            val apk = File(apkSavePath + "/" + fileName)
            val apkMD5 = MD5Utils.getFileMD5String(apk)
            logd("MD5", "apkMD5:${info.apkMd5} downloadMD5:${apkMD5}")
            // An empty expected MD5 skips the check. Otherwise the comparison ignores case, so an
            // upper-case and a lower-case hex string with the same digits match.
            if (!TextUtils.isEmpty(info.apkMd5)
                && (info.apkMd5.lowercase(Locale.ROOT) != apkMD5.lowercase(
                    Locale.ROOT
                ))
            ) {
                logd("initInstallBtn", "Md5 error!! delete file")
                //md5 错误
                apk.delete()
                // After a mismatch the file is deleted and the state becomes UNINSTALL, so the
                // card offers a fresh download.
                ToastUtils.showShortToast(
                    view.context,
                    getString(R.string.download_error)
                )
                info.state = AppState.UNINSTALL
                if (shownInfo === info) updateInfo(info)
                return
            }
            KLog.d("simpService apk:${apk}")
            // Sends the file path in the "param" extra to an external service, using an explicit
            // component and a custom action.
            val intent = Intent()
            intent.putExtra("param", apk.toString())
            intent.action = "com.pelraren.intent.action.INSTALL_APP"
            intent.setClassName("com.pelraren.simpservice", "com.pelraren.simpservice.install.SimpService")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            view.context.startService(intent)
            // INSTALLING is set after the intent is sent. updateInstallApp is the adapter method
            // that can later move the item to INSTALLED, NEED_UPDATE or DOWNLOADED.
            info.state = AppState.INSTALLING
            if (shownInfo === info) updateInfo(info)
        }

    }
}
