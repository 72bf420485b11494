// Stand-in for the in-app messaging fetch response under its other name, and the cached campaigns' type.
package R4

class b_2

typealias e_2 = campaignfetch.CampaignsResponse
