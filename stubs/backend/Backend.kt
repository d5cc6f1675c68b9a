/*
 * Stand-in for the course service's back end, which cannot be had here. Every host name in the
 * app's URLs resolves to this machine (build-tools/hosts.sh makes the hosts file and the
 * certificate), and this server answers them on 127.0.0.1:443 (TLS) and :80, computing each answer
 * from data.json and the placeholder files beside it.
 */
package backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    private val dir = File("stubs/backend")
    private val mapper = ObjectMapper()
    private val data: JsonNode = mapper.readTree(File(dir, "data.json"))

    /** The push token that each user registered through api/push. */
    val tokens = ConcurrentHashMap<String, String>()

    /** Every request this server got, as "<scheme> <method> <address>". */
    val requests = ConcurrentLinkedQueue<String>()

    /** Starts the server once for this JVM. */
    @Synchronized
    fun start() {
        if (System.getProperty("backend.started") != null) return
        val handler = HttpHandler { ex -> ex.use { answer(it) } }
        HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply { createContext("/", handler); start() }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/", handler)
            start()
        }
        System.setProperty("backend.started", "true")
    }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore")).use { keys.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add("${if (ex is HttpsExchange) "https" else "http"} ${ex.requestMethod} ${ex.requestURI}")
        val form = params(ex.requestURI.rawQuery) + params(String(ex.requestBody.readBytes()))
        val user = data["users"].find { it["email"].asText() == (form["email"] ?: form["login_id"]) }
        val (status, body) = when {
            path == "/" -> 200 to "OK".toByteArray()
            path == "/api/androidlogin2" ->
                (if (user != null && user["password"].asText() == form["password"]) 200 else 401) to ByteArray(0)
            path == "/api/push" && user != null -> {
                tokens[user["email"].asText()] = form["device_token"] ?: ""
                200 to "OK".toByteArray()
            }
            path == "/api/coursemovielist2" -> 200 to json(lessonsOf(user).map { movie(it) })
            path == "/api/download" -> lessonsOf(user).find { it["random_string"].asText() == form["random_string"] }
                ?.let { 200 to json(download(it)) } ?: (404 to ByteArray(0))
            path.startsWith("/api/zip/") -> path.substringAfterLast('/').let { id ->
                course(id.substringBefore("_2").toIntOrNull())?.get(if (id.endsWith("_2")) "pages_2" else "pages")
                    ?.let { 200 to zip(id, it) } } ?: (404 to ByteArray(0))
            path.endsWith("/v.mp4") && lesson { it["random_string"].asText() == path.split("/").dropLast(1).last() } != null ->
                200 to File(dir, "files/video.mp4").readBytes()
            path.startsWith("/api/chapter/") -> lesson { it["id"].asText() == path.split("/")[3] }
                ?.let { 200 to json(chapters(it)) } ?: (404 to ByteArray(0))
            else -> 404 to ByteArray(0)
        }
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun params(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun json(value: Any): ByteArray = mapper.writeValueAsBytes(value)

    private fun course(id: Int?): JsonNode? = data["courses"].find { it["id"].asInt() == id }

    private fun lesson(test: (JsonNode) -> Boolean): JsonNode? = data["lessons"].find(test)

    private fun lessonsOf(user: JsonNode?): List<JsonNode> {
        val courses = user?.get("courses")?.map { it.asInt() }.orEmpty()
        return data["lessons"].filter { it["course_id"].asInt() in courses }
    }

    /** One row of api/coursemovielist2: a lesson with its course's title and dates. */
    private fun movie(lesson: JsonNode): Map<String, Any> {
        val course = course(lesson["course_id"].asInt())!!
        val rs = lesson["random_string"].asText()
        return mapOf(
            "id" to lesson["id"].asInt(), "course_id" to course["id"].asInt(),
            "title" to course["title"].asText(), "filename" to lesson["title"].asText(),
            "start_at" to course["start_at"].asText(), "end_at" to course["end_at"].asText(),
            "download_url" to "https://cdn-cf-us-west-2.videog.jp/media/${course["id"]}/${lesson["id"]}/hls/$rs/v.mp4",
            "random_string" to rs
        )
    }

    /** api/download: one text of fields split by backticks, the chapters as a JSON array in [4]. */
    private fun download(lesson: JsonNode): String {
        val course = course(lesson["course_id"].asInt())!!
        val chapters = lesson["chapters"].map {
            mapOf("course_to_download_id" to lesson["id"].asInt(), "section_id" to it["section_id"].asInt(),
                "section_name" to it["section_name"].asText(), "start_time" to it["start_time"].asText())
        }
        return listOf(
            lesson["title"].asText(), course["start_at"].asText().take(10), course["end_at"].asText().take(10),
            course["id"].asText(), mapper.writeValueAsString(chapters), lesson["id"].asText(),
            lesson["random_string"].asText(), course["title"].asText()
        ).joinToString("`")
    }

    private fun chapters(lesson: JsonNode): List<Map<String, Any>> = lesson["chapters"].mapIndexed { i, it ->
        mapOf("section_id" to it["section_id"].asInt(), "section_name" to it["section_name"].asText(),
            "start_time" to it["start_time"].asInt(), "course_id" to lesson["course_id"].asInt(), "disp_order" to i + 1)
    }

    /** api/zip: a course's material pages (its second material for "{id}_2") under a folder entry. */
    private fun zip(id: String, pages: JsonNode): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("$id/"))
            for (page in pages) {
                zip.putNextEntry(ZipEntry("$id/${page.asText()}"))
                zip.write(File(dir, "files/${page.asText()}").readBytes())
            }
        }
        return out.toByteArray()
    }
}
