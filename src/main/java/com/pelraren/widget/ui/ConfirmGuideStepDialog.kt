/*
 * Shows a two-button confirmation dialog whose title and description are string resource ids. The
 * constructor lays caller actions over a default Cancel/Ok pair. onCreate binds that pair to the
 * two buttons and stores each Action in its button's tag. A click hands the dialog, the button and
 * the tagged Action to the callback set with setOnActionClicked.
 */
package com.pelraren.widget.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.pelraren.widget.R

/**
 * 确认引导步骤dialog
 * @param title 标题
 * @param desc 描述
 * @param actions 定义按钮
 */
class ConfirmGuideStepDialog(
    context: Context,
    private val title: Int,
    private val desc: Int,
    vararg actions: Action
) : BaseDialog(context),
    View.OnClickListener {

    private var actions = mutableListOf<Action>()

    private val confirmTitleTv: TextView by lazy {
        findViewById(R.id.confirm_title_tv)
    }

    private val confirmDescTv: TextView by lazy {
        findViewById(R.id.confirm_desc_tv)
    }

    private val actionCancelBtn: TextView by lazy {
        findViewById(R.id.action_cancel_btn)
    }

    private val actionOkBtn: TextView by lazy {
        findViewById(R.id.action_ok_btn)
    }

    /**
     * Here the vararg parameter shadows the property, so the i-th passed action replaces the i-th
     * default. Passing only Action(ACTION_ID_EMPTY) gives [EMPTY, OK], which hides the cancel
     * button. With no actions passed, Cancel and Ok stay.
     */
    init {
        this.actions.add(Action(Action.ACTION_ID_CANCEL))
        this.actions.add(Action(Action.ACTION_ID_OK))

        for (action in actions) {
            // 记录 要替换的action的索引
            val index = actions.indexOf(action)
            // 删除默认的action
            this.actions.removeAt(index)
            // 添加新的
            this.actions.add(index, action)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_confirm_guide_step_layout)

        // BaseDialog.onCreate ran resetWindow before this layout existed, so it runs again here to
        // let AutoAdaptation scale the new content.
        resetWindow()

        // A title of zero or less keeps the layout's own title text.
        if (title > 0) {
            confirmTitleTv.setText(title)
        }

        confirmDescTv.setText(desc)


        if (actions.size > 0) {
            if (actions[0].id == Action.ACTION_ID_EMPTY) actionCancelBtn.visibility = View.GONE else actionCancelBtn.setText(actions[0].id)
            actionCancelBtn.tag = actions[0]
        }

        if (actions.size > 1) {
            if (actions[1].id == Action.ACTION_ID_EMPTY) actionOkBtn.visibility = View.GONE else actionOkBtn.setText(actions[1].id)
            actionOkBtn.tag = actions[1]
        }


        actionCancelBtn.setOnClickListener(this)
        actionOkBtn.setOnClickListener(this)
    }

    /**
     * Does nothing until setOnActionClicked replaces it, so clicks are ignored by default.
     */
    private var onActionClicked: (ConfirmGuideStepDialog, Button, Action) -> Unit =
        { _, _, _ -> }

    fun setOnActionClicked(cb: (ConfirmGuideStepDialog, Button, Action) -> Unit) {
        this.onActionClicked = cb
    }

    override fun onClick(view: View?) {
        onActionClicked(this, view as Button, view.tag as Action)
    }
}
