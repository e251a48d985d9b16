/*
 * Stand-in for the web origin's server, written from what the app calls, for the start command and
 * the tests. It runs on this machine (127.0.0.1, a free port) with the JDK's HTTP server and holds
 * the messages delivered to each user: POST /login?user= sets a session cookie; GET
 * /api/social/events streams one "social" event per message that arrives; GET
 * /api/social/push/native/inbox?after= answers the recipient, the newest message id as cursor, the
 * unread count and the newest message after the cursor as notice; GET .../config answers the user
 * id and the TIM push settings; POST .../device stores the device and answers enabled. A missing or
 * unknown session cookie gets 401.
 */
package com.lorbero.suishigang.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** [sdkAppId] is the TIM push app id that config answers; 0 makes the push settings unusable. */
class OriginServer(var sdkAppId: Int = 1_400_000_001) : AutoCloseable {
    private class Message(val id: Long, val from: String, val text: String)

    private val pushKey = UUID.randomUUID().toString()
    private val sessions = ConcurrentHashMap<String, String>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val subscribers = CopyOnWriteArrayList<Pair<String, LinkedBlockingQueue<Long>>>()
    private var lastId = 0L
    /** Each device that POST .../device stored, as sent. */
    val devices = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        start()
    }
    val origin = "http://127.0.0.1:${server.address.port}"

    /** Starts a session for [user] and gives the cookie that names it. */
    fun login(user: String): String = "session=${UUID.randomUUID()}".also { sessions[it] = user }

    /** Ends the session that [cookie] names; its requests get 401 from then on. */
    fun expire(cookie: String) = sessions.remove(cookie)

    /** A message from [from] reaches [user]: it is held and each of the user's event streams hears of it. */
    fun deliver(user: String, from: String, text: String) {
        val id = synchronized(this) {
            (++lastId).also { messages.getOrPut(user) { mutableListOf() } += Message(it, from, text) }
        }
        subscribers.filter { it.first == user }.forEach { it.second.put(id) }
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (exchange.requestMethod == "POST" && path == "/login") {
            val cookie = login(query["user"].orEmpty().ifEmpty { return reply(exchange, 400, null) })
            exchange.responseHeaders.add("Set-Cookie", "$cookie; Path=/")
            return reply(exchange, 200, JSONObject().put("userId", sessions[cookie]))
        }
        val user = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .firstNotNullOfOrNull { sessions[it.trim()] } ?: return reply(exchange, 401, null)
        when ("${exchange.requestMethod} $path") {
            "GET /api/social/events" -> stream(exchange, user)
            "GET /api/social/push/native/inbox" -> reply(exchange, 200, inbox(user, query["after"]?.toLongOrNull() ?: 0L))
            "GET /api/social/push/native/config" -> reply(exchange, 200, JSONObject().put("userId", user)
                .put("timPush", JSONObject().put("sdkAppId", sdkAppId).put("pushKey", pushKey)))
            "POST /api/social/push/native/device" -> {
                devices += JSONObject(exchange.requestBody.bufferedReader().readText())
                reply(exchange, 200, JSONObject().put("enabled", true))
            }
            else -> reply(exchange, 404, null)
        }
    }

    private fun inbox(user: String, after: Long): JSONObject = synchronized(this) {
        val held = messages[user].orEmpty()
        val newest = held.lastOrNull()?.takeIf { it.id > after }
        JSONObject().put("recipient", user).put("cursor", held.lastOrNull()?.id ?: 0L).put("unread", held.size)
            .put("notice", newest?.let {
                JSONObject().put("title", it.from).put("text", it.text)
                    .put("target", JSONObject().put("recipient", user).put("peerId", it.from))
            })
    }

    private fun stream(exchange: HttpExchange, user: String) {
        val queue = LinkedBlockingQueue<Long>()
        val subscriber = user to queue
        subscribers += subscriber
        log(exchange, 200)
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        try {
            exchange.responseBody.writer().apply {
                write(": connected\n\n")
                flush()
                while (true) {
                    // A comment every 15 s keeps the app's 45 s read timeout from ending the stream.
                    val id = queue.poll(15, TimeUnit.SECONDS)
                    write(if (id != null) "event: social\ndata: $id\n\n" else ": waiting\n\n")
                    flush()
                }
            }
        } catch (_: IOException) {
        } finally {
            subscribers -= subscriber
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject?) {
        log(exchange, code)
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun log(exchange: HttpExchange, code: Int) =
        println("origin: ${exchange.requestMethod} ${exchange.requestURI} -> $code")
}
