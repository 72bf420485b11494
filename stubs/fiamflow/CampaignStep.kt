// Stand-in for the in-app messaging stream step after a fetch: caches the fetched campaigns for the request.
package fiamflow

import campaignfetch.CampaignsResponse
import inappmessaging.CampaignRequest
import inappmessaging.RequestPipeline
import io.reactivex.functions.Function

class CampaignStep(kind: Int, private val pipeline: RequestPipeline, private val request: CampaignRequest) :
    Function<CampaignsResponse, CampaignsResponse> {
    override fun apply(response: CampaignsResponse) = response.also { pipeline.cache[request] = it }
}
