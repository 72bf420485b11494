// Stand-in for the reactive library's empty Maybe: one shared instance.
package a6

class d_2 : O5.i_2<Any?>() {
    companion object {
        @JvmField val a = d_2()
    }
}
