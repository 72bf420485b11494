package app.plugin.dispatch

import p4.Listener

/**
 * Listener of programmatic triggers: emits each trigger into [target]. TaggedDispatcher.c makes it with tag 17.
 */
class TriggerEmitter(val target: Z5.c_2.a_2?, val tag: Int) : Listener {
    override fun a(trigger: String) {
        target!!.onNext(trigger)
    }
}
