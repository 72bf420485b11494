// Stand-in for the Firebase app: holds its persistence key.
package s3

class e_2(private val key: String) {
    fun g() = key
}
