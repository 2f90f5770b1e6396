/*
 * Runs real downloads against an HTTP server on the loopback address that serves the same 64 KiB
 * body for every path. Each listener callback is recorded as a string, such as "start data.bin",
 * "progress 42" or "COMPLETED data.bin", in a list shared with the test thread, and tests wait on
 * that list with TvHost.idleUntil. DeferredInstallSession holds each install session open until
 * the test calls setSessionSucceeds or setSessionFails, so the test chooses install order and
 * results. tearDown turns auto install and the file check back off and stops the server.
 */
package com.pelraren.downloader

import android.os.Build
import com.pelraren.downloader.state.EndState
import com.pelraren.downloader.state.Status
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.pelraren.downloader.util.ApkUtils
import com.pelraren.downloader.util.DefultTaskUtil
import com.pelraren.downloader.util.ShellUtils
import com.valvolio.xtvmanager.TvHost
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The shadow replaces PackageInstaller.Session.commit for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeferredInstallSession::class])
class DownloaderTest {
    /**
     * Port 0 lets the system pick a free port; url() reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Byte i is i % 251; since 1024 % 251 = 20 and 251 is prime, each of the 64 chunks of 1 KiB
     * starts at a different pattern value, so a repeated or reordered chunk changes the file.
     */
    private val body = ByteArray(64 * 1024) { (it % 251).toByte() }
    /**
     * Callbacks arrive on download threads while the test thread reads, so the list must serve
     * both.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var dir: File

    private val listener = recorder(events)

    /**
     * An end event with an empty task name reads "ERROR " with a trailing space.
     */
    private fun recorder(into: MutableList<String>) = object : TaskListener {
        override fun taskStart(task: TaskBean) {
            into.add("start ${task.name}")
        }

        override fun progress(task: TaskBean, percent: Int) {
            into.add("progress $percent")
        }

        override fun taskEnd(task: TaskBean, state: EndState, e: Exception?) {
            into.add("$state ${task.name}")
        }
    }

    @Before
    fun setUp() {
        DeferredInstallSession.committed.clear()
        dir = TvHost.downloads
        // Paths under /slow sleep 500 ms after each 1 KiB chunk, so the 64 chunks take about 32 s
        // and a cancel lands mid-download.
        server.createContext("/") { exchange ->
            val slow = exchange.requestURI.path.startsWith("/slow")
            exchange.responseHeaders.set("Content-Length", body.size.toString())
            // HEAD gets the length header with -1, meaning no body, so a size probe learns the
            // length without the bytes.
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
            // Writes fail once the client cancels; runCatching drops that error so the exchange is
            // still closed.
            if (exchange.requestMethod != "HEAD") runCatching {
                body.asList().chunked(1024).forEach {
                    exchange.responseBody.write(it.toByteArray())
                    if (slow) Thread.sleep(500)
                }
            }
            exchange.close()
        }
        // A thread per request, so a slow response does not hold up others.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun tearDown() {
        // These config flags are static and would otherwise carry into later tests.
        DownloadConfig.autoInstall = false
        DownloadConfig.enableFileCheck = false
        server.stop(0)
        TvHost.reset()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * A prefix match: "INSTALLED" does not match "INSTALLING", while "COMPLETED" matches
     * "COMPLETED data.bin".
     */
    private fun until(state: String) = TvHost.idleUntil { events.any { it.startsWith(state) } }

    private fun installer() = TvHost.app.packageManager.packageInstaller

    @Test
    fun aDownloadByUrlReportsProgressEndsCompletedAndThenExistsForTheSameTaskBean() {
        val task = DownloadTask(url("/files/data.bin"))
        // A fresh task is not yet COMPLETED.
        assertNotEquals(Status.COMPLETED, task.state)

        task.start(listener)
        until("COMPLETED")

        assertEquals("start data.bin", events.first())
        assertTrue(File(dir, "data.bin").readBytes().contentEquals(body))
        // The download goes to a .download file first and is renamed, so none should be left.
        assertFalse(File(dir, "data.bin.download").exists())
        assertEquals(Status.COMPLETED, task.state)

        events.clear()
        // A new TaskBean for the same url finds the file and reports EXISTS at once, without
        // idling.
        DownloadTask(TaskBean(url("/files/data.bin"))).start(listener)
        assertEquals(listOf("EXISTS data.bin"), events)

        events.clear()
        task.replaceListener(listener)
        // Replacing the listener of a finished task reports COMPLETED to the new listener right
        // away.
        assertEquals(listOf("COMPLETED data.bin"), events)
    }

    @Test
    fun anAttachedListenerHearsTheTaskOnceAndAReplacedOneTakesOverTheStartListener() {
        // Auto install is on, so the APK is installed after the download.
        DownloadConfig.JavaBuilder().enableAutoInstall(TvHost.app).build()
        val attached = CopyOnWriteArrayList<String>()
        val replaced = CopyOnWriteArrayList<String>()
        val task = DownloadTask(TaskBean(url("/files/shared.apk")))
        task.start(listener)
        // attachListener adds a listener; replaceListener swaps out the one given to start, so
        // listener hears nothing.
        task.attachListener(recorder(attached))
        task.replaceListener(recorder(replaced))
        TvHost.idleUntil { attached.any { it.startsWith("COMPLETED") } }
        // Waits for the install commit, so INSTALLING has been sent.
        sessions(1)

        assertEquals("start shared.apk", attached.first())
        // The replacing listener gets the same events plus INSTALLING, which the attached one does
        // not get.
        assertEquals("each event once, one install", attached + "INSTALLING shared.apk", replaced)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun anEmptyUrlIsAnErrorAndACancelEndsTheDownload() {
        DownloadTask(TaskBean("")).start(listener)
        // An empty url fails at once, with an empty name.
        assertEquals(listOf("ERROR "), events)

        events.clear()
        val slow = DownloadTask(TaskBean(url("/slow/big.bin")))
        slow.start(listener)
        // Cancels only after some bytes arrived, so it stops a running download.
        until("progress")
        slow.cancel()
        until("CANCELED")
        // No final file is left after a cancel.
        assertFalse(File(dir, "big.bin").exists())
    }

    @Test
    fun startWithoutAListenerDownloadsAndRenames() {
        val task = DownloadTask(TaskBean(url("/files/quiet.bin")))
        task.start()
        // Waits on the file, since there are no events to watch.
        TvHost.idleUntil { File(dir, "quiet.bin").exists() }
        assertEquals(Status.COMPLETED, task.state)
    }

    /**
     * Waits until this many install sessions are committed, each with its callback registered.
     */
    private fun sessions(count: Int): List<Int> {
        // Waits for the registered callbacks too, so the result the test sets next has a callback
        // to reach.
        TvHost.idleUntil {
            DeferredInstallSession.committed.size == count && shadowOf(installer()).allSessionCallbacks.size == count
        }
        return DeferredInstallSession.committed.toList()
    }

    @Test
    fun aFinishedApkIsInstalledUnlessAutoInstallIsOff() {
        DownloadConfig.JavaBuilder().enableAutoInstall(TvHost.app).build()
        val manual = DownloadTask(TaskBean(url("/files/manual.apk")))
        // The task's own false wins over the global auto install.
        manual.autoInstall(false)
        manual.start(listener)
        until("COMPLETED")
        // Runs pending work once more, so a late INSTALLING would show up.
        TvHost.idleUntil { true }
        assertFalse(events.any { it.startsWith("INSTALLING") })

        events.clear()
        val auto = DownloadTask(TaskBean(url("/files/auto.apk")))
        auto.start(listener)
        until("INSTALLING")
        // sessions(1).single() is the id of the one committed session.
        shadowOf(installer()).setSessionSucceeds(sessions(1).single())
        until("INSTALLED")
        assertEquals(Status.APK_INSTALLED, auto.state)
        // After a successful install the APK file is deleted.
        assertFalse("the installed APK is removed", File(dir, "auto.apk").exists())

        events.clear()
        // Cleared so that sessions(1) counts only the broken APK's session.
        DeferredInstallSession.committed.clear()
        val broken = DownloadTask(TaskBean(url("/files/broken.apk")))
        broken.start(listener)
        until("INSTALLING")
        shadowOf(installer()).setSessionFails(sessions(1).single())
        until("INSTALL_FAILED")
        assertNotEquals(Status.APK_INSTALLED, broken.state)
    }

    @Test
    fun aSerialQueueDownloadsInTurnThenInstallsEachApk() {
        DownloadConfig.JavaBuilder().enableAutoInstall(TvHost.app)
        // old.apk is already on disk, so it needs no download.
        File(dir, "old.apk").writeBytes(body)
        val queue = DownloadSerialQueue(listener)
        // An empty batch reports nothing, not even ALLTASKFINISH.
        queue.create(emptyList())
        assertEquals(emptyList<String>(), events)

        queue.create(listOf("one.apk", "two.apk", "old.apk").map { TaskBean(url("/files/$it")) })
        until("ALLTASKFINISH")
        // The existing file is reported before any download starts.
        assertEquals("COMPLETED old.apk", events.first())
        // Serial order: one.apk ends before two.apk starts.
        assertTrue(events.indexOf("COMPLETED one.apk") < events.indexOf("start two.apk"))

        // Installs are committed in the order the files finished: old, one, two.
        val sessions = sessions(3)
        shadowOf(installer()).setSessionSucceeds(sessions[0])
        shadowOf(installer()).setSessionFails(sessions[1])
        shadowOf(installer()).setSessionSucceeds(sessions[2])
        // Waits for all three results; each follows the outcome set for its own session.
        TvHost.idleUntil { events.count { it.startsWith("INSTALLED") || it.startsWith("INSTALL_FAILED") } == 3 }

        assertEquals(listOf("INSTALLING old.apk", "INSTALLING one.apk", "INSTALLING two.apk"),
            events.filter { it.startsWith("INSTALLING") })
        assertEquals(listOf("INSTALLED old.apk", "INSTALL_FAILED one.apk", "INSTALLED two.apk"),
            events.filter { it.startsWith("INSTALLED") || it.startsWith("INSTALL_FAILED") })
        // Waits until the first batch's callbacks are gone, so the next count starts from zero.
        TvHost.idleUntil { shadowOf(installer()).allSessionCallbacks.isEmpty() }

        // A later batch of files that are all there already: it finishes and installs only itself.
        events.clear()
        DeferredInstallSession.committed.clear()
        File(dir, "again.apk").writeBytes(body)
        // A batch holding only an existing file still ends with ALLTASKFINISH and installs just
        // that file.
        queue.create(listOf(TaskBean(url("/files/again.apk"))))
        until("ALLTASKFINISH")
        shadowOf(installer()).setSessionSucceeds(sessions(1).single())
        until("INSTALLED")
        assertEquals(listOf("INSTALLING again.apk"), events.filter { it.startsWith("INSTALLING") })
    }

    @Test
    fun aQueuedFileThatFailsTheSizeCheckEndsInErrorAlone() {
        // Turns on the file check, which this test uses for the size comparison.
        DownloadConfig.enableFileCheck = true
        val queue = DownloadSerialQueue(listener)
        // Name and save path are given, so the file lands in dir; it then gets the 65536-byte body
        // before the end call.
        val task = DefultTaskUtil.create(TaskBean(url("/files/sized.bin"), "sized.bin", dir.path))
        task.file!!.writeBytes(body)
        // okdownload ends the task with no progress reported, so no total length to match.
        val model = Listener1Assist.Listener1Model::class.java.getDeclaredConstructor(Int::class.java)
            .apply { isAccessible = true }.newInstance(task.id)
        // Calls the queue's listener directly with COMPLETED, as okdownload would at the end,
        // without a real download.
        queue.DownloadListener(listener).taskEnd(task, EndCause.COMPLETED, null, model)

        assertEquals(listOf("ERROR sized.bin"), events)
        // The failed check turns COMPLETED into ERROR and deletes the file.
        assertFalse(task.file!!.exists())
    }

    @Test
    fun beforeAndroid8AFailedPmInstallKeepsTheApkOnlyForLackOfStorageOrDexopt() {
        // src/test/bin/pm fails with the APK's text as its message.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        // SDK_INT is 25, below Android 8's 26, so installApk goes through pm; the finally block
        // sets it to 35 even if an assertion fails.
        try {
            for ((message, kept) in listOf("INSTALL_FAILED_INSUFFICIENT_STORAGE" to true,
                    "INSTALL_FAILED_DEXOPT" to true, "INSTALL_FAILED_INVALID_APK" to false)) {
                // The fake pm echoes the APK's text, so the file's content chooses the failure.
                val apk = File(dir, "old.apk").apply { writeText("Failure [$message]") }
                ApkUtils.installApk(TaskBean("", "old.apk", dir.path), object : ApkUtils.IApkStateListener {
                    override fun onSuccess(packageName: String, returnCode: Int) = fail(message)

                    override fun onError(packageName: String, returnCode: Int, errorMsg: String) {
                        events.add(errorMsg)
                    }
                })
                // Checked right after the call, so on this path the callback runs before
                // installApk returns.
                assertEquals("Failure [$message]", events.last())
                // Storage and dexopt failures keep the APK; an invalid APK is deleted.
                assertEquals(message, kept, apk.exists())
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun shellUtilsReturnsTheExitCodeAndBothOutputs() {
        // Runs the host's real sh, not a shadow.
        val ok = ShellUtils.execCommand("echo hello", false)
        assertEquals(0, ok.result)
        // Output is trimmed, so the newline from echo is gone.
        assertEquals("hello", ok.successMsg)

        val failed = ShellUtils.execCommand("ls /no/such/dir", false)
        // A failing ls gives a non-zero code, no standard output, and its message on error output.
        assertNotEquals(0, failed.result)
        assertEquals("", failed.successMsg)
        assertTrue(failed.errorMsg.contains("No such file"))
    }
}
