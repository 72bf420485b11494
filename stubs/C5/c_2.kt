// Stand-in for a plugin's host API that answers a seed: it holds the function that computes the answer.
package C5

object a_2 {
    interface c_2
    @JvmStatic fun a(exception: Throwable) = pigeon.PluginMessages.wrapError(exception)
}

class c_2(private val answer: (String?) -> Any?) : C5.a_2.c_2 {
    interface a_2
    fun b(seed: String?) = answer(seed)
}
