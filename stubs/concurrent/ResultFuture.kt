// Stand-in for the futures library's result future: a plain Future.
package concurrent

typealias ResultFuture = java.util.concurrent.Future<Any?>
