// Stand-in for the credentials library's error table: status codes whose failure may be retried.
package credentialerrors;

import java.util.Set;

public final class RetryableCodes {
    // network error, interrupted, timeout
    public static final Set<Integer> retryableStatusCodes = Set.of(7, 14, 15);
}
