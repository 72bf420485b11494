// Stand-in for Sentry's reflection helper: reads a field declared by an object's class or a superclass.
package io.sentry.config

object b_2 {
    @JvmStatic
    fun o(obj: Any?, fieldName: String): Any? {
        var type: Class<*>? = (obj ?: return null).javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(fieldName).apply { isAccessible = true }.get(obj)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        throw NoSuchFieldException(fieldName)
    }
}
