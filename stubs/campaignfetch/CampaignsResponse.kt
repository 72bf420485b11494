// Stand-in for the in-app messaging fetch response: the campaigns fetched.
package campaignfetch

import campaign.CampaignContent

class CampaignsResponse(private val messages: List<CampaignContent>) {
    fun messageList() = messages
}
