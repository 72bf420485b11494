// Stand-in for the app core library's app: named apps kept in a registry.
package appcore

import java.util.concurrent.ConcurrentHashMap

class App private constructor(val name: String) {
    fun delete() {
        apps.remove(name, this)
    }

    companion object {
        private val apps = ConcurrentHashMap<String, App>()

        fun initialize(name: String): App = apps.getOrPut(name) { App(name) }

        fun byName(name: String): App = apps[name] ?: throw IllegalStateException("App $name doesn't exist")
    }
}
