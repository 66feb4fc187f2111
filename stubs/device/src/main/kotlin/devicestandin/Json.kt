/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * JSON helpers: requests read keys case-insensitively (Jackson writes PlaylistCmd keys in
 * lower camel case: cmd0, ids, plsID...), replies always carry success and msg.
 */
package devicestandin

import org.json.JSONArray
import org.json.JSONObject

/** One request body. Key lookups ignore case; JSON null counts as absent. */
class Req(val o: JSONObject) {
    private val keys = o.keySet().associateBy { it.lowercase() }
    fun raw(k: String): Any? = keys[k.lowercase()]?.let { o.opt(it) }?.takeIf { it != JSONObject.NULL }
    fun has(k: String) = raw(k) != null
    fun str(k: String, d: String = "") = raw(k)?.toString() ?: d
    fun int(k: String, d: Int = 0): Int = when (val v = raw(k)) {
        is Number -> v.toInt(); is String -> v.trim().toIntOrNull() ?: d; else -> d
    }
    fun long(k: String): Long? = when (val v = raw(k)) { is Number -> v.toLong(); is String -> v.trim().toLongOrNull(); else -> null }
    fun bool(k: String, d: Boolean = false): Boolean = when (val v = raw(k)) {
        is Boolean -> v; is String -> v.equals("true", true) || v.equals("On", true); is Number -> v.toInt() != 0; else -> d
    }
    fun arr(k: String): JSONArray = raw(k) as? JSONArray ?: JSONArray()
    fun ints(k: String): List<Int> = arr(k).let { a -> (0 until a.length()).mapNotNull { i -> a.opt(i).let { (it as? Number)?.toInt() ?: it?.toString()?.trim()?.toIntOrNull() } } }
    fun strs(k: String): List<String> = arr(k).let { a -> (0 until a.length()).map { a.opt(it).toString() } }
    fun objs(k: String): List<Req> = arr(k).let { a -> (0 until a.length()).mapNotNull { (a.opt(it) as? JSONObject)?.let(::Req) } }
    fun obj(k: String): Req? = (raw(k) as? JSONObject)?.let(::Req)
    /** ID or IDs, whichever the request carries. */
    fun idList(): List<Int> = ints("IDs").ifEmpty { if (has("ID")) listOf(int("ID")) else emptyList() }
    val cmd0 get() = str("Cmd0")
    val cmd1 get() = str("Cmd1")
    val cmd2 get() = str("Cmd2")
}

fun jo(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o -> kv.forEach { (k, v) -> if (v != null) o.put(k, v) } }
fun ja(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }
fun ok(vararg kv: Pair<String, Any?>): JSONObject = jo("success" to true, "msg" to "OK", *kv)
fun fail(msg: String): JSONObject = jo("success" to false, "msg" to msg)

/** Thrown by handlers to answer success:false with this message. */
class Fail(msg: String) : Exception(msg)
fun need(cond: Boolean, msg: () -> String) { if (!cond) throw Fail(msg()) }

/**
 * Long jobs (PROTOCOL.md section 4): the HTTP reply is only an ack; the work is done at once and
 * then reported as Task Start, Progress Info (one per step), Progress End and Task End events,
 * the two End events carrying the result fields.
 */
object Tasks {
    private var nextId = 1
    private val running = linkedMapOf<Int, JSONObject>()
    private val stopped = mutableSetOf<Int>()
    /** Milliseconds between a task's events; the StandIn/Pace test hook slows tasks so a test can act while one runs. */
    var stepMs = 20L

    fun start(name: String, desc: String, steps: Int = 1, back: Boolean = false, result: JSONObject = JSONObject()): Int {
        val id = nextId++
        val total = steps.coerceAtLeast(1)
        running[id] = jo("TaskID" to id, "Name" to name, "Desc" to desc, "Count" to 0, "Total" to total, "CurrSec" to 0, "TotalSec" to minOf(total, 5))
        var t = stepMs
        Events.emit(jo("Cmd0" to "Task", "Cmd1" to "Start", "TaskID" to id, "Name" to name, "Desc" to desc), t)
        val infos = minOf(total, 5)   // at most five Info events, however many items
        for (k in 1..infos) {
            t += stepMs
            val i = total * k / infos
            Events.emitIf(jo("Cmd0" to "Progress", "Cmd1" to "Info", "TaskID" to id, "Title" to name, "Count" to i, "Total" to total,
                "CurrSec" to k, "TotalSec" to infos, "Disp" to "$desc ($i/$total)", "Back" to back, "Stop" to true, "Skip" to (!back && total > 1)), t) {
                running[id]?.put("Count", i)?.put("CurrSec", k); id !in stopped
            }
        }
        val end = { c0: String -> JSONObject(result.toString()).put("Cmd0", c0).put("Cmd1", "End").put("TaskID", id) }
        Events.emitIf(end("Progress"), t + stepMs) { id !in stopped }
        Events.emitIf(end("Task"), t + 2 * stepMs) { running.remove(id); id !in stopped }
        return id
    }

    fun list() = ja(running.values)

    /** Task/Join and Task/Quit (All or one TaskID) attach or detach a watcher; Skip and Stop act on one task. */
    fun handle(r: Req): JSONObject {
        if (r.bool("All")) { need(r.cmd1 == "Join" || r.cmd1 == "Quit") { "All is only for Join/Quit" }; return ok("Tasks" to list()) }
        val id = r.int("TaskID", -1)
        need(id in running) { "No such task: $id" }
        if (r.cmd1 == "Stop") {
            running.remove(id); stopped += id
            Events.emit(jo("Cmd0" to "Task", "Cmd1" to "End", "TaskID" to id, "msg" to "Stopped"))
        }
        return ok()
    }
}
