// Stand-in for a library value holder: returns the value it was made with.
package w2

class c_2(private val value: Any?) {
    fun i() = value
}
