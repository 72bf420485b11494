// Stand-in for a compat helper that registers a broadcast receiver with flags where the platform takes them.
package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object Receivers {
    @JvmStatic fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, flags) else context.registerReceiver(receiver, filter)
}
