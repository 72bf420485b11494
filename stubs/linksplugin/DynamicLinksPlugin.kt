// Stand-in for the dynamic links plugin: its method channel to Dart and the link kept until there is one.
package linksplugin

class DynamicLinksPlugin(val channel: MethodChannel?) {
    class MethodChannel {
        val calls = mutableListOf<Pair<String, Any?>>()

        fun invokeMethod(method: String, arguments: Any?, callback: Any?) {
            calls.add(method to arguments)
        }
    }

    var pendingLinkData: Map<String, Any?>? = null
}
