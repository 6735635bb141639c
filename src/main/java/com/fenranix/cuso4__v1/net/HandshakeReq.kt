/*
 * Models the requests a handshake can carry: four known kinds plus Unknown, which keeps any other
 * kind string. Each type reports its kind through kindName, and sortForDisplay ranks a mixed list
 * by that kind's position in ORDER, then by id.
 */
package com.fenranix.cuso4__v1.net

sealed class HandshakeReq {
    /** 모든 형태 공통이라 추상 프로퍼티. */
    abstract val id: Long

    /** 형태 구분 문자열. */
    abstract val kindName: String

    data class GroupJoinReq(
        override val id: Long,
        val requestId: Long,
        val sn: Long,
        val fromMasked: String?,
        val expiresAt: Long,
    ) : HandshakeReq() { override val kindName get() = KIND_GROUP_JOIN }

    data class SnOwnerChanged(
        override val id: Long,
        val sn: Long,
        val action: OwnerAction,
        val by: String?,
        val at: Long?,
    ) : HandshakeReq() { override val kindName get() = KIND_SN_OWNER }

    data class FwUpdate(
        override val id: Long,
        val ver: String,
        val url: String,
        val md5: String?,
        val notesUrl: String?,
    ) : HandshakeReq() { override val kindName get() = KIND_FW }

    data class AppUpdate(
        override val id: Long,
        val ver: String,
        val url: String,
        val size: Long?,
        val sha256: String?,
        val notesUrl: String?,
    ) : HandshakeReq() { override val kindName get() = KIND_APP }

    /** 알 수 없는 형태 — kindName 을 그대로 보존한다. */
    data class Unknown(override val id: Long, override val kindName: String) : HandshakeReq()

    companion object {
        const val KIND_GROUP_JOIN = "group_join_req"
        const val KIND_SN_OWNER = "sn_owner_changed"
        const val KIND_FW = "fw_update"
        const val KIND_APP = "app_update"

        /**
         * Index in this list is the sort rank, so a kind not found here gets rank ORDER.size (4)
         * and sorts after every known kind.
         */
        private val ORDER = listOf(KIND_SN_OWNER, KIND_GROUP_JOIN, KIND_FW, KIND_APP)

        /**
         * 표시 순서: owner → join → fw → app, 목록에 없는 형태는 맨 뒤.
         * 동점은 id 오름차순.
         */
        fun sortForDisplay(reqs: List<HandshakeReq>): List<HandshakeReq> {
            // Returns a new sorted list. For example, app_update id 2, an Unknown id 1 and
            // sn_owner_changed id 9 come out as owner, app, then Unknown.
            return reqs.sortedWith(
                compareBy({ ORDER.indexOf(it.kindName).let { i -> if (i < 0) ORDER.size else i } }, { it.id }),
            )
        }
    }
}
