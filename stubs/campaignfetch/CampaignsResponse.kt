// Stand-in for the in-app messaging fetch response: the campaigns fetched and the cache expiry (0 for none).
package campaignfetch

import campaign.CampaignContent

class CampaignsResponse(private val messages: List<CampaignContent>, private val expiry: Long) {
    fun messageList() = messages

    fun expirationEpochTimestampMillis() = expiry
}
