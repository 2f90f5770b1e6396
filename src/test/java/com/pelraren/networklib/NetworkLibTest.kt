/*
 * Tests the network library end to end against a MockWebServer: the builder chain that makes a
 * Retrofit API, the client settings it produces, the X509 socket factory, the cache and mock
 * annotations, the coroutine helpers, and the Rx Request wrapper with its lifecycle binding. Each
 * test gets its own server instance. The factory() and api() helpers build an API by calling
 * setupComplete, setApi, setBaseUrl and create in that order. tearDown shuts the server down,
 * unregisters PelraRenNetwork and resets TvHost, so registration and host state made in one test
 * don't carry into the next.
 */
package com.pelraren.networklib

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.pelraren.networklib.coroutine.CoroutineNetwork
import com.pelraren.networklib.coroutine.XResult
import com.pelraren.networklib.domain.builder.INetworkBuilder
import com.pelraren.networklib.domain.cache.anno.Cache
import com.pelraren.networklib.domain.cache.anno.Mock
import com.pelraren.networklib.domain.interceptor.BodyInterceptor
import com.pelraren.networklib.entity.HttpResult
import com.pelraren.networklib.request.Request
import com.pelraren.widget.core.ComposeLifecycleOwner
import androidx.lifecycle.Lifecycle
import com.valvolio.xtvmanager.TvHost
import com.pelraren.networklib.ssl.X509SSLManager
import com.pelraren.rxlifecycle.LifecycleManager
import io.reactivex.Observable
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface TestApi {
    @GET("user")
    suspend fun user(): HttpResult<String>

    @FormUrlEncoded
    @POST("form")
    suspend fun form(@Field("name") name: String): String

    @Cache(time = 60, timeUnit = TimeUnit.SECONDS)
    @GET("cached")
    suspend fun cached(): String

    /**
     * No unit is given here; the offline test below still expects this answer to come from the
     * cache after the network is gone.
     */
    @Cache(time = 1)
    @GET("short")
    suspend fun shortLived(): String

    /**
     * The test expects this value back without any request reaching the server, since requestCount
     * stays unchanged.
     */
    @Mock(value = "mocked answer")
    @GET("mocked")
    suspend fun mocked(): String
}

@RunWith(RobolectricTestRunner::class)
class NetworkLibTest {
    /**
     * JUnit makes a new test-class instance per test, so every test starts with a fresh server and
     * an empty request queue.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        PelraRenNetwork.unregister()
        TvHost.reset()
    }

    /**
     * The first argument turns logging on; the test at the end of the first case sets it false to
     * check that headers are still sent without logging.
     */
    private fun factory() = NetworkFactory<TestApi>().setLogLevel(true, 0)

    /**
     * setBaseUrl is where missing parts are refused: an empty base URL or a null API class throws,
     * as the settings test checks.
     */
    private fun api(builder: com.pelraren.networklib.domain.IBuilder<TestApi> = factory()) =
        builder.setupComplete().setApi(TestApi::class.java).setBaseUrl(server.url("/").toString()).create()

    /**
     * Wraps code, msg and data in a Gson-serialised HttpResult, so the converter sees the same
     * envelope a real server sends.
     */
    private fun json(code: Int, msg: String, data: String?) =
        MockResponse().setBody(Gson().toJson(HttpResult<String>().also { it.code = code; it.msg = msg; it.data = data }))

    @Test
    fun theBuilderChainMakesAWorkingApiWithHeadersInterceptorsAndTheHttpResultConverter() = runBlocking {
        val api = api(factory().addDefaultHeader(mapOf("X-Device" to "tv")).addHeader(mapOf("X-Token" to "t1"))
            .addInterceptor(BodyInterceptor(mapOf("lang" to "en"))).setCacheEnable(false))
        server.enqueue(json(200, "ok", "alice"))
        server.enqueue(MockResponse().setBody("posted"))
        server.enqueue(json(500, "broken", null))

        assertEquals("alice", api.user().data)
        val get = server.takeRequest()
        // BodyInterceptor appends its parameter to a GET as a query string.
        assertEquals("/user?lang=en", get.path)
        assertEquals("tv", get.getHeader("X-Device"))
        assertEquals("t1", get.getHeader("X-Token"))

        assertEquals("posted", api.form("bob"))
        // For a form POST the interceptor's parameter is appended to the encoded body after the
        // call's own field.
        assertEquals("name=bob&lang=en", server.takeRequest().body.readUtf8())

        try {
            api.user()
            fail("a code other than 200 is an error")
        } catch (e: Throwable) {
            // A non-200 code is thrown with the whole HttpResult as JSON in the message, so it can
            // be parsed back to code and msg.
            val result = Gson().fromJson(e.message, HttpResult::class.java)
            assertEquals(500, result.code)
            assertEquals("broken", result.msg)
        }

        val quiet = api(NetworkFactory<TestApi>().setLogLevel(false, 0).addHeader(mapOf("X-Token" to "t2")).setCacheEnable(false))
        server.enqueue(json(200, "ok", "quiet"))
        assertEquals("quiet", quiet.user().data)
        // Takes the request left over from the failing user() call, which was never taken, so the
        // next takeRequest returns the quiet API's request.
        server.takeRequest()
        assertEquals("without logging the headers still go", "t2", server.takeRequest().getHeader("X-Token"))
    }

    @Test
    fun theSettingsShapeTheClientAndMissingPartsAreRefused() {
        // The cast to INetworkBuilder exposes its OkHttp builder, so the built client's settings
        // can be read directly.
        val client = (factory().setConnectTimeout(1234).followRedirects(true).setOpenSSLCheckValidity(false)
            .setupComplete().setApi(TestApi::class.java).setBaseUrl("http://localhost/") as INetworkBuilder<*>)
            .builder.build()
        assertEquals(1234, client.connectTimeoutMillis())
        // Only the connect timeout was set; the read timeout is expected to stay at the 5000 ms
        // default.
        assertEquals(5000, client.readTimeoutMillis())
        assertTrue(client.followRedirects())

        val defaults = (factory().setupComplete().setApi(TestApi::class.java).setBaseUrl("http://localhost/") as INetworkBuilder<*>)
            .builder.build()
        assertFalse(defaults.followRedirects())

        // Each builder call runs in runCatching and only its exception message is kept, so the
        // list order matches the expected messages.
        val missing = listOf<() -> Unit>(
            { factory().setupComplete().setApi(TestApi::class.java).setBaseUrl("") },
            { factory().setupComplete().setApi(null).setBaseUrl("http://localhost/") }
        ).map { runCatching(it).exceptionOrNull()?.message }
        assertEquals(listOf("baseUrl is empty", "getApi is null"), missing)
    }

    @Test
    fun theX509SocketFactoryTrustsWhatThePlatformTrusts() {
        // keytool writes a self-signed EC key pair for CN=localhost into a PKCS12 file, which the
        // mock server then presents over HTTPS.
        val keys = File(TvHost.app.filesDir, "server.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "server", "-dname", "CN=localhost", "-keystore", keys.path, "-storepass", "secret")
            .start().waitFor()
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val serverContext = SSLContext.getInstance("TLS")
        serverContext.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, "secret".toCharArray()) }.keyManagers, null, null)
        // useHttps has to be called before start, because MockWebServer picks up its socket
        // factory when it starts.
        server.useHttps(serverContext.socketFactory, false)
        server.start()
        // The server's certificate is self-signed, so the chain has exactly one certificate and
        // single() returns it.
        fun handshake() = (X509SSLManager.sSLSocketFactory.createSocket(server.hostName, server.port) as SSLSocket)
            .use { it.startHandshake(); it.session.peerCertificates.single() }

        // With the default trust store the self-signed certificate is unknown, so the first
        // handshake must fail.
        assertTrue(runCatching { handshake() }.exceptionOrNull() is SSLHandshakeException)
        val trusted = File(TvHost.app.filesDir, "trusted.p12")
        trusted.outputStream().use { out ->
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", keyStore.getCertificate("server")) }
                .store(out, "secret".toCharArray())
        }
        // The platform trusts the certificates of its trust store: make it one that holds the server's.
        System.setProperty("javax.net.ssl.trustStore", trusted.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        try {
            assertEquals(keyStore.getCertificate("server"), handshake())
        } finally {
            // Clearing the properties in finally keeps the custom trust store from reaching later
            // tests, even when the assertion fails.
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }

    @Test
    fun answersAreCachedForTheirTimeServedOfflineAndMockedWhenAsked() = runBlocking {
        // Registering with the application is done before any cached call, while the first test
        // turns the cache off instead.
        PelraRenNetwork.register(TvHost.app)
        val api = api()
        server.enqueue(MockResponse().setBody("fresh"))
        server.enqueue(MockResponse().setBody("short"))

        // Only two responses are queued: the second cached() call has to be answered from the
        // 60-second cache, leaving requestCount at 2.
        assertEquals("fresh", api.cached())
        assertEquals("fresh", api.cached())
        assertEquals("short", api.shortLived())
        assertEquals(2, server.requestCount)

        val connectivity = TvHost.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the device looks offline, and the short-lived answer must
        // still come from the cache.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("short", api.shortLived())
        assertEquals("mocked answer", api.mocked())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun coroutineRequestsRetryAndReportSuccessOrFailure() = runBlocking {
        var calls = 0
        // With a retry count of 1 the block runs twice: the first call throws, the second returns
        // "second".
        val retried = CoroutineNetwork.request(1) { if (++calls == 1) throw IllegalStateException("first") else "second" }
        assertEquals(XResult.Success("second"), retried)
        assertTrue(CoroutineNetwork.request { error("never") } is XResult.Error)

        var data: String? = null
        var failure: Throwable? = null
        val ok = HttpResult<String>().also { it.code = 200; it.data = "d" }
        val bad = HttpResult<String>().also { it.code = 401; it.msg = "denied" }
        // A 200 code passes the data to onSuccess; the 401 result goes to onFailed with the
        // envelope as JSON in the message.
        CoroutineNetwork.requestResult { ok }.apply { onSuccess { data = it } }.start()
        assertEquals("d", data)
        CoroutineNetwork.requestResult { bad }.apply { onFailed { failure = it } }.start()
        assertEquals(401, Gson().fromJson(failure!!.message, HttpResult::class.java).code)
        // startForResult returns its first argument on success and its second on failure.
        assertEquals("yes", CoroutineNetwork.requestResult { ok }.startForResult("yes", "no"))
        assertEquals("no", CoroutineNetwork.requestResult { bad }.startForResult("yes", "no"))
        assertEquals(XResult.Success(ok), CoroutineNetwork.requestResult { ok }.startSync())

        var after = false
        // The child coroutine suspends in awaitCancellation, and yield lets it reach that point
        // before it is cancelled.
        val cancelled = launch {
            CoroutineNetwork.requestResult<String> { awaitCancellation() }.apply { onFailed { failure = it } }.start()
            after = true
        }
        yield()
        // failure still holds the 401 error from above, so it is cleared to show that cancelling
        // doesn't set it again.
        failure = null
        cancelled.cancelAndJoin()
        assertNull("a cancelled request is no failure", failure)
        // Cancellation is expected to escape start(), so the line after it never runs.
        assertFalse(after)

        // requestAny wraps any return value without checking an HttpResult code; a thrown error
        // becomes XResult.Error.
        assertEquals(XResult.Success(7), CoroutineNetwork.requestAny { 7 }.startSync())
        assertTrue(CoroutineNetwork.requestAny<Int> { error("down") }.startSync() is XResult.Error)
        assertEquals("no", CoroutineNetwork.requestAny<Int> { error("down") }.startForResult("yes", "no"))
    }

    @Test
    fun theRxRequestRetriesThenDeliversOnTheChosenThread() {
        var calls = 0
        val done = CountDownLatch(1)
        var result: String? = null
        var thread: Thread? = null
        // fromCallable runs again on resubscribe, so retry(1) sees the first call fail and the
        // second return "ok", giving two calls.
        Request(Observable.fromCallable { if (++calls == 1) throw IllegalStateException("first") else "ok" })
            .retry(1)
            .io({ result = it; thread = Thread.currentThread(); done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals("ok", result)
        assertEquals(2, calls)
        assertNotNull(thread)

        var error: Throwable? = null
        Request(Observable.error<String>(IllegalStateException("down"))).cacheEnable(false)
            .main({ fail("no value") }, { error = it })
        // main() delivers on the main looper, so the looper is pumped until the error arrives.
        TvHost.idleUntil { error != null }
        assertEquals("down", error!!.message)
        // A constructor can't return null, so getOrNull gives null only when building a Request
        // from null throws.
        assertNull(runCatching { Request<String>(null) }.getOrNull())
    }

    @Test
    fun aBoundRxRequestIsDisposedAtTheLifecycleEvent() {
        val owner = ComposeLifecycleOwner()
        // The owner is brought to RESUMED, so that ON_PAUSE, ON_STOP and ON_DESTROY can each be
        // sent in turn below.
        listOf(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME).forEach { owner.handleLifecycleEvent(it) }
        val disposed = CountDownLatch(1)
        val subscription = Request(Observable.never<String>().doOnDispose { disposed.countDown() })
            .bindLifecycle(owner, Lifecycle.Event.ON_PAUSE)
            .io({ fail("no value") })
        // The never-ending source stays subscribed until the bound ON_PAUSE event arrives.
        assertFalse(subscription.isDisposed)

        // Counts the two LifecycleManager bindings: one ends at ON_STOP, the auto-destroy one at
        // ON_DESTROY.
        val bound = CountDownLatch(2)
        LifecycleManager.bindLife(Observable.never<String>().doOnDispose { bound.countDown() }, owner, Lifecycle.Event.ON_STOP).subscribe()
        LifecycleManager.bindLifeAutoDestroy(Observable.never<String>().doOnDispose { bound.countDown() }, owner).subscribe()

        owner.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertTrue(disposed.await(5, TimeUnit.SECONDS))
        owner.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        owner.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertTrue(bound.await(5, TimeUnit.SECONDS))
    }
}
