/*
 * Lets an AbstractComposeView run outside an activity by giving it its own lifecycle, saved-state
 * registry, view-model store and recomposer, and adds key handling that treats Enter and D-pad
 * center like a click. addToLifecycle puts a ComposeLifecycleOwner in CREATED state on the view
 * tree, starts a Recomposer on the calling thread's UI dispatcher, and tears all of it down when
 * the view detaches. The modifiers chain focusClick to handleEnter to handleDirection to
 * onFocusDirection to getFocusDirection, each layer narrowing which key events are consumed.
 */
package com.pelraren.widget.core

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.compositionContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.ViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun AbstractComposeView.addToLifecycle() {
    // The composition is disposed when the owner set below reaches ON_DESTROY: this function moves
    // it to CREATED, and to DESTROYED when the view leaves its window.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    // performRestore must run while the lifecycle is still INITIALIZED, which is why it comes
    // before ON_CREATE; null means there is no saved state to restore.
    val lifecycleOwner = ComposeLifecycleOwner().apply {
        performRestore(null)
        handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }
    ViewTreeLifecycleOwner.set(this, lifecycleOwner)
    ViewTreeSavedStateRegistryOwner.set(this, lifecycleOwner)
    // Each call creates its own store, so ViewModels looked up through this view tree are not
    // shared with the hosting activity.
    val viewModelStore = ViewModelStore()
    ViewTreeViewModelStoreOwner.set(this) { viewModelStore }


    // AndroidUiDispatcher.CurrentThread binds to the calling thread's Looper, so this must be
    // called on a thread that has one, normally the main thread.
    val currentThread: CoroutineContext = AndroidUiDispatcher.CurrentThread
    val coroutineScope = CoroutineScope(currentThread)
    val recomposer = Recomposer(currentThread)
    // Setting compositionContext makes this view compose with its own recomposer instead of one
    // looked up from the window.
    this.compositionContext = recomposer
    // runRecomposeAndApplyChanges suspends until the recomposer is cancelled, so this coroutine
    // lives until the view detaches.
    coroutineScope.launch {
        recomposer.runRecomposeAndApplyChanges()
    }
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            // ON_DESTROY triggers the DisposeOnViewTreeLifecycleDestroyed strategy, which disposes
            // the composition before the recomposer and the scope are cancelled.
            lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            recomposer.cancel()
            coroutineScope.cancel()
        }
    })
}

/**
 * 给组件添加可获得焦点的能力，
 * 拦截并处理约定的按键事件
 * */
fun Modifier.focusClick(onClick: () -> Unit): Modifier {
    // clickable covers touch and focus, while handleEnter runs the same onClick for Enter and
    // D-pad center.
    return clickable(onClick = onClick).handleEnter(onClick)
}

fun Modifier.handleEnter(onAction: () -> Unit): Modifier {
    // Returning true consumes the key event so it does not propagate further.
    return handleDirection(FocusDirection.In) {
        onAction()
        true
    }
}

fun Modifier.handleDirection(
    focusDirection: FocusDirection,
    onAction: () -> Boolean
): Modifier {
    // Only the matching direction runs onAction; any other direction returns false, leaving the
    // event for other handlers.
    return onFocusDirection {
        if (it == focusDirection) {
            onAction()
        } else {
            false
        }
    }
}

fun Modifier.onFocusDirection(onFocusDirection: (FocusDirection) -> Boolean): Modifier {
    // Events with no mapped direction return false so parent onKeyEvent handlers still receive
    // them.
    return onKeyEvent {
        val direction = getFocusDirection(it)
        if (direction == null) {
            false
        } else {
            onFocusDirection(direction)
        }
    }
}

fun getFocusDirection(keyEvent: KeyEvent): FocusDirection? {
    // Only KeyDown maps to a direction, so the action runs on press and KeyUp passes through
    // unconsumed.
    if (keyEvent.type != KeyEventType.KeyDown) return null

    return when (keyEvent.key) {
        // Example: pressing Enter yields FocusDirection.In, which handleEnter matches; an arrow
        // key yields null and is not consumed.
        Key.DirectionCenter,
        Key.Enter -> FocusDirection.In
        else -> null
    }
}

/**
 * The lifecycle and saved state that addToLifecycle gives a ComposeView outside an activity.
 */
class ComposeLifecycleOwner : LifecycleOwner, SavedStateRegistryOwner {
    /**
     * The registry starts in INITIALIZED and changes state only through handleLifecycleEvent,
     * which is how addToLifecycle drives it.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun getSavedStateRegistry(): SavedStateRegistry =
        savedStateRegistryController.savedStateRegistry

    /**
     * Must be called while the lifecycle is still INITIALIZED, that is, before the first
     * handleLifecycleEvent.
     */
    fun performRestore(savedState: Bundle?) {
        savedStateRegistryController.performRestore(savedState)
    }

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        lifecycleRegistry.handleLifecycleEvent(event)
    }
}
