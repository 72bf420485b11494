// Stand-in for the measurement SDK's binder interfaces and parameters: referrer service, session-id listener, init values.
package com.google.android.gms.internal.measurement

import android.os.Bundle
import android.os.RemoteException

fun interface zzbr {
    @Throws(RemoteException::class) fun zze(request: Bundle): Bundle?
}

fun interface zzcy {
    @Throws(RemoteException::class) fun zze(result: Bundle?)
}

class zzdh(@JvmField val zza: Long, @JvmField val zze: String?, @JvmField val zzg: Bundle?)

enum class zzih { CLIENT_UPLOAD_ELIGIBLE, CLIENT_UPLOAD_INELIGIBLE }

object zzqr {
    @JvmStatic fun zzb() = true
}
