// Stand-in for an encryption library's fallback: the cipher provider used when no key can be had.
package fallback

import encryption.CipherProvider

class NoOpCipherProvider : CipherProvider
