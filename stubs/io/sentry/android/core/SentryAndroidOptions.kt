// Stand-in for the crash reporter's Android options: the outbox lies in the cache dir.
package io.sentry.android.core

import io.sentry.SentryOptions
import java.io.File

class SentryAndroidOptions : SentryOptions() {
    fun getOutboxPath(): String? = cacheDirPath?.let { File(it, "outbox").path }
}
