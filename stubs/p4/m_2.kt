// Stand-in for the in-app messaging trigger module: a programmatic trigger source that hands each trigger to its listener.
package p4

class m_2(val a: Triggers)

class Triggers {
    var a: Listener? = null
    fun trigger(name: String) { a?.a(name) }
}

fun interface Listener { fun a(trigger: String) }
