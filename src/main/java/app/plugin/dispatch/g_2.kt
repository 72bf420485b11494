package app.plugin.dispatch

import android.content.Context

/**
 * Host API that answers with paths of the app's [a] context.
 */
class g_2(val a: Context) : a_2.b_2
