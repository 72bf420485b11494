// Stand-in for the analytics connector: one listener per origin; a taken origin refuses the registration.
package w3

class a_2 {
    val listeners = HashMap<String, F3.b_2>()
    fun g(origin: String, listener: F3.b_2): Any? = if (listeners.putIfAbsent(origin, listener) == null) listener else null
}
