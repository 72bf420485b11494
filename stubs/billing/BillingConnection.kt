// Stand-in for the billing client's connection and its event logger, which keeps the events it logs.
package billing

import com.android.billingclient.api.BillingResult
import com.google.android.gms.internal.play_billing.zzgh

class BillingConnection(@JvmField val logger: BillingLogger)

interface BillingLogger

class DefaultBillingLogger : BillingLogger {
    @JvmField val events = ArrayList<zzgh>()
    fun log(event: zzgh) { events += event }
}

object LogEvents {
    @JvmStatic fun create(type: Int, reason: Int, result: BillingResult) = zzgh(type, reason, result)
}
