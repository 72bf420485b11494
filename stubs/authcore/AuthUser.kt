// Stand-in for the auth library's user and multi-factor types: enrolls phone factors and hands on sessions.
package authcore

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

abstract class AuthUser {
    val factors = LinkedHashMap<String?, PhoneCredential>()
}

class PhoneCredential private constructor(val verificationId: String?, val smsCode: String?) {
    companion object {
        fun create(verificationId: String?, smsCode: String?) = PhoneCredential(verificationId, smsCode)
    }
}

class PhoneAssertion(val credential: PhoneCredential)

class FactorEnroller(private val user: AuthUser) {
    /**
     * This stub only records the credential in a local map and rejects an empty SMS code, while
     * Firebase Auth enrollment is checked by its server.
     */
    fun enroll(assertion: PhoneAssertion, displayName: String?): Task<Void?> {
        if (assertion.credential.smsCode.isNullOrEmpty()) return Tasks.forException(IllegalArgumentException("invalid-verification-code"))
        user.factors[displayName] = assertion.credential
        return Tasks.forResult(null)
    }
}

class SessionContinuation(auth: FirebaseAuth) : Continuation<String, Task<String>> {
    override fun then(task: Task<String>): Task<String> =
        if (task.isSuccessful) Tasks.forResult(task.result) else Tasks.forException(task.exception!!)
}
