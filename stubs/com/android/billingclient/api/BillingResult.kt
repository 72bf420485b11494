// Stand-in for the billing client's result value and its predefined results; this client is never connected.
package com.android.billingclient.api

class BillingResult(@JvmField val responseCode: Int)

object d_2 {
    @JvmField val k = BillingResult(-1)
}
