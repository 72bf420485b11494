package app.callbacks

/** Serves [HostApi] with the value it was made with. */
class HostApiImpl(private val value: Any?) : HostApi.Handler {
    fun currentValue(): Any? = value
}
