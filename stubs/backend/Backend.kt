// Stand-in for a rendering backend library: the backend kinds a caller can be given.
package backend

interface Backend

class DefaultBackend : Backend {
    companion object {
        @JvmStatic
        var instance: DefaultBackend? = null
    }
}
