// Stand-in for the auth library's signed-in user: its app and ID token.
package authuser

import authcore.AuthUser

class UserRecord(val appInfo: AppInfo, val idToken: String?) : AuthUser() {
    class AppInfo(val name: String)
}
