/*
 * Routes every request at the one path through handle. A HEAD request is answered at once. A body
 * that starts with a brace, after leading whitespace, is an event upload. Any other body is
 * decoded as a form and dispatched on its action. Work runs under a lock on the server, since
 * register adds accounts to the data file's tree held in memory while the other actions read that
 * tree. Every answer is a JSON object holding msg and success.
 */
package galriro.net.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

/**
 * Stand-in for the attendance (TNA) server, which cannot be had here. It serves the one endpoint
 * that the app calls, tna_kostolomac/sadmin/ajax/androidApi.php, on 127.0.0.1:
 * - HEAD answers 200 (the app's URL check);
 * - POST form actions: register (stores an account), login (checks organisation, e-mail or user
 *   name, and password), request_new_pass, synchronize (users), get_pois, sync_access_rights;
 * - POST JSON: the event upload, whose events are kept in [events].
 * Accounts, users, POIs and access rights of each organisation come from a JSON data file
 * (stubs/server/tna-data.json); registered accounts are kept in memory.
 *   mvn -q test-compile exec:exec@tna-server -Dtna.port=8080
 */
class TnaStandInServer(dataFile: File, port: Int = 0) : AutoCloseable {
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every event received, as the JSON objects the app sent, in arrival order. */
    val events: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** The base URL for the app's server URL setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/$PATH") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
            return
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val answer = synchronized(this) {
            if (body.trimStart().startsWith("{")) receiveEvents(JsonParser.parseString(body).asJsonObject) else action(form(body))
        }
        val bytes = Gson().toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun action(form: Map<String, String>): JsonObject {
        val organisation = form["organisation"].orEmpty()
        val org = data.getAsJsonObject("organisations").getAsJsonObject(organisation)
        return when (form["action"]) {
            "register" -> register(form, organisation)
            "login" -> login(form, org)
            "request_new_pass" -> {
                val name = form["username"].orEmpty()
                if (account(org) { it["username"] == name || it["email"] == name } != null) reply(true, "Nova lozinka je poslata na e-poštu")
                else reply(false, "Korisnik ne postoji")
            }
            "synchronize" -> list(org, "users")
            "get_pois" -> list(org, "pois")
            "sync_access_rights" -> list(org, "access_rights")
            else -> reply(false, "Unknown action")
        }
    }

    private fun register(form: Map<String, String>, organisation: String): JsonObject {
        val orgs = data.getAsJsonObject("organisations")
        val org = orgs.getAsJsonObject(organisation) ?: JsonObject().also { orgs.add(organisation, it) }
        val username = form["username"].orEmpty()
        if (account(org) { it["username"] == username } != null) return reply(false, "Korisničko ime je zauzeto")
        val accounts = org.getAsJsonArray("accounts") ?: JsonArray().also { org.add("accounts", it) }
        accounts.add(JsonObject().apply {
            addProperty("username", username)
            addProperty("email", form["email"].orEmpty())
            addProperty("password", form["password"].orEmpty())
            addProperty("administrator", false)
            addProperty("card_id", "")
        })
        return reply(true, "Registracija uspešna, aktivirajte nalog preko poslatog linka")
    }

    private fun login(form: Map<String, String>, org: JsonObject?): JsonObject {
        val name = form["email"].orEmpty()
        val found = account(org) { (it["email"] == name || it["username"] == name) && it["password"] == form["password"] }
            ?: return reply(false, "Pogrešni podaci za prijavu")
        return reply(true, "Dobrodošli ${found.get("username").asString}").apply {
            addProperty("email", found.get("email").asString)
            addProperty("organisation", form["organisation"])
            addProperty("imei", form["imei"])
            addProperty("administrator", found.get("administrator").asBoolean)
            addProperty("card_id", found.get("card_id").asString)
        }
    }

    private fun list(org: JsonObject?, name: String): JsonObject =
        if (org == null) reply(false, "Organizacija ne postoji")
        else reply(true, "success").apply { add("data", org.getAsJsonArray(name) ?: JsonArray()) }

    private fun receiveEvents(body: JsonObject): JsonObject {
        val received = JsonParser.parseString(body.get("events").asString).asJsonArray
        received.forEach { events.add(it.asJsonObject) }
        return reply(true, "${received.size()} events saved")
    }

    private fun account(org: JsonObject?, match: (Map<String, String>) -> Boolean): JsonObject? =
        org?.getAsJsonArray("accounts")?.map { it.asJsonObject }?.firstOrNull { account ->
            match(account.entrySet().associate { it.key to if (it.value.isJsonPrimitive) it.value.asString else "" })
        }

    private fun reply(success: Boolean, msg: String) = JsonObject().apply {
        addProperty("msg", msg)
        addProperty("success", success)
    }

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    companion object {
        const val PATH = "tna_kostolomac/sadmin/ajax/androidApi.php"

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val server = TnaStandInServer(File(args.getOrNull(1) ?: "stubs/server/tna-data.json"), port)
            println("TNA stand-in server at ${server.url}")
            Thread.currentThread().join()
        }
    }
}
