// Stand-in for the auth library's entry point: one instance per app, with its current user and token backend.
package com.google.firebase.auth

import appcore.App
import authcore.AuthUser
import authuser.UserRecord
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor(val k: App) {
    val e = Backend()
    var currentUser: AuthUser? = null

    class Backend {
        fun zza(user: UserRecord, app: App): Task<String> =
            user.idToken?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("user-token-expired"))
    }

    companion object {
        private val instances = ConcurrentHashMap<App, FirebaseAuth>()

        fun getInstance(app: App): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth(app) }
    }
}
