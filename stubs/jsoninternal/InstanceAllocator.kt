// Stand-in for the JSON library's instance creation: allocates objects without running a constructor.
package jsoninternal

import sun.misc.Unsafe

fun interface InstanceConstructor<T> {
    fun construct(): T
}

abstract class InstanceAllocator {
    abstract fun newInstance(type: Class<*>?): Any?

    companion object {
        val DEFAULT = object : InstanceAllocator() {
            private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

            override fun newInstance(type: Class<*>?): Any? = unsafe.allocateInstance(type!!)
        }
    }
}
