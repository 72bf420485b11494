// Stand-in for the app's key store wrapper: an in-memory PKCS12 store (no AndroidKeyStore off-device) holding AES keys by alias.
package keystore

import android.content.Context
import java.security.Key
import java.security.KeyStore
import javax.crypto.KeyGenerator

class KeyStoreManager(val context: Context) {
    val keyStore: KeyStore? = try {
        KeyStore.getInstance("PKCS12").apply { load(null, null) }
    } catch (e: Exception) {
        null
    }

    fun generateKey(alias: String?): Key {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        keyStore!!.setKeyEntry(alias, key, null, null)
        return key
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: KeyStoreManager? = null
    }
}
