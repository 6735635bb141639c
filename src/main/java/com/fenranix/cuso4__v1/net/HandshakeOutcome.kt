package com.fenranix.cuso4__v1.net

/**
 * Ok and ClientTooOld both carry a result and fresh reqs. Only Failed counts as unreachable, and
 * its freshOrEmpty is always an empty list.
 */
sealed class HandshakeOutcome {

    /** 정상 교환. fresh = 신규 reqs. */
    data class Ok(val result: HandshakeResult, val fresh: List<HandshakeReq>) : HandshakeOutcome()

    /**
     * 서버에는 도달했지만 클라이언트가 오래됨.
     * fresh 표시는 Ok와 동일하게 한다.
     */
    data class ClientTooOld(val result: HandshakeResult, val fresh: List<HandshakeReq>) :
        HandshakeOutcome()

    /** 실패. 사유는 [ApiFailure]. */
    data class Failed(val failure: ApiFailure) : HandshakeOutcome()

    /** 교환이 서버에 도달했는지 — Failed 가 아니면 true. */
    val reachable: Boolean get() = this !is Failed

    /** Failed는 reqs가 없으니 빈 리스트. */
    val freshOrEmpty: List<HandshakeReq>
        get() = when (this) {
            is Ok -> fresh
            is ClientTooOld -> fresh
            is Failed -> emptyList()
        }
}
