// Stand-in for the futures library's observer: told when a future is done.
package futures

import concurrent.ResultFuture

class FutureObserver {
    interface Listener {
        fun onComplete(future: ResultFuture)
    }
}
