// Stand-in for Play services' listener holder: the held listener (null once gone) and its notifier.
package com.google.android.gms.common.api.internal

class ListenerHolder<L>(@JvmField @Volatile var listener: L?) {
    interface Notifier<L> {
        fun notifyListener(listener: L)
        fun onNotifyListenerFailed()
    }
}
