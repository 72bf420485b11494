// Stand-in for the in-app messaging display registrar: builds the display component from what the container supplies.
package com.google.firebase.inappmessaging.display

import android.content.Context

class FirebaseInAppMessagingDisplay(val app: s3.e_2, val context: Context)

class FirebaseInAppMessagingDisplayRegistrar {
    companion object {
        @JvmStatic
        fun a(registrar: FirebaseInAppMessagingDisplayRegistrar, container: D3.y_2): Any? =
            FirebaseInAppMessagingDisplay(container.a(s3.e_2::class.java), container.a(Context::class.java))
    }
}
