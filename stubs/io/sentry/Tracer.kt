// Stand-in for the crash reporter's tracing: spans, the span-finished hook, a transaction and the campaign-fetch call.
package io.sentry

import campaignfetch.CampaignsResponse
import inappmessaging.CampaignClient
import inappmessaging.CampaignRequest
import java.util.concurrent.Callable

class B1_2(val finished: Boolean)

fun interface D1 {
    fun c(span: B1_2)
}

class y1_2(val r: Options, val q: FinishedCallback?) {
    fun interface FinishedCallback {
        fun a(span: B1_2)
    }

    class Options(val e: Long?, val d: Boolean)

    class FinishStatus(val a: Boolean, val b: Any?)

    var f = FinishStatus(false, null)
    val children = mutableListOf<B1_2>()
    var idleFinishScheduled = false
    var finishedWith: Any? = null
    var finishedAt: Long? = null

    fun x() = children.all { it.finished }

    fun j() {
        idleFinishScheduled = true
    }

    fun o(status: Any?, timestamp: Long?) {
        finishedWith = status
        finishedAt = timestamp ?: System.currentTimeMillis()
    }
}

class b1_2(kind: Int, private val handler: CampaignClient, private val request: CampaignRequest) : Callable<CampaignsResponse> {
    override fun call() = handler.fetch(request)
}
