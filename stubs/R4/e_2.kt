// Stand-in for the in-app messaging fetch response: its campaigns and cache expiry.
package R4

class b_2

class e_2(private val campaigns: List<Q4.b_2>, private val expiry: Long) {
    fun C() = campaigns
    fun B() = expiry
}
