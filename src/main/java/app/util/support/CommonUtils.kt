/*
 * Groups unrelated helpers. The class implements four interfaces: it trims repeated stack frames,
 * writes ByteBuffers to files, rethrows failures and maps finished Void tasks to true. The
 * companion holds static helpers for bounds and radix checks, JSON reading, byte-string segment
 * lookup, touch-target lookup in a view tree, key-store cipher selection, and coroutine timeout
 * and dispatch. The only shared state lives in the companion. isWatchDevice fills the wear and cn
 * caches on its first call, nextCount advances counter, and getOrCreateKey creates the
 * KeyStoreManager singleton when it is first needed.
 */
package app.util.support

import com.google.gson.internal.bind.TypeAdapters

import backend.Backend
import backend.DefaultBackend

import buffers.ByteBufferUtils

import bytes.ByteString
import bytes.SegmentedByteString

import capture.Frame

import compat.FallbackBackend

import coroutines.CompletableResult
import coroutines.CompletedExceptionally
import coroutines.CoroutineContexts
import coroutines.Delays
import coroutines.DispatchedTask
import coroutines.DisposeOnCompletion
import coroutines.JobStates
import coroutines.TimeoutCancellationException
import coroutines.TimeoutCoroutine

import dispatch.DispatchedContinuation
import dispatch.ThreadContexts

import encoding.Encoder
import encoding.Options

import encryption.CipherProvider
import encryption.KeyCipherProvider

import errors.FailureException
import errors.FailureHandler

import fallback.NoOpCipherProvider

import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonSyntaxException

import keystore.KeyStoreManager

import stacktrace.TrimmingStrategy

import com.google.gson.stream.JsonReader
import com.google.gson.stream.MalformedJsonException

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.Key
import java.security.KeyStore
import java.security.UnrecoverableKeyException

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import org.json.JSONException
import org.json.JSONObject

/**
 * Each interface method stands alone, and no instance fields are shared between them.
 */
open class CommonUtils : SuccessContinuation<Void, Boolean>, TrimmingStrategy, Encoder, FailureHandler {

    fun setPrimaryFlag(enabled: Boolean) {
        throw NullPointerException()
    }

    fun setSecondaryFlag(enabled: Boolean) {
        throw NullPointerException()
    }

    override fun collapseStackTrace(ste: Array<StackTraceElement>): Array<StackTraceElement> {
        // Maps each frame to the index where it was last seen, so a second sighting gives the
        // length of a candidate repeated block.
        val recurrences: MutableMap<StackTraceElement, Int> = HashMap()
        // Every step either copies one frame or copies or skips a block it moves past, so the
        // output never outgrows the input and the input size is enough.
        val output = arrayOfNulls<StackTraceElement>(ste.size)
        var repeatCount = 1
        var outputIndex = 0
        var index = 0
        while (index < ste.size) {
            val curr = ste[index]
            val previousIndex: Int? = recurrences[curr]
            var lastIndex = index
            var foundTail = false
            if (previousIndex != null) {
                val difference = index - previousIndex
                // The block from previousIndex up to index must appear again right after index;
                // this bound keeps index + j inside the array during the comparison.
                if (index + difference <= ste.size) {
                    var j = 0
                    foundTail = true
                    while (j < difference) {
                        if (ste[previousIndex + j] != ste[index + j]) {
                            foundTail = false
                            break
                        }
                        j++
                    }
                    if (foundTail) {
                        // A repeated loop is copied at most 9 times in a row.
                        if (repeatCount < 10) {
                            System.arraycopy(ste, index, output, outputIndex, difference)
                            outputIndex += difference
                            repeatCount++
                        }
                        // Whether or not the block was copied, the scan jumps past it; once
                        // repeatCount reaches 10, further repeats are dropped, and only a
                        // non-repeating frame resets the count.
                        lastIndex = difference - 1 + index
                    }
                }
            }
            // Example: A,B,A,B,A,B,C keeps A and B singly, copies A,B twice as repeats
            // (repeatCount 2, then 3) and adds C, giving 7 frames.
            if (!foundTail) {
                output[outputIndex] = ste[index]
                outputIndex++
                repeatCount = 1
            }
            // Records the start of the current block, so the next comparison measures distance
            // from the latest occurrence.
            recurrences[curr] = index
            index = lastIndex + 1
        }
        val finalOutput = arrayOfNulls<StackTraceElement>(outputIndex)
        System.arraycopy(output, 0, finalOutput, 0, outputIndex)
        @Suppress("UNCHECKED_CAST")
        return if (outputIndex < ste.size) {
            finalOutput as Array<StackTraceElement>
        } else {
            ste
        }
    }

    /**
     * Rethrows the given failure unchanged, so this handler never recovers.
     */
    override fun handleFailure(failure: FailureException) = throw failure

    /**
     * Ignores the Void input and yields an already successful task holding true.
     */
    override fun then(arg0: Void?): Task<Boolean> = Tasks.forResult(true)

    override fun writeToFile(`object`: Any, file: File, requestMetadata: Options): Boolean {
        // The cast throws ClassCastException for anything but a ByteBuffer, and the catch below
        // does not handle it.
        `object` as ByteBuffer
        return try {
            ByteBufferUtils.toFile(`object`, file)
            true
        } catch (e: IOException) {
            if (Log.isLoggable("ByteBufferEncoder", Log.DEBUG)) {
                Log.d("ByteBufferEncoder", "Failed to write data", e)
            }
            false
        }
    }

    companion object {

        /**
         * Cached answer for the watch feature; null until isWatchDevice first runs.
         */
        @JvmField
        var wear: Boolean? = null

        /**
         * Cached answer for the cn.google feature; null until isWatchDevice first runs.
         */
        @JvmField
        var cn: Boolean? = null

        @JvmField
        var featureFlag: Boolean? = null

        @JvmField
        var deviceFlag: Boolean? = null

        @JvmField
        var counter = 0

        @JvmStatic
        fun nextCount(): Int {
            // Returns the value before incrementing, so the first call gives 0, then 1, and so on.
            return counter++
        }

        /**
         * Builds an ARGB_8888 bitmap sized to the rect, fills it with one fixed colour and pairs
         * it with dataSize in a Frame; Bitmap.createBitmap rejects a zero or negative width or
         * height.
         */
        @JvmStatic
        fun createPlaceholderBitmap(size: Rect, dataSize: Long) = Frame(
            dataSize,
            Bitmap.createBitmap(
                size.width(),
                size.height(),
                Bitmap.Config.ARGB_8888
            )
                .apply {
                    eraseColor(-8616297)
                }
        )

        /**
         * Returns the value whose zero-based position equals [current], or 1 if none does.
         */
        @JvmStatic
        fun indexOfSuccessor(current: Int): Int {
            val values = intArrayOf(1, 2, 3, 4, 5, 6)
            // Example: current 0 gives 1 and current 5 gives 6, while 6 or -1 match no position
            // and fall through to 1, so the results cycle from 1 to 6.
            for (successor in values) {
                val position = successor - 1
                if (position == current) {
                    return successor
                }
            }

            return 1
        }

        /**
         * Follows the first touch targets down the view hierarchy to the view that receives the touch.
         */
        @JvmStatic
        fun findTouchTargetView(parentView: View): View? {
            var realTarget: View? = parentView
            // A plain View has no children to descend into, so it is its own target.
            if (realTarget !is ViewGroup) {
                return parentView
            }
            while (true) {
                // Each level is looked up with the field name mFirstTouchTarget; a null result
                // ends the descent at that level.
                val target = io.sentry.config.b_2.o(realTarget, "mFirstTouchTarget")
                // List views are handled apart: an unpressed list is returned itself, while a
                // pressed one yields the child under the motion position.
                if (target == null && realTarget is AbsListView) {
                    if (!realTarget.isPressed) {
                        return realTarget
                    }
                    val motionPosition: Int
                    val firstPosition: Int
                    try {
                        // A null position, or a NoSuchFieldException from the lookup, ends the
                        // search at the list itself.
                        motionPosition = io.sentry.config.b_2.o(realTarget, "mMotionPosition") as Int? ?: return realTarget
                        firstPosition = io.sentry.config.b_2.o(realTarget, "mFirstPosition") as Int? ?: return realTarget
                    } catch (e: NoSuchFieldException) {
                        return realTarget
                    }
                    // Example: mMotionPosition 12 and mFirstPosition 10 give child index 2, the
                    // third attached child; getChildAt returns null when the index is out of
                    // range, and the method then returns that null.
                    val next = motionPosition - firstPosition
                    realTarget = realTarget.getChildAt(next)
                }
                // target is still null after the list branch, so the list child is returned
                // without descending further.
                if (target == null) {
                    return realTarget
                }
                // The touch target's child becomes the next level: a non-group child is the final
                // answer, while a group repeats the loop.
                val child = io.sentry.config.b_2.o(target, "child") as View? ?: return realTarget
                if (child !is ViewGroup) {
                    return child
                }
                realTarget = child
            }
        }

        @JvmStatic
        fun <T> setResultOrException(status: Status, result: T, source: TaskCompletionSource<T>) {
            // Completes source with result on success, otherwise with the exception produced by
            // com.google.android.gms.common.internal.b_2.k for the status.
            if (status.isSuccess()) {
                source.setResult(result)
            } else {
                source.setException(com.google.android.gms.common.internal.b_2.k(status))
            }
        }

        /**
         * Returns a result that is already completed with null.
         */
        @JvmStatic
        fun createCompletedResult(): CompletableResult<Void?> {
            val result = CompletableResult<Void?>(true)
            result.complete(null)
            return result
        }

        /**
         * Runs [check] and logs under "ReflectionGuard" when it fails or a class or method is missing.
         */
        @JvmStatic
        fun reflectionCheck(s: String?, check: () -> Boolean): Boolean {
            var isSuccessful = false
            try {
                // Only a false result is logged, with s as the message, and only when s is not
                // null.
                isSuccessful = check.invoke()
                if (!isSuccessful && s != null) {
                    Log.e("ReflectionGuard", s)
                }
            } catch (e: ClassNotFoundException) {
                // Missing classes or methods give false and a prefixed log line ending in s or
                // nothing; other exceptions from check propagate.
                Log.e("ReflectionGuard", "ClassNotFound: ".plus(s ?: ""))
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ".plus(s ?: ""))
            }
            return isSuccessful
        }

        /**
         * Starts [block] in a coroutine that is cancelled after [timeMillis].
         */
        @JvmStatic
        suspend fun runWithTimeout(timeMillis: Long, block: (Any?, Continuation<Any?>) -> Any?): Any? =
            suspendCoroutineUninterceptedOrReturn { uCont ->
                if (timeMillis <= 0L) {
                    // A non-positive timeout throws before any timer is set or block runs.
                    throw TimeoutCancellationException("Timed out immediately", null)
                }
                val coroutine = TimeoutCoroutine(timeMillis, uCont)
                // Registers the timeout with the delay taken from the caller's context, and ties
                // the returned handle to completion so the timer is disposed once the coroutine
                // finishes.
                val handle = Delays.delayOf(coroutine.continuation.context)
                    .invokeOnTimeout(coroutine.timeMillis, coroutine, coroutine.context)
                coroutine.invokeOnCompletion(DisposeOnCompletion(handle))
                var result: Any? = try {
                    // block runs directly on the current thread with the timeout coroutine as both
                    // receiver and continuation; a throw is wrapped instead of escaping, so the
                    // completion logic below sees it.
                    block.invoke(coroutine, coroutine)
                } catch (e: Throwable) {
                    CompletedExceptionally(e, false)
                }
                var returned: Any? = COROUTINE_SUSPENDED
                // If block suspended, COROUTINE_SUSPENDED is returned and no result is delivered
                // here.
                if (result !== COROUTINE_SUSPENDED) {
                    val state = coroutine.makeCompletingOnce(result)
                    // A state that is still waiting for children also leaves the call suspended.
                    if (state !== JobStates.COMPLETING_WAITING_CHILDREN) {
                        if (state is CompletedExceptionally) {
                            val exception = state.cause
                            // Any failure other than this coroutine's own timeout is rethrown. For
                            // its own timeout, an exception thrown by block wins; otherwise
                            // block's raw value is returned despite the timeout.
                            if (exception !is TimeoutCancellationException || exception.coroutine !== coroutine) {
                                throw exception
                            }
                            if (result is CompletedExceptionally) {
                                throw result.cause
                            }
                        } else {
                            // A normal completion state is unboxed into the plain value to return.
                            result = JobStates.unboxState(state)
                        }
                        returned = result
                    }
                }
                returned
            }

        /**
         * Example: for a 16-byte string the marker yields 16, while any other value, such as 5,
         * passes through unchanged.
         */
        @JvmStatic
        fun valueOrDefault(parser: ByteString, value: Int): Int {
            // -1234567890 stands for the size of the byte string.
            return if (value == -1234567890) parser.size() else value
        }

        /**
         * Checks if the current offset and count is valid given the total size.
         *
         * @param size Size of the data
         * @param offset Given offset
         * @param count Given count
         * @throws ArrayIndexOutOfBoundsException if the offset and count are not valid
         */
        @JvmStatic
        @Throws(ArrayIndexOutOfBoundsException::class)
        fun checkOffsetAndCount(size: Long, offset: Long, count: Long) {
            // offset or count is evaluated before the comparison, so its sign bit catches a
            // negative value in either. Comparing size - offset with count avoids the overflow
            // that offset + count could reach. Example: size 10 and offset 4 allow a count up to
            // 6; count 7 throws.
            if (offset or count < 0 || offset > size || size - offset < count) {
                throw ArrayIndexOutOfBoundsException(
                    "size=$size offset=$offset byteCount=$count"
                )
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Valid radixes are 2 through 36 inclusive.
            if (!IntRange(Character.MIN_RADIX, Character.MAX_RADIX).contains(radix)) {
                throw IllegalArgumentException(
                    "radix " + radix + " was not in valid range " + IntRange(Character.MIN_RADIX, Character.MAX_RADIX)
                )
            }
        }

        @JvmStatic
        fun checkStep(isPositive: Boolean, step: Number) {
            // The caller decides positivity; step is used only in the message.
            require(isPositive) { "Step must be positive, was: $step." }
        }

        @JvmStatic
        fun newBackend(): Backend {
            // A new DefaultBackend is made only while DefaultBackend.instance is null; once it is
            // set, each call returns a FallbackBackend built with 4.
            if (DefaultBackend.instance == null) {
                return DefaultBackend()
            }
            return FallbackBackend(4)
        }

        @JvmStatic
        fun isWatchDevice(context: Context): Boolean {
            val packageManager = context.packageManager
            // Each feature query runs only while its cached field is null, so later calls reuse
            // the first answer.
            wear = wear ?: packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
            cn = cn ?: context.packageManager.hasSystemFeature("cn.google")
            // All three must hold: the watch feature, the cn.google feature and an API level of at
            // least R.
            return wear!! && cn!! && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        }

        @JvmStatic
        fun getOrCreateKey(
            context: Context,
            alias: String?,
        ): CipherProvider {
            // The try yields a Key or null. A key is wrapped in KeyCipherProvider and null falls
            // back to NoOpCipherProvider, so the method never returns null.
            return try {
                // The KeyStoreManager singleton is created from the first context passed in; later
                // calls reuse it.
                if (KeyStoreManager.instance == null) {
                    KeyStoreManager.instance = KeyStoreManager(context)
                }
                val keyStoreWrapper: KeyStoreManager = KeyStoreManager.instance!!
                val keyStore: KeyStore? = keyStoreWrapper.keyStore

                // Any exception from containsAlias counts as the alias being absent, which leads
                // to generating a key.
                val hasAlias = if (keyStore != null) {
                    try {
                        keyStore.containsAlias(alias)
                    } catch (ignored: Exception) {
                        false
                    }
                } else {
                    false
                }

                if (keyStore != null && hasAlias) {
                    // An UnrecoverableKeyException from getKey becomes null through the outer
                    // catch; the other exceptions getKey declares are not caught.
                    keyStore.getKey(alias, null)
                } else {
                    try {
                        // A failed generation of any kind gives null, and so the no-op provider.
                        keyStoreWrapper.generateKey(alias)
                    } catch (ex: Exception) {
                        /** Ignore */
                        null
                    }
                }
            } catch (ex: UnrecoverableKeyException) {
                /** Ignore */
                null
            }?.let { key: Key -> KeyCipherProvider(key) } ?: NoOpCipherProvider()
        }

        /**
         * Ensures that the specified File exists.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun ensureFileExists(file: File) {
            if (!file.exists()) {
                // The parent directories may not exist.
                val parent: File? = file.parentFile
                // The mkdirs result is ignored; if the directory is still missing, createNewFile
                // throws IOException.
                parent?.mkdirs()
                // createNewFile returns false without error if the file appeared in the meantime.
                file.createNewFile()
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun getFloatValue(jsonObject: JSONObject, key: String): Float {
            // getDouble throws JSONException for a missing key or a non-numeric value; the double
            // is then narrowed to Float, losing precision.
            return jsonObject.getDouble(key).toFloat()
        }

        @JvmStatic
        fun isOrientationValid(orientation: Int): Boolean {
            // Only the values 1 and 2 are accepted.
            return orientation == 1 || orientation == 2
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun optStringOrNull(json: JSONObject, name: String): String? {
            // A missing name yields null instead of the JSONException that getString would throw.
            return if (json.has(name)) json.getString(name) else null
        }

        @JvmStatic
        fun isWhitespaceChar(char: Char): Boolean {
            // isWhitespace skips no-break spaces, which isSpaceChar accepts, and isSpaceChar skips
            // tabs and line breaks, so passing either test counts.
            return java.lang.Character.isWhitespace(char) || java.lang.Character.isSpaceChar(char)
        }

        /**
         * Scans the range forwards from its start; returns [length] when every char in it is whitespace.
         */
        @JvmStatic
        fun countLeadingWhitespace(chars: CharArray, startIndex: Int, length: Int): Int {
            var count = 0
            // Example: for the chars "  ab" with start 0 and length 4 the result is 2, and a
            // length of 0 returns 0.
            for (index in startIndex until startIndex + length) {
                // No bounds check is made first; a range past the array end throws
                // ArrayIndexOutOfBoundsException.
                if (!isWhitespaceChar(chars[index])) {
                    return count
                }
                count++
            }
            // The loop ends here only after every char in the range was whitespace, so count
            // equals length.
            return length
        }

        /**
         * Stores [owner] as a tag on [parent].
         */
        @JvmStatic
        fun setViewTreeLifecycleOwner(parent: View, owner: LifecycleOwner) {
            // Readers must use this same resource id to get the owner back.
            val id = 2131231089
            parent.setTag(id, owner)
        }

        @JvmStatic
        fun parse(reader: JsonReader): JsonElement {
            var isEmpty = true
            try {
                // peek throws EOFException only when there is no token at all, so isEmpty stays
                // true just for an empty document.
                reader.peek()
                isEmpty = false
                return TypeAdapters.JSON_ELEMENT.read(reader) as JsonElement
            } catch (e: EOFException) {
                // An empty document reads as null.
                if (isEmpty) {
                    return JsonNull.INSTANCE
                }
                // An EOF after the first token means the document was cut off, which counts as a
                // syntax error.
                throw JsonSyntaxException(e)
            } catch (e: MalformedJsonException) {
                // Malformed input and bad numbers become JsonSyntaxException; other I/O errors
                // become JsonIOException.
                throw JsonSyntaxException(e)
            } catch (e: IOException) {
                throw JsonIOException(e)
            } catch (e: NumberFormatException) {
                throw JsonSyntaxException(e)
            }
        }

        @JvmStatic
        fun binarySearchIndex(value: SegmentedByteString, index: Int): Int {
            // The search treats directory entries as sorted cumulative end offsets, so looking for
            // index + 1 finds the segment whose end is the first to pass index.
            val key = index + 1
            val segments = value.segments
            val directory = value.directory
            var left = 0
            var right = segments.size - 1

            while (left <= right) {
                val mid = (left + right) ushr 1
                val midValue = directory[mid]
                when {
                    midValue < key -> left = mid + 1
                    midValue > key -> right = mid - 1
                    else -> return mid
                }
            }
            // -left - 1 is always negative here, so inv() turns it back into left. Example: with
            // directory 3, 7, 10, index 3 searches for 4 and ends with left 1, segment 1; index 2
            // matches 3 exactly and returns 0.
            val insertionPoint = -left - 1
            return if (insertionPoint < 0) insertionPoint.inv() else insertionPoint
        }

        @JvmStatic
        fun regionMatches(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
            // Offsets are not range-checked; a byteCount of 0 returns true.
            for (i in 0 until byteCount) {
                if (a[i + aOffset] != b[i + bOffset]) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun charEqualsIgnoreCase(char1: Char, char2: Char, ignoreCase: Boolean): Boolean {
            if (char1 == char2) return true
            if (!ignoreCase) return false

            // Comparing uppercase forms first catches ordinary case pairs such as 'a' and 'A';
            // without ignoreCase only identical chars match.
            val upperCase1 = java.lang.Character.toUpperCase(char1)
            val upperCase2 = java.lang.Character.toUpperCase(char2)
            if (upperCase1 == upperCase2) {
                return true
            }
            // Uppercase forms differ, so compare their lowercase forms as well.
            return java.lang.Character.toLowerCase(upperCase1) == java.lang.Character.toLowerCase(upperCase2)
        }

        @JvmStatic
        fun dispatchResume(c: DispatchedTask<Any?>, delegate: Continuation<Any?>, isUndispatched: Boolean) {
            // The state is taken once and split into an exception or a success value before
            // resuming.
            val state = c.takeState()
            val cause = c.getExceptionalResult(state)
            val result: Result<Any?> = if (cause != null) Result.failure(cause) else Result.success(c.getSuccessfulResult(state))
            if (isUndispatched) {
                // The cast throws ClassCastException for any other continuation type.
                val dispatched = delegate as DispatchedContinuation<Any?>
                val continuation = dispatched.continuation
                val context = continuation.context
                // Switches the thread context to the continuation's own context before resuming,
                // keeping the old value for restoring.
                val oldValue = ThreadContexts.updateThreadContext(context, dispatched.countOrElement)
                val undispatchedCompletion = if (oldValue !== ThreadContexts.NO_THREAD_ELEMENTS) {
                    CoroutineContexts.updateUndispatchedCompletion(continuation, context, oldValue)
                } else {
                    null
                }
                try {
                    continuation.resumeWith(result)
                } finally {
                    // The finally block restores the old context even when resumeWith throws, if
                    // there is no undispatched completion or its clearThreadContext returns true.
                    if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                        ThreadContexts.restoreThreadContext(context, oldValue)
                    }
                }
            } else {
                // Without the undispatched flag, the result goes to the delegate's own resumeWith.
                delegate.resumeWith(result)
            }
        }
    }
}
