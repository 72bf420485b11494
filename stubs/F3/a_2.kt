// Stand-in for the crash reporter's deferred analytics proxy and the listener it registers with the connector.
package F3

import crashevents.EventSource
import crashproxy.DeferredEventProxy

class a_2 : DeferredEventProxy() {
    val d get() = pendingHandlers
    var c: EventSource
        get() = source
        set(value) { source = value }
    var b: B2.k_2? = null
}

class b_2 {
    var b: C3.t_2? = null
    var a: B2.k_2? = null
}
