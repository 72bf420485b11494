// Stand-in for the in-app messaging headless SDK: campaign fetch, filtering, trigger sync, display callbacks and metrics.
package inappmessaging

import campaignfetch.CampaignsResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import messagemodel.Action
import messagemodel.InAppMessage
import java.util.concurrent.Executor

class CampaignRequest(val projectId: String)

class CampaignClient(private val campaigns: Map<String, CampaignsResponse>) {
    fun fetch(request: CampaignRequest) =
        campaigns[request.projectId] ?: throw IllegalArgumentException("Unknown project ${request.projectId}")
}

class RequestPipeline(val handler: CampaignClient) {
    val cache = HashMap<CampaignRequest, CampaignsResponse>()
}

class CampaignFilter(val testDeviceState: n4.TestDeviceHelper, val clock: Clock) {
    fun interface Clock {
        fun now(): Long
    }
}

class ContextualTriggerSync(val triggerRegistry: TriggerRegistry) {
    class TriggerRegistry {
        var triggers: Set<String> = emptySet()

        fun updateTriggers(names: Set<String>) {
            triggers = names
        }
    }
}

class DisplayCallbacks(val metricsLogger: MetricsLogger, val message: InAppMessage)

fun interface ImpressionListener {
    fun impressionDetected(message: InAppMessage)
}

class MetricsLogger(installationId: String, val executor: Executor, val listeners: ListenerRegistry) {
    class IdProvider(private val id: String) {
        fun fetchId(): Task<String> = Tasks.forResult(id)
    }

    class ListenerRegistry(val executor: Executor) {
        val impressionListeners = LinkedHashMap<String, ImpressionListener>()
    }

    val idProvider = IdProvider(installationId)
    val logged = mutableListOf<List<Any?>>()

    fun logEvent(message: InAppMessage, eventName: String, countsAsConversion: Boolean) {
        // Only records the event in memory; the headless SDK's logger sends it on as engagement
        // metrics and analytics events.
        logged.add(listOf(eventName, message.campaignMetadata.campaignId, countsAsConversion))
    }

    companion object {
        fun isEmptyAction(action: Action?) = action?.actionUrl.isNullOrEmpty()
    }
}
