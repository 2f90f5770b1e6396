/*
 * Robolectric tests for the widget library: BaseDialog sizing and closing on the home key,
 * ConfirmGuideStepDialog buttons and clicks, addToLifecycle owners and Recomposer, the
 * key-to-focus mapping, AutoAdaptation scaling and BaseApp start-up. AutoAdaptation's size is
 * shared static state that some tests change, so tearDown sets it back to 1920 by 1080. TvHost is
 * reset only when the running application is XTVApp, because the BaseApp test runs under a
 * different application class.
 */
package com.pelraren.widget

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent as NativeKeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.compositionContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.savedstate.ViewTreeSavedStateRegistryOwner
import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.core.BaseApp
import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.MutexReceiver
import com.pelraren.widget.core.ComposeLifecycleOwner
import com.pelraren.widget.core.addToLifecycle
import com.pelraren.widget.core.getFocusDirection
import com.pelraren.widget.ui.Action
import com.pelraren.widget.ui.BaseDialog
import com.pelraren.widget.ui.ConfirmGuideStepDialog
import com.valvolio.xtvmanager.TvHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * setup() takes the activity through create, start and resume, so dialogs and views get a live
     * window.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        AutoAdaptation.setSize(RuntimeEnvironment.getApplication(), true, 1920, 1080)
        if (RuntimeEnvironment.getApplication() is com.valvolio.xtvmanager.XTVApp) TvHost.reset()
    }

    @Test
    fun baseDialogFillsTheScreenAndClosesOnTheHomeKey() {
        val dialog = BaseDialog(activity())
        dialog.show()
        // The dialog's window is expected to take the full 1920 by 1080 size, not a wrapped
        // content size.
        assertEquals(1920, dialog.window!!.attributes.width)
        assertEquals(1080, dialog.window!!.attributes.height)

        // The close-system-dialogs broadcast with reason "homekey" closes the dialog, and its
        // MutexReceiver must then be unregistered.
        TvHost.app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        TvHost.idleUntil { !dialog.isShowing }
        assertFalse(shadowOf(TvHost.app).registeredReceivers.any { it.broadcastReceiver is MutexReceiver })
    }

    @Test
    fun confirmDialogReplacesTheDefaultActionsByPositionAndReportsClicks() {
        val clicks = mutableListOf<Int>()
        // The extra Action takes the place of the default cancel action by position, so the cancel
        // button shows "Install".
        val dialog = ConfirmGuideStepDialog(activity(), com.valvolio.xtvmanager.R.string.update_now,
            com.valvolio.xtvmanager.R.string.downloading, Action(com.valvolio.xtvmanager.R.string.install_now))
        dialog.setOnActionClicked { d, button, action -> assertSame(dialog, d); clicks.add(action.id); button.text }
        dialog.show()

        assertEquals("Update", dialog.findViewById<TextView>(R.id.confirm_title_tv).text)
        assertEquals("Downloading", dialog.findViewById<TextView>(R.id.confirm_desc_tv).text)
        assertEquals("Install", dialog.findViewById<Button>(R.id.action_cancel_btn).text)
        assertEquals("OK", dialog.findViewById<Button>(R.id.action_ok_btn).text)
        dialog.findViewById<Button>(R.id.action_ok_btn).performClick()
        dialog.findViewById<Button>(R.id.action_cancel_btn).performClick()
        // OK is clicked first, then cancel, so the ids arrive in that order; the custom action's
        // id is its string resource.
        assertEquals(listOf(Action.ACTION_ID_OK, com.valvolio.xtvmanager.R.string.install_now), clicks)

        // A title resource of 0 leaves the title empty, and with no extra action the cancel button
        // keeps "Cancel".
        val untitled = ConfirmGuideStepDialog(activity(), 0, com.valvolio.xtvmanager.R.string.downloading)
        untitled.show()
        assertEquals("", untitled.findViewById<TextView>(R.id.confirm_title_tv).text)
        assertEquals("Cancel", untitled.findViewById<Button>(R.id.action_cancel_btn).text)

        // An action with ACTION_ID_EMPTY hides the cancel button and leaves only OK.
        val okOnly = ConfirmGuideStepDialog(activity(), 0, com.valvolio.xtvmanager.R.string.downloading, Action(Action.ACTION_ID_EMPTY))
        okOnly.show()
        assertEquals(View.GONE, okOnly.findViewById<Button>(R.id.action_cancel_btn).visibility)
        assertEquals("OK", okOnly.findViewById<Button>(R.id.action_ok_btn).text)
    }

    @Test
    fun addToLifecycleGivesAComposeViewItsOwnersAndARunningRecomposer() {
        val view = ComposeView(activity())
        view.addToLifecycle()
        // Work posted by addToLifecycle runs only when the main looper is idled.
        ShadowLooper.idleMainLooper()

        val owner = ViewTreeLifecycleOwner.get(view) as ComposeLifecycleOwner
        assertEquals(Lifecycle.State.CREATED, owner.lifecycle.currentState)
        // The same ComposeLifecycleOwner serves as both the lifecycle owner and the saved-state
        // registry owner of the view.
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(view))
        val recomposer = view.compositionContext as Recomposer
        assertEquals(Recomposer.State.Idle, (recomposer.state as kotlinx.coroutines.flow.StateFlow<*>).value)

        val screen = activity()
        // The view is attached first, because removing it from its parent is what sends the detach
        // that destroys the owner and shuts the Recomposer down.
        screen.setContentView(view)
        (view.parent as ViewGroup).removeView(view)
        ShadowLooper.idleMainLooper()
        assertEquals(Lifecycle.State.DESTROYED, owner.lifecycle.currentState)
        assertEquals(Recomposer.State.ShutDown, (recomposer.state as kotlinx.coroutines.flow.StateFlow<*>).value)
    }

    /**
     * Wraps a platform key event in a Compose KeyEvent so getFocusDirection can be called with an
     * action and a key code.
     */
    private fun key(action: Int, code: Int) = KeyEvent(NativeKeyEvent(action, code))

    @Test
    fun onlyOkOrEnterDownIsFocusDirectionIn() {
        assertEquals(FocusDirection.In, getFocusDirection(key(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.KEYCODE_DPAD_CENTER)))
        assertEquals(FocusDirection.In, getFocusDirection(key(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.KEYCODE_ENTER)))
        assertNull(getFocusDirection(key(NativeKeyEvent.ACTION_UP, NativeKeyEvent.KEYCODE_DPAD_CENTER)))
        assertNull(getFocusDirection(key(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.KEYCODE_DPAD_LEFT)))
    }

    @Test
    fun autoAdaptationScalesAViewTreeOnce() {
        // After this setSize every width value is doubled, so 100 becomes 200, while MATCH_PARENT
        // passes through unchanged.
        AutoAdaptation.setSize(TvHost.app, true, 960, 540)
        assertEquals(200, AutoAdaptation.getDisplayWidthValue(100))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, AutoAdaptation.getDisplayHeightValue(ViewGroup.LayoutParams.MATCH_PARENT))

        val root = FrameLayout(TvHost.app)
        val text = TextView(TvHost.app).apply {
            layoutParams = FrameLayout.LayoutParams(100, 40).apply { leftMargin = 10 }
            setPadding(5, 5, 5, 5)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10f)
        }
        val skipped = View(TvHost.app).apply { id = com.pelraren.autoutils.R.id.auto_notneed; layoutParams = FrameLayout.LayoutParams(30, 30) }
        val tagged = View(TvHost.app).apply { tag = AutoAdaptation.AUTOED; layoutParams = FrameLayout.LayoutParams(30, 30) }
        listOf(text, skipped, tagged).forEach { root.addView(it) }

        // The second call must not scale again: width 100 goes to 200, height 40 to 80, margin 10
        // to 20, padding 5 to 10 and text size 10 to 20, all only once.
        AutoAdaptation.auto(root)
        AutoAdaptation.auto(root)

        assertEquals(listOf(200, 80, 20, 10), text.layoutParams.let { listOf(it.width, it.height, (it as FrameLayout.LayoutParams).leftMargin, text.paddingTop) })
        assertEquals(20f, text.textSize)
        // The view with the auto_notneed id and the one already tagged AUTOED both keep their
        // 30-pixel width.
        assertEquals(30, skipped.layoutParams.width)
        assertEquals(30, tagged.layoutParams.width)
    }

    @Test
    @Config(application = BaseApp::class)
    fun baseAppSetsTheLogTagAndTheDesignSize() {
        // The width is set to 960 first, so the 1920 read afterwards can only come from
        // BaseApp.onCreate.
        AutoAdaptation.setSize(RuntimeEnvironment.getApplication(), true, 960, 540)
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals(1920, AutoAdaptation.designWidth)
        KLog.d("base app")
        // KLog is expected to write under the tag "app.dev", with the message at the end of the
        // logged text.
        assertTrue(ShadowLog.getLogsForTag("app.dev").any { it.msg.endsWith("base app") })
    }
}
