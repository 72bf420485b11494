// Stand-in for Play services' listener holder: the held listener (null once gone) and its notifier.
package com.google.android.gms.common.api.internal

class k_2<L>(@JvmField @Volatile var b: L?) {
    interface b_2<L> {
        fun notifyListener(listener: L)
        fun onNotifyListenerFailed()
    }
}
