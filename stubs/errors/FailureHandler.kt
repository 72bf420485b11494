// Stand-in for a test-framework error API: a failure, and the handler it is given to.
package errors

class FailureException(message: String? = null) : RuntimeException(message)

interface FailureHandler {
    fun handleFailure(failure: FailureException)
}
