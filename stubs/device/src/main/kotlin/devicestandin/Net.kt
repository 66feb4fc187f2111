/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * Sockets: the HTTP/JSON command port (which also carries the event channel), the image port,
 * the SSDP responder and the Wake-on-LAN listener. Everything binds 127.0.0.1 and only ever
 * answers a peer on the loopback address.
 */
package devicestandin

import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

/** The one lock around all stand-in state. */
val stateLock = Any()

fun log(msg: String) = System.err.println("[device-standin] $msg")

/**
 * A small HTTP/1.1 server: POST bodies are JSON commands (answered with one JSON object, any
 * Content-Type accepted), GET is for images. [isOn] false makes it drop connections, as a
 * powered-off device would. A POST whose body is {"Cmd0":"Observe"} hands the socket to [observe].
 */
class HttpServer(
    port: Int,
    private val isOn: () -> Boolean = { true },
    private val get: ((String) -> ByteArray?)? = null,
    private val observe: ((Socket, InputStream) -> Unit)? = null,
    private val post: ((Req) -> JSONObject)? = null,
) {
    private val server = ServerSocket(port, 50, LOOPBACK)
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "http-$port") {
            while (true) {
                val s = try { server.accept() } catch (e: IOException) { break }
                if (!isOn()) { s.close(); continue }
                thread(isDaemon = true) { try { serve(s) } catch (_: IOException) { } finally { s.close() } }
            }
        }
    }

    private fun readLine(i: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = i.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.UTF_8)
            if (c == '\n'.code) return b.toString(Charsets.UTF_8).trimEnd('\r')
            b.write(c)
        }
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
        val reason = mapOf(200 to "OK", 400 to "Bad Request", 404 to "Not Found", 405 to "Method Not Allowed")[code] ?: "Error"
        out.write("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: keep-alive\r\n\r\n".toByteArray())
        out.write(body); out.flush()
    }

    private fun serve(s: Socket) {
        val input = s.getInputStream().buffered()
        val out = s.getOutputStream()
        while (true) {
            val line = readLine(input) ?: return
            if (!isOn()) return
            if (line.isBlank()) continue
            val headers = HashMap<String, String>()
            while (true) {
                val h = readLine(input) ?: return
                if (h.isEmpty()) break
                val i = h.indexOf(':')
                if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
            }
            val method = line.substringBefore(' ').uppercase()
            val path = line.substringAfter(' ', "/").let { if (it.contains(" HTTP/")) it.substringBeforeLast(" HTTP/") else it }
            val body = input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
            if (method == "GET" && get != null) {
                val png = get.invoke(path)
                if (png != null) respond(out, 200, "image/png", png) else respond(out, 404, "text/plain", "not found".toByteArray())
            } else if (method == "POST" && post != null) {
                val req = try { Req(JSONObject(String(body, Charsets.UTF_8))) } catch (e: Exception) {
                    respond(out, 400, "application/json", fail("body is not a JSON object").toString().toByteArray()); continue
                }
                if (observe != null && req.cmd0 == "Observe" && !req.has("Cmd1")) { observe.invoke(s, input); return }
                val reply = try { synchronized(stateLock) { post.invoke(req) } } catch (e: Fail) { fail(e.message ?: "failed") } catch (e: Exception) {
                    log("error in ${req.o}: $e"); fail("stand-in error: $e")
                }
                respond(out, 200, "application/json; charset=utf-8", reply.toString().toByteArray(Charsets.UTF_8))
            } else respond(out, 405, "text/plain", "method not allowed".toByteArray())
            if (headers["connection"].equals("close", true)) return
        }
    }
}

/**
 * The event channel: every Observe socket gets each event as a header block with the lower-case
 * `content-length` line the app's BgEventReceiver looks for, then the JSON body. Events go out in
 * order from one thread; a delay schedules later ones (task steps).
 */
object Events {
    private val subs = CopyOnWriteArrayList<Socket>()
    private val exec = Executors.newSingleThreadScheduledExecutor { Thread(it, "events").apply { isDaemon = true } }

    private fun frame(o: JSONObject): ByteArray {
        val b = o.toString().toByteArray(Charsets.UTF_8)
        return "HTTP/1.1 200 OK\r\ncontent-type: application/json\r\ncontent-length: ${b.size}\r\n\r\n".toByteArray() + b
    }

    private fun send(s: Socket, o: JSONObject) {
        try { s.getOutputStream().apply { write(frame(o)); flush() } } catch (e: IOException) { subs.remove(s); s.close() }
    }

    /** Sends [o] to every subscriber after [delayMs], if [cond] (run under the state lock) holds then. */
    fun emitIf(o: JSONObject, delayMs: Long = 0, cond: () -> Boolean) {
        val c0 = o.optString("Cmd0")
        require(c0 != "List" && c0 != "Play") { "the app cannot take Cmd0 $c0 events" }
        exec.schedule({ if (synchronized(stateLock) { cond() }) subs.forEach { send(it, o) } }, delayMs, TimeUnit.MILLISECONDS)
    }
    fun emit(o: JSONObject, delayMs: Long = 0) = emitIf(o, delayMs) { true }
    /** Like emit, but [make] builds the event under the state lock when it is sent. */
    fun emitLater(delayMs: Long, make: () -> JSONObject?) =
        exec.schedule({ synchronized(stateLock) { make() }?.let { o -> subs.forEach { send(it, o) } } }, delayMs, TimeUnit.MILLISECONDS)

    /** Keeps an Observe socket: sends [first] (Dev, then NowPlaying), then holds it until the app closes it. */
    fun observe(s: Socket, input: InputStream, first: List<JSONObject>) {
        exec.submit { first.forEach { send(s, it) }; subs.add(s) }.get()
        try { while (input.read() >= 0) { } } catch (_: IOException) { }
        subs.remove(s)
    }

    /** Power-off: the device drops every event socket. */
    fun closeAll() = exec.execute { subs.forEach { it.close() }; subs.clear() }
}

/** Answers the app's M-SEARCH (unicast, LF or CRLF lines) with the reply Device.parse accepts. */
class Ssdp(port: Int, private val reply: (String) -> String?) {
    private val sock = DatagramSocket(port, LOOPBACK)
    val port: Int get() = sock.localPort

    init {
        receiveLoop(sock, "ssdp", 2048) { p ->
            if (!p.address.isLoopbackAddress) return@receiveLoop
            val lines = String(p.data, p.offset, p.length, Charsets.UTF_8).split(Regex("\r?\n"))
            if (!lines[0].startsWith("M-SEARCH")) return@receiveLoop
            val st = lines.firstOrNull { it.substringBefore(':').trim().equals("ST", true) }?.substringAfter(':')?.trim()
            if (st == null || !st.endsWith(SERVICE_TYPE_END)) return@receiveLoop
            val text = synchronized(stateLock) { reply(st) } ?: return@receiveLoop
            val bytes = text.toByteArray(Charsets.UTF_8)
            sock.send(DatagramPacket(bytes, bytes.size, p.socketAddress))
        }
    }

    /** The app's service type ends so; the reply names the one the query asked for. */
    companion object { const val SERVICE_TYPE_END = ":device:CaWebServer:1" }
}

/** Receives Wake-on-LAN magic packets (6 x 0xFF, then the MAC 16 times) and reports the MAC. */
class Wol(port: Int, private val onMagic: (String) -> Unit) {
    private val sock = DatagramSocket(port, LOOPBACK)
    val port: Int get() = sock.localPort

    init {
        receiveLoop(sock, "wol", 1024) { p ->
            val d = p.data.copyOfRange(p.offset, p.offset + p.length)
            if (d.size < 102 || (0 until 6).any { d[it] != 0xFF.toByte() }) { log("WOL: not a magic packet (${d.size} bytes)"); return@receiveLoop }
            val mac = d.copyOfRange(6, 12)
            if ((1 until 16).any { k -> !d.copyOfRange(6 + 6 * k, 12 + 6 * k).contentEquals(mac) }) { log("WOL: MAC not repeated 16 times"); return@receiveLoop }
            val text = mac.joinToString(":") { "%02x".format(it) }
            println("WOL $text"); System.out.flush()
            synchronized(stateLock) { onMagic(text) }
        }
    }
}

/** Hands each packet that [sock] receives to [onPacket] on a daemon thread, until the socket closes. */
private fun receiveLoop(sock: DatagramSocket, name: String, size: Int, onPacket: (DatagramPacket) -> Unit) =
    thread(isDaemon = true, name = name) {
        val buf = ByteArray(size)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (e: IOException) { break }
            onPacket(p)
        }
    }

/** Placeholder pictures for the image port: one solid colour per kind of path (PROTOCOL.md section 8). */
object Images {
    private val colours = mapOf(
        "Song" to 0x3F51B5, "Album" to 0xE91E63, "AlbumArtist" to 0x9C27B0, "Artist" to 0x673AB7, "Genre" to 0x009688,
        "Composer" to 0x795548, "Mood" to 0xFF9800, "Folder" to 0x607D8B, "Pls" to 0x4CAF50, "File" to 0x2196F3,
        "Image" to 0x00BCD4, "Cd" to 0xFFC107, "Radio" to 0xF44336, "Service" to 0x8BC34A, "Search" to 0xCDDC39,
    )
    private val numeric = setOf("Song", "Album", "AlbumArtist", "Artist", "Genre", "Composer", "Mood", "Folder", "Pls")
    private val cache = HashMap<Int, ByteArray>()

    private fun png(rgb: Int): ByteArray = synchronized(cache) {
        cache.getOrPut(rgb) {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }

    /** "/Song/12" and the like; "/File/<path>" or "/File<path>"; "/Image/<path>"; the stand-in's own absolute art URLs. */
    fun get(rawPath: String): ByteArray? {
        val path = URLDecoder.decode(rawPath.substringBefore('?').replace("+", "%2B"), Charsets.UTF_8)
        val kind = path.trimStart('/').substringBefore('/').let { if (it.startsWith("File")) "File" else it }
        val rest = path.trimStart('/').removePrefix(kind).trimStart('/')
        val rgb = colours[kind] ?: return null
        if (rest.isEmpty() || (kind in numeric && rest.toIntOrNull() == null)) return null
        return png(rgb)
    }
}
