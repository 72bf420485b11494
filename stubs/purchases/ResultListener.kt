// Stand-in for a purchases listener that receives a billing result.
package purchases

import com.android.billingclient.api.a_2

fun interface ResultListener {
    fun onResult(result: a_2)
}
