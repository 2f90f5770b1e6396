/*
 * Binds a list of AppInfo rows to a RecyclerView. Each row shows an icon, a name and a switch, and
 * clicking a row adds or removes that app's program on the launcher channel. setDatas replaces the
 * whole list. The click listener set in onBindViewHolder calls ChannelTool, saves the resulting id
 * through ChannelDataUtil under the package name, updates the AppInfo in place and then calls cb.
 * A programId of -1 means no program, and the switch is derived from that value.
 */
package com.valvolio.xtvmanager.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.util.ChannelDataUtil
import com.valvolio.xtvmanager.util.ChannelTool

class MenuAdapter : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 until setDatas is called.
     */
    private var datas: List<AppInfo> = emptyList()
    /**
     * Called after every toggle with the updated AppInfo; the default does nothing.
     */
    var cb: (AppInfo) -> Unit = { _ -> }

    /**
     * Keeps the caller's list reference and redraws every row; the click handler later changes the
     * AppInfo objects inside that list.
     */
    fun setDatas(_datas: List<AppInfo>) {
        datas = _datas
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        return MenuViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.gv_item_menu, parent, false)
        ).also { holder ->
            AutoAdaptation.auto(holder.itemView)
        }
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val info = datas[position]
        holder.updateInfo(info)
        // The lambda captures this position's info, so when a recycled holder is rebound, its
        // listener is replaced with one for the new item.
        holder.itemView.setOnClickListener { _: View? ->
            KLog.d("onClick programId:${info.programId}")
            // Toggle the app's program on the launcher channel
            if (info.programId == -1L) {
                // The returned id is stored both in saved data and on info; any value other than
                // -1 afterwards makes the switch show as on.
                val programId =
                    ChannelTool.addProgram(holder.itemView.context, info, ChannelTool.channelId)
                ChannelDataUtil.setProgramId(
                    holder.itemView.context,
                    info.packageName,
                    programId
                )
                info.programId = programId
            } else {
                ChannelTool.deleteProgram(holder.itemView.context, info.programId)
                ChannelDataUtil.setProgramId(holder.itemView.context, info.packageName, -1L)
                // Resetting to -1 keeps the in-memory object in step with the saved value, so the
                // next click adds the program again.
                info.programId = -1
            }
            // Only this row's switch is updated directly; no notify call is made, so other rows
            // are not rebound.
            val switch: Switch = holder.itemView.findViewById(R.id.menu_switch)
            switch.isChecked = info.programId != -1L
            cb(info)
        }
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    class MenuViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun updateInfo(info: AppInfo) {
            val iconTv: ImageView = itemView.findViewById(R.id.menu_icon_tv)
            iconTv.setImageDrawable(info.appIcon)
            val nameTv: TextView = itemView.findViewById(R.id.menu_name_tv)
            nameTv.text = info.appName
            val switch: Switch = itemView.findViewById(R.id.menu_switch)
            // For example, programId 5 gives a checked switch and -1 gives an unchecked one.
            switch.isChecked = info.programId != -1L
        }
    }
}
