// Stand-in for the credentials library's table of status codes that mean a request was interrupted.
package T

import credentialerrors.RetryableCodes

object a_2 {
    @JvmField val a: Set<Int> = RetryableCodes.retryableStatusCodes
}
