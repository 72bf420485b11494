// Stand-in for the crash reporter's native component and the proxy that holds it once available.
package crashnative

import java.util.concurrent.atomic.AtomicReference

interface NativeComponent

class NativeComponentProxy {
    val availableComponent = AtomicReference<NativeComponent?>()
}
