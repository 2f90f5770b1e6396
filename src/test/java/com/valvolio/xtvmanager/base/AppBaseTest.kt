/*
 * Checks the app's base classes in a Robolectric process: view models and their coroutines, the
 * list adapter, the repository's result wrapping, the vertical pager and the focus-search layout.
 * CountingViewModel, VmActivity and TextAdapter are the smallest subclasses that let a test reach
 * the base-class behaviour. Where work crosses threads, a test drives the main looper through
 * TvHost.idleUntil before it asserts. tearDown resets TvHost's process-wide state after every
 * test.
 */
package com.valvolio.xtvmanager.base

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.pelraren.networklib.coroutine.XResult
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.TvHost
import com.valvolio.xtvmanager.network.HttpResult
import com.valvolio.xtvmanager.widget.MainViewPager
import com.valvolio.xtvmanager.widget.SearchLinearLayout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowLooper

/**
 * Records which thread its IO coroutine ran on and keeps the Job of a main coroutine that never
 * ends by itself, so a test can see whether clearing the view model cancels it.
 */
class CountingViewModel : BaseViewModel() {
    /**
     * Set from inside the main coroutine, so it stays null until the main looper has run that
     * coroutine.
     */
    var job: Job? = null
    /**
     * Completed with the IO thread's name, and awaited later from runBlocking.
     */
    val ranOn = CompletableDeferred<String>()

    /**
     * Callers must idle the main looper after this call before they read job.
     */
    fun work() {
        launchIO { ranOn.complete(Thread.currentThread().name) }
        // awaitCancellation suspends until the coroutine is cancelled, so cancellation is the only
        // way this job can finish.
        launchMain { job = coroutineContext[Job]!!; awaitCancellation() }
    }
}

/**
 * Gives tests the view model that BaseActivity creates from its type argument; activity_channel is
 * only a layout to inflate.
 */
class VmActivity : BaseActivity<CountingViewModel>() {
    override fun getLayoutId() = R.layout.activity_channel

    /**
     * initViewModel runs first because mViewModel is not set until it has run.
     */
    fun viewModel(): CountingViewModel {
        initViewModel()
        return mViewModel
    }
}

/**
 * Uses string equality both for item identity and for content, so any changed string counts as a
 * new item.
 */
class TextAdapter : BaseRVAdapter<String, RecyclerView.ViewHolder>() {
    override fun getDiffCallback() = object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }

    /**
     * The test expects inflaterView to inflate against parent without attaching; RecyclerView
     * rejects item views that already have a parent when it adds them.
     */
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(inflaterView(R.layout.activity_channel, parent)) {}

    /**
     * Binding does nothing, because the tests only check counting and inflation.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}

@RunWith(RobolectricTestRunner::class)
class AppBaseTest {
    @After
    fun tearDown() = TvHost.reset()

    @Test
    fun viewModelsComeFromTheActivityTypeOrTheFactoryAndStopWhenCleared() = runBlocking {
        val activity = Robolectric.buildActivity(VmActivity::class.java).setup().get()
        assertTrue(activity.viewModel() is CountingViewModel)

        // A standalone ViewModelStore lets the test clear the view model itself: clear() calls
        // onCleared, which is expected to cancel the launchMain coroutine.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelFactory()).get(CountingViewModel::class.java)
        vm.work()
        TvHost.idleUntil { vm.ranOn.isCompleted && vm.job != null }
        // IO work is expected on the coroutine worker pool, whose thread names contain
        // "DefaultDispatcher".
        assertTrue(vm.ranOn.await().contains("DefaultDispatcher"))
        store.clear()
        assertTrue(vm.job!!.isCancelled)
    }

    @Test
    fun baseRvAdapterCountsTheSubmittedListAndInflatesUnattached() {
        val adapter = TextAdapter()
        adapter.submitData(listOf("a", "b", "c"))
        // The count is awaited instead of read at once, because the submitted list may only be
        // applied after looper work.
        TvHost.idleUntil { adapter.itemCount == 3 }

        val parent = FrameLayout(TvHost.app)
        val holder = adapter.onCreateViewHolder(parent, 0)
        assertNull(holder.itemView.parent)
        assertEquals(0, parent.childCount)
    }

    @Test
    fun baseRepositoryTurnsThrowsIntoErrorsAndChecksTheResultCode() = runBlocking {
        val repository = BaseRepository()
        // database wraps a returned value in XResult.Success and a thrown exception in
        // XResult.Error, and request does the same for its block.
        assertEquals(XResult.Success(1), repository.database { 1 })
        assertTrue(repository.database { error("disk") } is XResult.Error)
        assertTrue(repository.request { error("net") } is XResult.Error)

        val seen = mutableListOf<String>()
        // The expected routing: code 200 passes the data to the success lambda ("success data"),
        // and code 500 passes an exception with the server message to the failure lambda ("failed
        // server").
        repository.request({ XResult.Success(HttpResult(200, "ok", "data")) }, { seen.add("success $it") }, { seen.add("failed ${it.message}") })
        repository.request({ XResult.Success(HttpResult<String>(500, "server", null)) }, { seen.add("success $it") }, { seen.add("failed ${it.message}") })
        assertEquals(listOf("success data", "failed server"), seen)

        var thread = ""
        // io must return only after the block has run, since thread is read on the next line.
        object : IFCoroutine {}.io { thread = Thread.currentThread().name }
        assertTrue(thread.contains("DefaultDispatcher"))
    }

    @Test
    fun mainViewPagerTurnsPagesVerticallyAndIgnoresKeys() {
        val page = View(TvHost.app)
        page.layout(0, 0, 100, 40)
        // Worked numbers for the 100 x 40 page: at position 0.25, alpha is 1 - 0.25 = 0.75,
        // translationX = -100 * 0.25 = -25 cancels the sideways slide, and translationY = 40 *
        // 0.25 = 10. At -0.5 these come to 0.5, 50 and -20.
        MainViewPager.MainTransformer().transformPage(page, 0.25f)
        assertEquals(listOf(0.75f, -25f, 10f), listOf(page.alpha, page.translationX, page.translationY))
        MainViewPager.MainTransformer().transformPage(page, -0.5f)
        assertEquals(listOf(0.5f, 50f, -20f), listOf(page.alpha, page.translationX, page.translationY))

        val pager = MainViewPager(TvHost.app)
        pager.layout(0, 0, 1000, 500)
        // false means the pager does not turn pages for a D-pad key.
        assertFalse(pager.executeKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT)))
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 100f, 0)
        // The test expects the event's coordinates to read 400 and 100 again after interception.
        pager.onInterceptTouchEvent(touch)
        assertEquals(listOf(400f, 100f), listOf(touch.x, touch.y))

        // A swipe up turns to the next page.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, item: Any) = view === item
            // Each page is added to the container and returned as its own key, so isViewFromObject
            // matches by identity.
            override fun instantiateItem(container: ViewGroup, position: Int) = View(container.context).also { container.addView(it) }
        }
        // Attaching the pager to a window at 1000 x 500 gives it a layout it can scroll in, and
        // the idle call lets that layout run.
        Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(pager, ViewGroup.LayoutParams(1000, 500))
        ShadowLooper.idleMainLooper()
        // One finger goes from y = 400 to y = 50 over 40 ms as down, three moves and up; that 350
        // px upward drag on a 500 px pager is expected to reach page 1.
        listOf(400f, 300f, 200f, 100f, 50f).forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, 500f, y, 0))
        }
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun searchLinearLayoutLetsTheListenerPickTheNextFocus() {
        val layout = SearchLinearLayout(TvHost.app)
        val first = Button(TvHost.app).also { layout.addView(it) }
        val chosen = Button(TvHost.app)
        var answer: View? = chosen
        layout.setOnFocusSearchListener(object : SearchLinearLayout.OnFocusSearchListener {
            override fun onFocusSearch(focused: View?, nextfocused: View?, direction: Int) = answer
        })
        // The listener's answer is returned as it is, even though chosen is not a child of the
        // layout.
        assertSame(chosen, layout.focusSearch(first, View.FOCUS_DOWN))
        answer = null
        assertNull("the default: no parent to search", layout.focusSearch(first, View.FOCUS_DOWN))
    }
}
