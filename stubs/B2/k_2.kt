// Stand-in for the crash reporter's blocking analytics event logger: holds its logger, lock and time unit.
package B2

import java.util.concurrent.TimeUnit

class k_2 {
    var a: TimeUnit? = null
    var b: B5.t_2? = null
    var c: Any? = null
}
