// Stand-in for the crash reporter's scope cache: the scope observer, its breadcrumb converter and the cache directories.
package io.sentry.cache

import io.sentry.SentryOptions
import io.sentry.cache.tape.Converter
import java.io.File

class g_2(val a: SentryOptions) {
    companion object {
        fun a(observer: g_2) = object : Converter<String> {
            override fun from(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

            override fun toBytes(value: String) = value.toByteArray(Charsets.UTF_8)
        }
    }
}

object b_2 {
    fun b(options: SentryOptions, name: String): File? = options.cacheDirPath?.let { File(it, name).apply { mkdirs() } }
}
