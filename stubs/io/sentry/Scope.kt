// Stand-in for the crash reporter's scope and the two callbacks that reach it: the scope keeps the replay id set on it.
package io.sentry

class I_2 {
    var replayId: Any? = null
    fun g(id: Any?) { replayId = id }
}

interface D0_2 { fun d(p0: I_2) }

interface F0_2 { fun a(): String? }
