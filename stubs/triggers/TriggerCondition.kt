// Stand-in for the in-app messaging trigger condition proto: the analytics event that triggers a campaign.
package triggers

class TriggerCondition(private val event: Event) {
    class Event(private val name: String) {
        fun name() = name
    }

    fun event() = event
}
