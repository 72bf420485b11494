// Stand-in for the reactive library's empty Maybe: one shared instance.
package a6

import io.reactivex.Maybe

class d_2 {
    companion object {
        @JvmField val a: Maybe<Any?> = Maybe.empty()
    }
}
