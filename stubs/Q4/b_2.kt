// Stand-in for an in-app messaging campaign under its other name.
package Q4

typealias b_2 = campaign.CampaignContent
