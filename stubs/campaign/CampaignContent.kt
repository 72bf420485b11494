// Stand-in for the in-app messaging campaign proto: trigger conditions, a vanilla or experimental payload, a test flag.
package campaign

import com.google.protobuf.x_2
import triggers.TriggerCondition

class CampaignContent(
    private val triggerConditions: List<TriggerCondition>,
    private val payloadCase: PayloadCase,
    private val payload: Payload,
    private val isTestCampaign: Boolean
) {
    enum class PayloadCase { VANILLA_PAYLOAD, EXPERIMENTAL_PAYLOAD, PAYLOAD_NOT_SET }

    class Payload(private val startTime: Long, private val endTime: Long) {
        fun startTime() = startTime

        fun endTime() = endTime
    }

    /**
     * Gives a fresh mutable copy on each call, unlike protobuf, which returns the built message's
     * own immutable list.
     */
    fun triggerConditions(): List<TriggerCondition> = x_2.ProtobufArrayList(triggerConditions)

    fun payloadCase() = payloadCase

    fun isTestCampaign() = isTestCampaign

    fun vanillaPayload() = payloadFor(PayloadCase.VANILLA_PAYLOAD)

    fun experimentalPayload() = payloadFor(PayloadCase.EXPERIMENTAL_PAYLOAD)

    private fun payloadFor(case: PayloadCase) = if (payloadCase == case) payload else Payload(0, 0)
}
