// Stand-in for a task dispatcher: runs tasks on the executor it is made with.
package dispatch

import java.util.concurrent.Executor

open class TaskDispatcher(private val executor: Executor) : Executor by executor
