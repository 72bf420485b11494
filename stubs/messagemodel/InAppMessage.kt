// Stand-in for the in-app messaging message model: the message kinds, their actions and campaign metadata.
package messagemodel

enum class MessageType { CARD, MODAL, BANNER, IMAGE_ONLY, UNSUPPORTED }

/**
 * Firebase's CampaignMetadata also carries a campaign name, which this stub leaves out.
 */
class CampaignMetadata(val campaignId: String, val isTestMessage: Boolean)

class Action(val actionUrl: String?)

open class InAppMessage(val campaignMetadata: CampaignMetadata, val messageType: MessageType?)

class CardMessage(metadata: CampaignMetadata, val primaryAction: Action?, val secondaryAction: Action?) :
    InAppMessage(metadata, MessageType.CARD)

class ModalMessage(metadata: CampaignMetadata, val action: Action?) : InAppMessage(metadata, MessageType.MODAL)

class BannerMessage(metadata: CampaignMetadata, val action: Action?) : InAppMessage(metadata, MessageType.BANNER)

class ImageOnlyMessage(metadata: CampaignMetadata, val action: Action?) : InAppMessage(metadata, MessageType.IMAGE_ONLY)
