// Stand-in for the Firebase heartbeat controller: holds the inputs it is built from.
package c4

import android.content.Context
import java.util.concurrent.Executor

interface e_2

class d_2(val context: Context, val key: String, val consumers: Set<e_2>, val userAgent: deferred.ValueProvider<Any?>, val executor: Executor)
