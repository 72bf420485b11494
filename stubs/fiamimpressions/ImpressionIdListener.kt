// Stand-in for the in-app messaging engagement logger: logs an impression with the installation id.
package fiamimpressions

import com.google.android.gms.tasks.OnSuccessListener
import inappmessaging.MetricsLogger
import messagemodel.InAppMessage

class ImpressionIdListener(kind: Int, private val logger: MetricsLogger, private val message: InAppMessage) :
    OnSuccessListener<String> {
    override fun onSuccess(result: String) {
        logger.logged.add(listOf("impression", message.campaignMetadata.campaignId, result))
    }
}
