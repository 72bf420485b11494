// Stand-in for an in-app messaging campaign: says whether it is a test campaign.
package Q4

class b_2(private val test: Boolean) {
    fun B() = test
}
