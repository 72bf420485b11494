// Stand-in for the auth plugin's host side: stored session users, enrollment and session replies.
package authplugin

import appcore.App
import authcore.AuthUser
import authcore.FactorEnroller
import autherrors.AuthPluginException
import channel.Reply
import com.google.firebase.auth.FirebaseAuth
import pigeon.ListReply
import pigeon.ReplyCompletion

class AuthMessages {
    class AppDescriptor(val appName: String)

    class PhoneCredentialData(val verificationId: String?, val smsCode: String?)
}

class MultiFactorHost {
    companion object {
        val sessionUsers = HashMap<String, AuthUser>()

        fun resolveFactors(app: AuthMessages.AppDescriptor?): FactorEnroller {
            val user = FirebaseAuth.getInstance(App.byName(app!!.appName)).currentUser
                ?: throw AuthPluginException("no-current-user", "No user currently signed in.")
            return FactorEnroller(user)
        }
    }
}

class UserSessionHost

class SessionReply(list: ArrayList<Any?>, reply: Reply<Any?>?) : ListReply(list, reply)

class EnrollReply(list: ArrayList<Any?>, reply: Reply<Any?>?) : ListReply(list, reply)

class SessionCompletion(reply: SessionReply, kind: Int) : ReplyCompletion<String>(reply)

class EnrollCompletion(reply: EnrollReply, kind: Int) : ReplyCompletion<Void?>(reply)
