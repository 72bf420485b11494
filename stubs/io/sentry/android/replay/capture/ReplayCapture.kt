// Stand-in for the crash reporter's session replay capture: it holds the id of the replay it records.
package io.sentry.android.replay.capture

interface a_2 { fun l(): Any? }

class q_2(private val replayId: Any?) : a_2 { override fun l() = replayId }
