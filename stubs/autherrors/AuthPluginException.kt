// Stand-in for the auth plugin's error: a coded error sent back to Dart.
package autherrors

import pigeon.PluginMessages

class AuthPluginException(code: String, message: String?) : PluginMessages.PluginError(code, message)
