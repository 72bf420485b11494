package app.plugin.dispatch

import android.content.Context

/**
 * Host API that answers with paths of the app's [context].
 */
class PathHostApiImpl(val context: Context) : PathHostApi.Handler
