package com.pelraren.widget.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.MutexReceiver
import com.pelraren.base.utils.ScreenUtils
import com.pelraren.widget.R

open class BaseDialog(context: Context) :
    Dialog(context, R.style.DialogTranslucentStyle) {

    private lateinit var mutexReceiver: MutexReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before resetWindow so that AutoAdaptation also scales the views a subclass builds here.
        onCreateView()
        resetWindow()
    }

    open fun onCreateView() {

    }

    protected fun resetWindow() {

        KLog.d("BaseDialog resetWindow")

        window?.apply {
            setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG)
            attributes.apply {
                width = ScreenUtils.getScreenWidth(this@BaseDialog.context)
                height = ScreenUtils.getScreenHeight(this@BaseDialog.context)
                onWindowAttributesChanged(this)
            }
            // decorView可以认为是WINDOW
            // 把WINDOW通过代码AutoSize
            AutoAdaptation.auto(decorView)
        }
    }

    override fun show() {
        super.show()

        KLog.d("BaseDialog show")

        // Only after show() does mutexReceiver exist, so dismiss() must follow show(). A mutex
        // broadcast cancels this dialog.
        mutexReceiver = MutexReceiver.register {
            cancel()
        }
    }

    override fun dismiss() {
        super.dismiss()

        KLog.d("BaseDialog dismiss")

        MutexReceiver.unregister(mutexReceiver)
    }
}
