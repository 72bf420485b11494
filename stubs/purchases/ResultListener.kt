// Stand-in for a purchases listener that receives a billing result.
package purchases

import com.android.billingclient.api.BillingResult

fun interface ResultListener {
    fun onResult(result: BillingResult)
}
