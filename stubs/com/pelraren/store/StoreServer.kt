// Stand-in for the app-store server, on loopback. Not the store: it decrypts the AES params, answers
// the catalog paths from catalog.json beside this file (the page that pageSize and currentPage ask
// for, with its paginator) and serves the files that the catalog's apkUrl values name.
package com.pelraren.store

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valvolio.xtvmanager.util.AesUtil
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class StoreServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * The params of every catalog request, decrypted, in arrival order.
     */
    val requests = mutableListOf<JsonObject>()

    val baseUrl: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/bff/appStore/v1/getAppList") { exchange ->
            val params = decrypt(query(exchange.requestURI.rawQuery)["params"])
            val apps = catalog()
            val pageSize = params.get("pageSize")?.asInt ?: apps.size()
            val currentPage = params.get("currentPage")?.asInt ?: 1
            val page = JsonArray()
            apps.drop((currentPage - 1) * pageSize).take(pageSize).forEach { page.add(it) }
            val paginator = JsonObject().apply {
                addProperty("currentPage", currentPage)
                addProperty("pageSize", pageSize)
                addProperty("totalRecord", apps.size())
                addProperty("totalPage", (apps.size() + pageSize - 1) / pageSize)
            }
            answer(exchange, JsonObject().apply {
                add("data", page)
                add("paginator", paginator)
            })
        }
        server.createContext("/api/apk/list") { exchange ->
            decrypt(query(String(exchange.requestBody.readBytes()))["params"])
            answer(exchange, catalog())
        }
        server.createContext("/files/") { exchange ->
            val bytes = javaClass.getResourceAsStream("files/" + exchange.requestURI.path.substringAfterLast('/'))
                ?.use { it.readBytes() }
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.set("Content-Length", bytes.size.toString())
                exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
                if (exchange.requestMethod != "HEAD") exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
    }

    fun start(): StoreServer {
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
    }

    /**
     * The catalog with each relative apkUrl and iconPic made absolute on this server.
     */
    private fun catalog(): JsonArray {
        val text = javaClass.getResourceAsStream("catalog.json")!!.use { String(it.readBytes()) }
        val apps = JsonParser().parse(text).asJsonArray
        apps.forEach { app ->
            listOf("apkUrl", "iconPic").forEach { app.asJsonObject.addProperty(it, "$baseUrl/${app.asJsonObject.get(it).asString}") }
        }
        return apps
    }

    private fun query(text: String?): Map<String, String> = text.orEmpty().split('&')
        .filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /**
     * Params that do not decrypt to JSON make the request fail.
     */
    private fun decrypt(params: String?): JsonObject {
        val cipher = Cipher.getInstance(AesUtil.TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(AesUtil.AES_KEY.toByteArray(Charsets.UTF_8), "AES"))
        val json = String(cipher.doFinal(Base64.getDecoder().decode(params!!)), Charsets.UTF_8)
        return JsonParser().parse(json).asJsonObject.also { synchronized(requests) { requests.add(it) } }
    }

    private fun answer(exchange: HttpExchange, data: Any) {
        val body = Gson().toJson(JsonObject().apply {
            addProperty("code", 200)
            addProperty("message", "success")
            add("data", Gson().toJsonTree(data))
        }).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
        exchange.close()
    }
}
