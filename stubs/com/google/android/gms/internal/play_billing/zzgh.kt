// Stand-in for the billing library's log event: the two codes and the result it was made from.
package com.google.android.gms.internal.play_billing

import com.android.billingclient.api.BillingResult

class zzgh(@JvmField val type: Int, @JvmField val reason: Int, @JvmField val result: BillingResult)
