/*
 * Holds every record in insertion-ordered maps and lists, numbered by one counter. Expiry of
 * tokens, codes, join requests, commands and blobs is judged only when a call reads them, using
 * nowSec from clock. Accounts run from emailCode's six-digit code, which takeCode consumes, to
 * newSession's random hex token. A group belongs to its controller and lists device SNs whose
 * owners join through joinRequest and answer. Commands fan out to targets; pending hands each
 * target to the client holding its SN by latest presence, and cmdResult or expire ends them. Blobs
 * arrive in parts and are joined and SHA-256 checked on commit.
 */
package standin.server

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Stand-in for the app's HTTP server, for runs and tests: the state and rules behind [AppServer],
 * all in memory. Each endpoint function takes the parsed request and returns the payload that
 * [AppServer] puts into the envelope next to `code`; a [Fail] becomes a business (or HTTP) failure.
 *
 * Tests read the state through the accessors ([outbox], [users], [groups], [blobs], [feedback],
 * [commands] …) and drive expiry through [clock]. Every call holds the object's lock.
 */
class ServerState(private val baseUrl: String) {

    /** A failure: envelope `code`/`message`/`field`/`retry_after_sec`, sent with HTTP [status]. */
    class Fail(val code: Int, message: String, val field: String? = null,
               val retryAfterSec: Int? = null, val status: Int = 200) : Exception(message)

    class User(val id: Long, val username: String, var email: String, val createdAtSec: Long) {
        var nickname = ""
        var salt = ByteArray(0); var passwordHash = ByteArray(0)
        var disabled = false
        var failedLogins = 0; var lockedUntilSec = 0L
        val displayName: String get() = nickname.ifBlank { username }
    }
    class Session(val token: String, val userId: Long, val expiresAtSec: Long)
    /** One mail the server "sent": the email code a user would read. */
    class Mail(val email: String, val purpose: Int, val code: String, val sentAtSec: Long) { var used = false }
    /** A device the server knows: from the factory registry ([registerDevice]) or from a claim. */
    class Device(val sn: Long, var flashTotal: Long, val modelCode: Int?, val factory: Boolean) {
        var ownerId: Long? = null; var boundAtSec = 0L; var proofLevel = 1
        var fwVer: String? = null; var deviceState: Int? = null
    }
    class Presence(val clientId: String, val appVer: String, val agentEnabled: Boolean, val heldSn: Long?,
                   val heldUserBytes: Long?, val fwVer: String?, val deviceState: Int?, val lastSeenSec: Long)
    class Member(val sn: Long, var allowMask: Int, val joinedAtSec: Long)
    class Group(val id: Long, val controllerId: Long, val name: String, val createdAtSec: Long) {
        val members = LinkedHashMap<Long, Member>()
    }
    class JoinRequest(val id: Long, val sn: Long, val fromUserId: Long, val createdAtSec: Long, val expiresAtSec: Long) {
        /** null while pending. */
        var allowed: Boolean? = null; var reason: String? = null
    }
    /** A `sn_owner_changed` notice waiting for the user's next handshake. */
    class OwnerEvent(val id: Long, val userId: Long, val sn: Long, val action: String, val by: String, val atSec: Long)
    class Target(val sn: Long, var state: Int) { var errorCode: Int? = null; var errorText: String? = null; var finishedAtSec = 0L }
    class Command(val id: Long, val clientCmdId: String, val byUserId: Long, val kind: Int, val params: JSONObject,
                  val createdAtSec: Long, val expiresAtSec: Long) {
        val targets = LinkedHashMap<Long, Target>()
    }
    class Blob(val id: String, val ownerId: Long, val sha256: String, val size: Long, val partSize: Int, var expiresAtSec: Long) {
        val parts = HashMap<Int, ByteArray>()
        var bytes: ByteArray? = null
        val committed: Boolean get() = bytes != null
        val partCount: Int get() = ((size - 1) / partSize + 1).toInt()
    }
    class Feedback(val ticket: String, val username: String, val body: JSONObject, val atSec: Long)
    class Release(val id: Long, val cls: String, val product: String?, val channel: String, val target: String?,
                  val ver: String, val fileName: String, val bytes: ByteArray, val notes: String, baseUrl: String) {
        val path = "files/$id/$fileName"
        val url = baseUrl + path
        val sha256 = hex("SHA-256", bytes)
        val md5 = hex("MD5", bytes)
    }

    /** The server's clock, epoch milliseconds; a test may replace it to move time past a TTL. */
    @Volatile var clock: () -> Long = System::currentTimeMillis
    private val nowSec: Long get() = clock() / 1000

    // Settings a run or test may change.
    /** Handshake `notice`. */
    @Volatile var notice: String? = null
    /** App versions below this get 1001 (client too old) on handshake. */
    @Volatile var minAppVer: String? = null
    @Volatile var partSize = 256 * 1024
    /** Most bytes of a blob one download answer carries; the app asks for the rest by `Range`. */
    @Volatile var blobChunk = 256 * 1024
    /** `next_in_sec` of cmd/pending and agent/presence. */
    @Volatile var pollSec = 10
    @Volatile var heartbeatSec = 25

    private val random = SecureRandom()
    /** One id sequence for users, groups, requests, notices, commands and releases: handshake req ids never collide. */
    private var lastId = 0L
    private fun nextId() = ++lastId

    private val userMap = LinkedHashMap<Long, User>()
    private val sessions = HashMap<String, Session>()
    private val mails = ArrayList<Mail>()
    private val deviceMap = LinkedHashMap<Long, Device>()
    private val presences = LinkedHashMap<String, Presence>()
    private val groupMap = LinkedHashMap<Long, Group>()
    private val requests = LinkedHashMap<Long, JoinRequest>()
    private val events = ArrayList<OwnerEvent>()
    private val cmds = LinkedHashMap<Long, Command>()
    private val blobMap = LinkedHashMap<String, Blob>()
    private val feedbacks = ArrayList<Feedback>()
    private val releaseList = ArrayList<Release>()
    private val warrantyCalls = HashMap<Long, ArrayDeque<Long>>()

    // ---- read accessors (copies) ----
    val outbox: List<Mail> @Synchronized get() = mails.toList()
    val users: List<User> @Synchronized get() = userMap.values.toList()
    val devices: List<Device> @Synchronized get() = deviceMap.values.toList()
    val presence: List<Presence> @Synchronized get() = presences.values.toList()
    val groups: List<Group> @Synchronized get() = groupMap.values.toList()
    val joinRequests: List<JoinRequest> @Synchronized get() = requests.values.toList()
    val commands: List<Command> @Synchronized get() = cmds.values.toList()
    val blobs: List<Blob> @Synchronized get() = blobMap.values.toList()
    val feedback: List<Feedback> @Synchronized get() = feedbacks.toList()
    val releases: List<Release> @Synchronized get() = releaseList.toList()

    // ---- what a run or test puts in ----

    /** Factory record of a device: its SN and flash size (what claims and warranty checks are held to). */
    @Synchronized fun registerDevice(sn: Long, flashTotal: Long, modelCode: Int? = null) {
        deviceMap[sn] = Device(sn, flashTotal, modelCode, factory = true)
    }

    /** Publishes [bytes] as the latest release of its class/product/channel; it is served at [Release.url]. */
    @Synchronized fun publishRelease(cls: String, ver: String, fileName: String, bytes: ByteArray,
                                     channel: String = DEFAULT_CHANNEL, product: String? = "CUSO4",
                                     target: String? = null, notes: String = ""): Release {
        require(fileName.matches(Regex("[A-Za-z0-9._-]+"))) { "file name must be URL-safe" }
        return Release(nextId(), cls, product, channel, target, ver, fileName, bytes, notes, baseUrl).also { releaseList += it }
    }

    @Synchronized fun setDisabled(username: String, disabled: Boolean) {
        userMap.values.first { it.username == username }.disabled = disabled
    }

    // ---- auth ----

    /** The user of a Bearer token: 2001 when missing, unknown or expired, 2008 when the account is disabled. */
    fun userOf(token: String?): User {
        val s = token?.let(sessions::get) ?: throw Fail(2001, "token invalid")
        if (s.expiresAtSec <= nowSec) { sessions.remove(token); throw Fail(2001, "token expired") }
        val u = userMap.getValue(s.userId)
        if (u.disabled) throw Fail(2008, "account disabled")
        return u
    }

    fun handshake(b: JSONObject, u: User?): JSONObject {
        val appVer = b.optString("app_ver"); val fwVer = b.optString("fw_ver")
        if (fwVer.isNotEmpty()) deviceMap[b.optLong("sn")]?.fwVer = fwVer
        val seen = longs(b.optJSONArray("seen_ids")).toSet()
        val acted = b.optJSONObject("req_ids_acted")?.keys()?.asSequence()?.mapNotNull { it.toLongOrNull() }?.toSet().orEmpty()
        val req = JSONArray()
        if (u != null) {
            // A notice is shown once: dropped after the client lists it as seen.
            events.removeAll { it.userId == u.id && it.id in seen }
            events.filter { it.userId == u.id }.forEach {
                req.put(JSONObject().put("id", it.id).put("kind", "sn_owner_changed").put("sn", it.sn)
                    .put("action", it.action).put("by", it.by).put("at", it.atSec))
            }
            pendingFor(u).filter { it.id !in acted }.forEach {
                req.put(JSONObject().put("id", it.id).put("kind", "group_join_req").put("request_id", it.id)
                    .put("sn", it.sn).put("from_masked", mask(userMap.getValue(it.fromUserId).username))
                    .put("expires_at", it.expiresAtSec))
            }
        }
        latest("app", b.optString("product").ifEmpty { "CUSO4" }, null, null)
            ?.takeIf { it.id !in acted && newer(it.ver, appVer) }?.let {
                req.put(JSONObject().put("id", it.id).put("kind", "app_update").put("ver", it.ver).put("url", it.url)
                    .put("size", it.bytes.size).put("sha256", it.sha256))
            }
        latest("fw", null, null, null)?.takeIf { fwVer.isNotEmpty() && it.id !in acted && newer(it.ver, fwVer) }?.let {
            req.put(JSONObject().put("id", it.id).put("kind", "fw_update").put("ver", it.ver).put("url", it.url).put("md5", it.md5))
        }
        val tooOld = minAppVer?.let { newer(it, appVer) } == true
        return JSONObject().put("code", if (tooOld) 1001 else 0).put("server_time", nowSec)
            .put("ttl_sec", 300).put("req", req).put("notice", notice)
    }

    // ---- accounts ----

    fun emailCode(b: JSONObject): JSONObject {
        val email = emailOf(b, "email"); val purpose = b.optInt("purpose")
        if (purpose !in 1..4) throw Fail(1004, "bad purpose", "purpose")
        val last = mails.lastOrNull { it.email == email && it.purpose == purpose }
        if (last != null && nowSec - last.sentAtSec < CODE_COOLDOWN_SEC) {
            throw Fail(2007, "code sent recently", "email", (last.sentAtSec + CODE_COOLDOWN_SEC - nowSec).toInt())
        }
        mails += Mail(email, purpose, "%06d".format(random.nextInt(1_000_000)), nowSec)
        return JSONObject().put("cooldown_sec", CODE_COOLDOWN_SEC)
    }

    fun register(b: JSONObject): JSONObject {
        val username = b.optString("username").trim(); val password = b.optString("password")
        val email = emailOf(b, "email")
        if (!USERNAME.matches(username)) throw Fail(1004, "bad username", "username")
        checkPassword(password)
        if (userMap.values.any { it.username.equals(username, ignoreCase = true) }) throw Fail(2003, "username taken", "username")
        if (userMap.values.any { it.email == email }) throw Fail(2004, "email taken", "email")
        takeCode(email, PURPOSE_REGISTER, b.optString("code"))
        val u = User(nextId(), username, email, nowSec).also { setPassword(it, password); userMap[it.id] = it }
        return newSession(u)
    }

    fun login(b: JSONObject): JSONObject {
        val id = b.optString("id").trim()
        val u = userMap.values.firstOrNull { it.username.equals(id, ignoreCase = true) || it.email == id.lowercase() }
            ?: throw Fail(2002, "bad credentials")
        if (u.disabled) throw Fail(2008, "account disabled")
        if (u.lockedUntilSec > nowSec) throw Fail(2009, "locked", retryAfterSec = (u.lockedUntilSec - nowSec).toInt())
        if (!MessageDigest.isEqual(hash(b.optString("password"), u.salt), u.passwordHash)) {
            if (++u.failedLogins >= MAX_FAILED_LOGINS) { u.failedLogins = 0; u.lockedUntilSec = nowSec + LOCK_SEC }
            throw Fail(2002, "bad credentials")
        }
        u.failedLogins = 0
        return newSession(u)
    }

    fun logout(u: User, token: String?): JSONObject {
        if (sessions[token]?.userId == u.id) sessions.remove(token)
        return JSONObject()
    }

    /** mode "change" (logged in, code sent to the account's email) or "reset" (code sent to `email`). */
    fun password(b: JSONObject, token: String?): JSONObject {
        val newPassword = b.optString("new_password")
        val u = when (b.optString("mode")) {
            "change" -> userOf(token).also { checkPassword(newPassword); takeCode(it.email, PURPOSE_CHANGE_PASSWORD, b.optString("code")) }
            "reset" -> {
                val email = emailOf(b, "email")
                val u = userMap.values.firstOrNull { it.email == email } ?: throw Fail(1004, "no account with this email", "email")
                checkPassword(newPassword)
                takeCode(email, PURPOSE_RESET_PASSWORD, b.optString("code"))
                u.also { it.lockedUntilSec = 0 }
            }
            else -> throw Fail(1004, "bad mode", "mode")
        }
        setPassword(u, newPassword)
        // Every other session of the account ends.
        sessions.values.removeAll { it.userId == u.id && it.token != token }
        return JSONObject()
    }

    fun changeEmail(u: User, b: JSONObject): JSONObject {
        val email = emailOf(b, "new_email")
        if (userMap.values.any { it.email == email && it !== u }) throw Fail(2004, "email taken", "new_email")
        takeCode(email, PURPOSE_CHANGE_EMAIL, b.optString("code"))
        u.email = email
        return JSONObject()
    }

    fun profile(u: User): JSONObject = JSONObject().put("profile", profileOf(u))

    fun setNickname(u: User, b: JSONObject): JSONObject {
        val nickname = b.optString("nickname").trim()
        if (nickname.length > 20) throw Fail(1004, "nickname too long", "nickname")
        u.nickname = nickname
        return JSONObject()
    }

    // ---- devices ----

    fun myDevices(u: User): JSONObject = JSONObject().put("devices", JSONArray(deviceMap.values.filter { it.ownerId == u.id }.map { d ->
        JSONObject().put("sn", d.sn).put("model_code", d.modelCode).put("flash_bytes", d.flashTotal).put("fw_ver", d.fwVer)
            .put("bound_at", d.boundAtSec).put("group_id", groupOf(d.sn)?.id ?: 0).put("proof_level", d.proofLevel)
    }))

    /** Binds the SN to the user; a factory-registered SN must come with its registered flash size (proof level 2). */
    fun claim(u: User, b: JSONObject): JSONObject {
        val sn = snOf(b); val flash = b.optLong("flash_total")
        if (flash <= 0) throw Fail(1004, "bad flash_total", "flash_total")
        val d = deviceMap[sn]
        if (d?.ownerId != null && d.ownerId != u.id) throw Fail(3001, "device bound to another account", "sn")
        if (d != null && d.factory && d.flashTotal != flash) throw Fail(3004, "capacity does not match the SN", "flash_total")
        val dev = d ?: Device(sn, flash, null, factory = false).also { deviceMap[sn] = it }
        if (dev.ownerId == null) { dev.ownerId = u.id; dev.boundAtSec = nowSec }
        if (!dev.factory) dev.flashTotal = flash
        dev.proofLevel = if (dev.factory) 2 else 1
        return JSONObject().put("sn", sn).put("proof_level", dev.proofLevel)
    }

    fun unbind(u: User, b: JSONObject): JSONObject {
        val d = deviceMap[snOf(b)]?.takeIf { it.ownerId == u.id } ?: throw Fail(3005, "not your device", "sn")
        groupOf(d.sn)?.let { g ->
            g.members.remove(d.sn)
            if (g.controllerId != u.id) notify(g.controllerId, d.sn, "member_left", u)
        }
        requests.values.removeAll { it.sn == d.sn && it.allowed == null }
        d.ownerId = null; d.boundAtSec = 0
        return JSONObject()
    }

    /** Does the reported flash size match what the server knows of the SN? At most 10 checks a minute per user. */
    fun warranty(u: User, b: JSONObject): JSONObject {
        val calls = warrantyCalls.getOrPut(u.id) { ArrayDeque() }
        while (calls.isNotEmpty() && calls.first() <= nowSec - 60) calls.removeFirst()
        if (calls.size >= 10) throw Fail(1003, "too many checks", retryAfterSec = (calls.first() + 60 - nowSec).toInt(), status = 429)
        calls.addLast(nowSec)
        if (b.optString("cmd") != "verify") throw Fail(1004, "bad cmd", "cmd")
        val d = deviceMap[snOf(b)]
        val reason = when {
            d == null -> "SN unknown to the server"
            d.flashTotal != b.optLong("flash_total") -> "flash size differs from the server's record"
            else -> null
        }
        return JSONObject().put("match", reason == null).put("reason", reason)
    }

    fun presence(b: JSONObject): JSONObject {
        val clientId = b.optString("client_id")
        if (!CLIENT_ID.matches(clientId)) throw Fail(1004, "bad client_id", "client_id")
        val p = Presence(clientId, b.optString("app_ver"), b.optInt("agent_enabled") == 1,
            b.optLong("held_sn").takeIf { it > 0 }, b.optLong("held_user_bytes").takeIf { it > 0 },
            b.optString("fw_ver").ifEmpty { null }, if (b.has("device_state")) b.optInt("device_state") else null, nowSec)
        presences.remove(clientId) // the map runs from the oldest report to the newest
        presences[clientId] = p
        p.heldSn?.let(deviceMap::get)?.let { d -> p.fwVer?.let { d.fwVer = it }; p.deviceState?.let { d.deviceState = it } }
        return JSONObject().put("next_in_sec", heartbeatSec)
    }

    // ---- groups ----

    /** The user's group: the one they control, else the one holding their devices. */
    fun groupMine(u: User): JSONObject {
        val own = controlled(u); val g = own ?: memberGroupOf(u)
        val out = JSONObject().put("role", if (own != null) "controller" else if (g != null) "member" else "none")
            .put("requests", JSONArray(pendingFor(u).map { r ->
                val from = userMap.getValue(r.fromUserId); val rg = controlled(from)
                JSONObject().put("request_id", r.id).put("sn", r.sn).put("group_id", rg?.id ?: 0)
                    .put("group_name", rg?.name ?: from.displayName).put("from_masked", mask(from.username))
                    .put("created_at", r.createdAtSec).put("expires_at", r.expiresAtSec)
            }))
        if (g == null) return out.put("members", JSONArray())
        out.put("group", JSONObject().put("id", g.id).put("name", g.name).put("created_at", g.createdAtSec)
            .put("member_count", g.members.size).put("max_devices", MAX_DEVICES))
        return out.put("members", JSONArray(g.members.values.map { m ->
            val d = deviceMap[m.sn]; val owner = d?.ownerId?.let(userMap::get); val p = holderOf(m.sn)
            val last = cmds.values.lastOrNull { m.sn in it.targets }
            JSONObject().put("sn", m.sn).put("owner_name", owner?.displayName).put("owner_masked", owner?.let { mask(it.username) })
                .put("mine", owner === u).put("allow_mask", m.allowMask).put("online", online(p))
                .put("agent_enabled", p?.agentEnabled == true).put("device_state", d?.deviceState)
                .put("fw_ver", d?.fwVer).put("last_seen_at", p?.lastSeenSec).put("joined_at", m.joinedAtSec)
                .put("user_area_bytes", p?.heldUserBytes)
                .put("last_cmd", last?.let {
                    JSONObject().put("id", it.id).put("kind", it.kind).put("state", it.targets.getValue(m.sn).state).put("at", it.createdAtSec)
                })
        }))
    }

    fun searchSn(u: User, sn: Long): JSONObject {
        if (sn <= 0) throw Fail(1004, "bad sn", "sn")
        val owner = deviceMap[sn]?.ownerId?.let(userMap::get)
        return JSONObject().put("owner_masked", owner?.let { mask(it.username) } ?: "").put("owned", owner != null)
            .put("in_group", groupOf(sn) != null).put("mine", owner === u)
    }

    /**
     * Asks the SN's owner to let the device into the caller's group (made on the first approval).
     * The caller's own device joins at once (`auto_joined`).
     */
    fun joinRequest(u: User, b: JSONObject): JSONObject {
        val sn = snOf(b)
        val d = deviceMap[sn]?.takeIf { it.ownerId != null } ?: throw Fail(3003, "SN unknown or unbound", "sn")
        if (memberGroupOf(u) != null) throw Fail(3010, "already a member of a group")
        if (groupOf(sn) != null) throw Fail(3011, "device already in a group", "sn")
        if ((controlled(u)?.members?.size ?: 0) >= MAX_DEVICES) throw Fail(3015, "group full")
        if (d.ownerId == u.id) {
            val g = groupFor(u).also { it.members[sn] = Member(sn, ALL, nowSec) }
            return JSONObject().put("request_id", 0).put("expires_at", 0).put("auto_joined", true).put("group_id", g.id)
        }
        val r = requests.values.firstOrNull { it.fromUserId == u.id && it.sn == sn && it.allowed == null && it.expiresAtSec > nowSec }
            ?: JoinRequest(nextId(), sn, u.id, nowSec, nowSec + JOIN_TTL_SEC).also { requests[it.id] = it }
        return JSONObject().put("request_id", r.id).put("expires_at", r.expiresAtSec).put("auto_joined", false)
            .put("group_id", controlled(u)?.id ?: 0)
    }

    /** The device owner's answer; on allow the device joins the requester's group with every permission. */
    fun answer(u: User, b: JSONObject): JSONObject {
        val r = requests[b.optLong("request_id")] ?: throw Fail(1004, "no such request", "request_id")
        if (deviceMap[r.sn]?.ownerId != u.id) throw Fail(3002, "not your device")
        if (r.allowed != null || r.expiresAtSec <= nowSec) throw Fail(3012, "request expired")
        val allow = b.optBoolean("allow")
        if (allow) {
            val from = userMap.getValue(r.fromUserId)
            if (memberGroupOf(from) != null) throw Fail(3010, "requester joined another group")
            if (groupOf(r.sn) != null) throw Fail(3011, "device already in a group")
            // A user stands in one group only: as its controller or with their devices in it.
            val own = controlled(u); val other = memberGroupOf(u)
            if ((own != null && own.controllerId != from.id) || (other != null && other.controllerId != from.id)) {
                throw Fail(3010, "already in another group")
            }
            val g = groupFor(from)
            if (g.members.size >= MAX_DEVICES) throw Fail(3015, "group full")
            g.members[r.sn] = Member(r.sn, ALL, nowSec)
            notify(from.id, r.sn, "member_joined", u)
        }
        r.allowed = allow; r.reason = b.optString("reason").ifEmpty { null }
        return JSONObject()
    }

    /** The controller dissolves the group; a member takes their devices out of it. */
    fun leave(u: User): JSONObject {
        val own = controlled(u)
        if (own != null) {
            own.members.keys.forEach { sn -> deviceMap[sn]?.ownerId?.takeIf { it != u.id }?.let { notify(it, sn, "group_dissolved", u) } }
            groupMap.remove(own.id)
            return JSONObject()
        }
        val g = memberGroupOf(u) ?: throw Fail(3014, "not in a group")
        g.members.keys.filter { deviceMap[it]?.ownerId == u.id }.forEach {
            g.members.remove(it)
            notify(g.controllerId, it, "member_left", u)
        }
        return JSONObject()
    }

    fun memberPerm(u: User, b: JSONObject): JSONObject {
        val g = controlled(u) ?: throw Fail(3002, "only the controller sets permissions")
        val m = g.members[snOf(b)] ?: throw Fail(1004, "not a member", "sn")
        val mask = b.optInt("allow_mask", -1)
        if (mask !in 0..ALL) throw Fail(3013, "mask out of range", "allow_mask")
        m.allowMask = mask
        return JSONObject().put("allow_mask", mask)
    }

    // ---- remote commands ----

    /** One command to members' devices; a target whose agent is not online is OFFLINE at once. */
    fun createCmd(u: User, b: JSONObject): JSONObject {
        val g = controlled(u) ?: throw Fail(3002, "only the controller sends commands")
        val clientCmdId = b.optString("client_cmd_id")
        // The same client_cmd_id from the same user is the same command.
        cmds.values.firstOrNull { clientCmdId.isNotEmpty() && it.byUserId == u.id && it.clientCmdId == clientCmdId }
            ?.let { return created(it) }
        val kind = b.optInt("kind")
        if (kind !in 1..6) throw Fail(1004, "bad kind", "kind")
        val sns = longs(b.optJSONArray("sns")).distinct()
        if (sns.isEmpty()) throw Fail(1004, "no targets", "sns")
        for (sn in sns) {
            val m = g.members[sn] ?: throw Fail(1004, "SN $sn is not in the group", "sns")
            if (m.allowMask and bitOf(kind) == 0) throw Fail(3013, "SN $sn does not allow this", "sns")
        }
        val params = b.optJSONObject("params") ?: JSONObject()
        if (kind == KIND_SEND_CU && blobMap[params.optString("blob_id")]?.takeIf { it.committed && it.expiresAtSec > nowSec } == null) {
            throw Fail(1004, "unknown blob", "blob_id")
        }
        val c = Command(nextId(), clientCmdId, u.id, kind, params, nowSec, nowSec + CMD_TTL_SEC)
        for (sn in sns) c.targets[sn] = Target(sn, PENDING).apply {
            val p = holderOf(sn)
            if (!online(p) || p?.agentEnabled != true) { state = OFFLINE; errorCode = 4001; finishedAtSec = nowSec }
        }
        cmds[c.id] = c
        return created(c)
    }

    fun cmdStatus(u: User, cmdId: Long): JSONObject {
        val c = cmds[cmdId] ?: throw Fail(1004, "no such command", "cmd_id")
        if (c.byUserId != u.id) throw Fail(3002, "not your command")
        expire(c)
        return JSONObject().put("cmd", JSONObject().put("kind", c.kind).put("done", c.targets.values.all { it.state in TERMINAL })
            .put("targets", JSONArray(c.targets.values.map {
                JSONObject().put("sn", it.sn).put("state", it.state).put("error_code", it.errorCode)
                    .put("error_text", it.errorText).put("finished_at", it.finishedAtSec.takeIf { t -> t > 0 })
            })))
    }

    /** Commands after [since] for the devices this client holds (by its presence) and the user owns. */
    fun pending(u: User, clientId: String, since: Long): JSONObject {
        val out = JSONArray()
        for (c in cmds.values) {
            if (c.id <= since) continue
            expire(c)
            for (t in c.targets.values) {
                if (t.state != PENDING || deviceMap[t.sn]?.ownerId != u.id || holderOf(t.sn)?.clientId != clientId) continue
                t.state = DISPATCHED
                out.put(JSONObject().put("cmd_id", c.id).put("sn", t.sn).put("kind", c.kind).put("params", c.params)
                    .put("expires_at", c.expiresAtSec).put("created_at", c.createdAtSec)
                    .put("from_masked", mask(userMap.getValue(c.byUserId).username)))
            }
        }
        return JSONObject().put("cmds", out).put("next_in_sec", pollSec)
    }

    fun cmdResult(u: User, b: JSONObject): JSONObject {
        val c = cmds[b.optLong("cmd_id")] ?: throw Fail(1004, "no such command", "cmd_id")
        val t = c.targets[b.optLong("sn")] ?: throw Fail(1004, "SN is not a target", "sn")
        val d = deviceMap[t.sn]?.takeIf { it.ownerId == u.id } ?: throw Fail(3005, "not your device", "sn")
        val state = b.optInt("state")
        if (state !in RUNNING..EXPIRED) throw Fail(1004, "bad state", "state")
        if (b.has("device_state")) d.deviceState = b.optInt("device_state")
        if (t.state in TERMINAL) return JSONObject().put("already", true)
        t.state = state
        if (b.has("error_code")) t.errorCode = b.optInt("error_code")
        b.optString("error_text").takeIf { it.isNotEmpty() }?.let { t.errorText = it.take(200) }
        if (state in TERMINAL) t.finishedAtSec = nowSec
        return JSONObject().put("already", false)
    }

    // ---- blobs ----

    /** Opens (or resumes) an upload; the user's blobs together stay under [USER_QUOTA] (1004 on `size`). */
    fun blobInit(u: User, b: JSONObject): JSONObject {
        blobMap.values.removeAll { it.expiresAtSec <= nowSec }
        val sha = b.optString("sha256").trim().lowercase(); val size = b.optLong("size")
        if (!sha.matches(Regex("[0-9a-f]{64}"))) throw Fail(1004, "bad sha256", "sha256")
        if (size <= 0 || size > MAX_BLOB_BYTES) throw Fail(1004, "bad size", "size")
        val blob = blobMap.values.firstOrNull { it.ownerId == u.id && it.sha256 == sha && it.size == size } ?: run {
            val used = blobMap.values.filter { it.ownerId == u.id }.sumOf { it.size }
            if (used + size > USER_QUOTA) throw Fail(1004, "blob quota full", "size")
            Blob(UUID.randomUUID().toString().replace("-", ""), u.id, sha, size, partSize, nowSec + BLOB_TTL_SEC)
                .also { blobMap[it.id] = it }
        }
        val uploaded = if (blob.committed) (0 until blob.partCount).toList() else blob.parts.keys.sorted()
        return JSONObject().put("blob_id", blob.id).put("part_size", blob.partSize).put("uploaded_parts", JSONArray(uploaded))
    }

    fun blobPart(u: User, blobId: String, index: Int, bytes: ByteArray): JSONObject {
        val blob = ownBlob(u, blobId)
        if (blob.committed) return JSONObject()
        if (index !in 0 until blob.partCount) throw Fail(1004, "bad index", "index")
        val expected = minOf(blob.partSize.toLong(), blob.size - index.toLong() * blob.partSize).toInt()
        if (bytes.size != expected) throw Fail(1004, "part must be $expected bytes", "index")
        blob.parts[index] = bytes
        return JSONObject()
    }

    fun blobCommit(u: User, b: JSONObject): JSONObject {
        val blob = ownBlob(u, b.optString("blob_id"))
        if (blob.committed) return JSONObject()
        val missing = (0 until blob.partCount).filter { it !in blob.parts }
        if (missing.isNotEmpty()) throw Fail(1004, "missing parts $missing", "parts")
        val all = (0 until blob.partCount).map { blob.parts.getValue(it) }.reduce { a, c -> a + c }
        blob.parts.clear()
        if (hex("SHA-256", all) != blob.sha256) throw Fail(1004, "sha256 does not match the parts", "sha256")
        blob.bytes = all; blob.expiresAtSec = nowSec + BLOB_TTL_SEC
        return JSONObject()
    }

    /** A committed blob's bytes, for its uploader and the owners of devices in the uploader's group; 404 when gone. */
    fun blobBytes(u: User, blobId: String): ByteArray {
        val blob = blobMap[blobId]?.takeIf { it.committed && it.expiresAtSec > nowSec }
            ?: throw Fail(404, "blob expired or unknown", status = 404)
        val inGroup = groupMap.values.any { g -> g.controllerId == blob.ownerId && g.members.keys.any { deviceMap[it]?.ownerId == u.id } }
        if (blob.ownerId != u.id && !inGroup) throw Fail(3002, "not your blob")
        return blob.bytes!!
    }

    // ---- feedback, releases ----

    fun feedback(u: User, b: JSONObject): JSONObject {
        if (b.optString("category") !in setOf("bug", "suggestion", "other")) throw Fail(1004, "bad category", "category")
        val text = b.optString("text")
        if (text.isBlank() || text.length > 8000) throw Fail(1004, "bad text", "text")
        val f = Feedback("FB%06d".format(feedbacks.size + 1), u.username, b, nowSec).also { feedbacks += it }
        return JSONObject().put("ticket", f.ticket).put("retain_days", 180)
    }

    fun releaseLatest(q: Map<String, String>): JSONObject {
        val cls = q["class"] ?: throw Fail(1004, "class missing", "class")
        val r = latest(cls, q["product"], q["target"], q["channel"]) ?: return JSONObject()
        return JSONObject().put("release", JSONObject().put("class", r.cls).put("file_name", r.fileName).put("ver", r.ver)
            .put("channel", r.channel).put("url", r.url).put("size", r.bytes.size).put("sha256", r.sha256)
            .put("md5", r.md5).put("notes", r.notes))
    }

    fun file(path: String): ByteArray =
        releaseList.firstOrNull { it.path == path }?.bytes ?: throw Fail(404, "file not found", status = 404)

    // ---- helpers ----

    private fun latest(cls: String, product: String?, target: String?, channel: String?) = releaseList.lastOrNull {
        it.cls == cls && (product == null || it.product == product) && (target == null || it.target == null || it.target == target) &&
            it.channel == (channel ?: DEFAULT_CHANNEL)
    }

    private fun newSession(u: User): JSONObject {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = Session(token, u.id, nowSec + TOKEN_TTL_SEC)
        return JSONObject().put("token", token).put("expires_in", TOKEN_TTL_SEC).put("profile", profileOf(u))
    }

    private fun profileOf(u: User) = JSONObject().put("username", u.username).put("nickname", u.nickname)
        .put("email_masked", mask(u.email.substringBefore('@')) + "@" + u.email.substringAfter('@')).put("created_at", u.createdAtSec)

    private fun takeCode(email: String, purpose: Int, code: String) {
        val m = mails.lastOrNull { it.email == email && it.purpose == purpose && !it.used } ?: throw Fail(2005, "no code sent", "code")
        if (m.code != code.trim()) throw Fail(2005, "wrong code", "code")
        if (nowSec - m.sentAtSec >= CODE_TTL_SEC) throw Fail(2006, "code expired", "code")
        m.used = true
    }

    private fun checkPassword(p: String) {
        if (p.length !in 8..64 || p.none { it in 'A'..'Z' || it in 'a'..'z' } || p.none { it in '0'..'9' }) {
            throw Fail(1004, "weak password", "password")
        }
    }

    private fun setPassword(u: User, password: String) {
        u.salt = ByteArray(16).also(random::nextBytes)
        u.passwordHash = hash(password, u.salt)
    }

    private fun hash(password: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun emailOf(b: JSONObject, key: String): String =
        b.optString(key).trim().lowercase().takeIf { EMAIL.matches(it) } ?: throw Fail(1004, "bad email", key)

    private fun snOf(b: JSONObject): Long = b.optLong("sn").takeIf { it > 0 } ?: throw Fail(1004, "bad sn", "sn")

    private fun notify(userId: Long, sn: Long, action: String, by: User) {
        events += OwnerEvent(nextId(), userId, sn, action, mask(by.username), nowSec)
    }

    private fun pendingFor(u: User) =
        requests.values.filter { it.allowed == null && it.expiresAtSec > nowSec && deviceMap[it.sn]?.ownerId == u.id }
    private fun groupOf(sn: Long) = groupMap.values.firstOrNull { sn in it.members }
    private fun controlled(u: User) = groupMap.values.firstOrNull { it.controllerId == u.id }
    private fun memberGroupOf(u: User) =
        groupMap.values.firstOrNull { g -> g.controllerId != u.id && g.members.keys.any { deviceMap[it]?.ownerId == u.id } }
    private fun groupFor(u: User) = controlled(u) ?: Group(nextId(), u.id, u.displayName, nowSec).also { groupMap[it.id] = it }

    /** The client that last reported holding [sn] (reports within one second stay in their order). */
    private fun holderOf(sn: Long) = presences.values.lastOrNull { it.heldSn == sn }
    private fun online(p: Presence?) = p != null && nowSec - p.lastSeenSec <= ONLINE_SEC

    private fun ownBlob(u: User, id: String): Blob {
        val blob = blobMap[id]?.takeIf { it.expiresAtSec > nowSec } ?: throw Fail(1004, "no such blob", "blob_id")
        if (blob.ownerId != u.id) throw Fail(3002, "not your blob")
        return blob
    }

    private fun expire(c: Command) {
        if (nowSec < c.expiresAtSec) return
        c.targets.values.filter { it.state !in TERMINAL }.forEach { it.state = EXPIRED; it.errorCode = 4008; it.finishedAtSec = nowSec }
    }

    private fun created(c: Command) = JSONObject().put("cmd_id", c.id)
        .put("targets", JSONArray(c.targets.values.map { JSONObject().put("sn", it.sn).put("state", it.state) }))

    companion object {
        const val DEFAULT_CHANNEL = "stable"
        const val MAX_DEVICES = 16
        const val MAX_BLOB_BYTES = 32L shl 20
        const val USER_QUOTA = 64L shl 20
        const val TOKEN_TTL_SEC = 30L * 24 * 3600
        const val CODE_COOLDOWN_SEC = 60
        const val CODE_TTL_SEC = 600
        const val JOIN_TTL_SEC = 24L * 3600
        const val CMD_TTL_SEC = 120L
        const val BLOB_TTL_SEC = 24L * 3600
        const val ONLINE_SEC = 90L
        const val MAX_FAILED_LOGINS = 5
        const val LOCK_SEC = 15L * 60
        const val PURPOSE_REGISTER = 1
        const val PURPOSE_CHANGE_PASSWORD = 2
        const val PURPOSE_CHANGE_EMAIL = 3
        const val PURPOSE_RESET_PASSWORD = 4
        /** Permission bits: 1 brightness, 2 .cu, 4 rotation, 8 pause. */
        const val ALL = 15
        const val KIND_SEND_CU = 5
        // Target states.
        const val PENDING = 0; const val DISPATCHED = 1; const val RUNNING = 2; const val OK = 3
        const val FAIL = 4; const val EXPIRED = 5; const val OFFLINE = 6
        val TERMINAL = setOf(OK, FAIL, EXPIRED, OFFLINE)

        private val USERNAME = Regex("[A-Za-z0-9_\\u4e00-\\u9fa5]{3,20}")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val CLIENT_ID = Regex("[A-Za-z0-9_-]{8,40}")

        /** The permission bit a command kind needs. */
        fun bitOf(kind: Int) = when (kind) { 1, 6 -> 1; 2, 3 -> 8; 4 -> 4; 5 -> 2; else -> 0 }

        fun hex(algo: String, bytes: ByteArray): String =
            MessageDigest.getInstance(algo).digest(bytes).joinToString("") { "%02x".format(it) }

        private fun mask(s: String) = if (s.length <= 2) s.take(1) + "*" else s.take(1) + "***" + s.takeLast(1)

        /** `a` is a later version than `b` (dotted numbers; missing parts are 0). */
        fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
            val y = b.split('.').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }

        private fun longs(a: JSONArray?): List<Long> = (0 until (a?.length() ?: 0)).map { a!!.optLong(it) }
    }
}
