// Stand-in for an encryption library: a cipher provider, and the one over a stored key.
package encryption

import java.security.Key

interface CipherProvider

class KeyCipherProvider(val key: Key) : CipherProvider
