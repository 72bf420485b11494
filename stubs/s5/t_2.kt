// Stand-in for a Firebase Flutter plugin's app registry, its requests and the listener that replies when a request's Task completes.
package s5

import pigeon.ReplyCompletion

object t_2 {
    @JvmField val d = HashMap<String, B3.N_2>()
    @JvmStatic fun c(request: w_2.a_2?): B3.y_2 = request?.handle ?: throw z4.a_2("The request has no operation")
}

class w_2 {
    class a_2(val handle: B3.y_2?)
}

class c_2(result: t5.c_2.b_2.b, tag: Int) : ReplyCompletion<Any?>(result)
