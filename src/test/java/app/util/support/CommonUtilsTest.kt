/*
 * Robolectric JUnit tests that pin down the observable behaviour of the CommonUtils helpers, one
 * group of related helpers per test. The helpers covered include stack-trace collapsing,
 * buffer-to-file writes, range and argument checks, byte-string search, touch-target lookup, Task
 * and coroutine completion, feature detection, key storage, JSON parsing and character tests.
 * Several helpers keep results in static fields, and reset clears those fields before every test
 * so that no outcome depends on test order. The timed and later helpers start suspend code with a
 * plain Continuation and a blocking queue, so coroutine results are read synchronously on the test
 * thread.
 */
package app.util.support

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.lifecycle.*
import backend.DefaultBackend
import bytes.*
import com.google.android.gms.common.api.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.*
import com.google.gson.stream.JsonReader
import compat.FallbackBackend
import coroutines.*
import dispatch.*
import encoding.Options
import encryption.KeyCipherProvider
import errors.FailureException
import fallback.NoOpCipherProvider
import keystore.KeyStoreManager
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.*
import java.nio.ByteBuffer
import java.util.concurrent.*
import kotlin.concurrent.thread
import kotlin.coroutines.*

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    @get:Rule val tmp = TemporaryFolder()
    // A getter, so the application is fetched on each use rather than once when the test instance
    // is built.
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val cu = CommonUtils()
    // Returns the thrown exception so callers can check its identity or fields as well as its
    // type.
    private fun <T : Throwable> fails(type: Class<T>, block: () -> Unit): T = assertThrows(type) { block() }

    @Before fun reset() {
        // wear and cn cache the two feature lookups made by isWatchDevice, and counter feeds
        // nextCount; a value left by another test would decide those results.
        CommonUtils.counter = 0; CommonUtils.wear = null; CommonUtils.cn = null
        KeyStoreManager.instance = null; DefaultBackend.instance = null
    }

    @Test fun collapseStackTrace() {
        val (a, b, c) = "abc".map { StackTraceElement("C", "$it", null, 1) }
        val alternating = arrayOf(a, b, a, b, a, b, c)
        // With no long run of repeated frames, the very same array instance comes back rather than
        // a copy.
        assertSame(alternating, cu.collapseStackTrace(alternating))
        // Runs longer than ten are cut to ten: 25 a, then c, then 12 b become 10 a, c, 10 b.
        assertEquals(List(10) { a } + c + List(10) { b }, cu.collapseStackTrace(Array(25) { a } + c + Array(12) { b }).toList())
    }

    @Test fun instanceJobs() {
        val e = FailureException()
        // handleFailure rethrows the exact instance it was given.
        assertSame(e, fails(FailureException::class.java) { cu.handleFailure(e) })
        assertEquals(true, cu.then(null).result)
        // Both flag setters throw NullPointerException on a CommonUtils made with the no-argument
        // constructor.
        fails(NullPointerException::class.java) { cu.setPrimaryFlag(true) }
        fails(NullPointerException::class.java) { cu.setSecondaryFlag(false) }
    }

    @Test fun writeToFile() {
        val file = tmp.newFile()
        // get() moves the position to 1, yet the file still receives all three bytes, so the write
        // starts at index 0 whatever the position is.
        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3)).apply { get() }
        assertTrue(cu.writeToFile(buffer, file, Options()))
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        // A directory as the target gives false rather than an exception.
        assertFalse(cu.writeToFile(buffer, tmp.root, Options()))
        // The buffer argument is cast inside the method, so a String fails with
        // ClassCastException.
        fails(ClassCastException::class.java) { cu.writeToFile("x", file, Options()) }
    }

    @Test fun countersAndRanges() {
        // nextCount returns the current value and then increments it, starting from the 0 set in
        // reset.
        assertEquals(listOf(0, 1), listOf(CommonUtils.nextCount(), CommonUtils.nextCount()))
        // 0 through 5 map to their successor (5 gives 6), while 6 and -1 both fall back to 1.
        assertEquals(listOf(1, 6, 1, 1), listOf(0, 5, 6, -1).map { CommonUtils.indexOfSuccessor(it) })
        // Of 0 to 3, only 1 and 2 are valid.
        assertEquals(listOf(false, true, true, false), (0..3).map { CommonUtils.isOrientationValid(it) })
    }

    @Test fun argumentChecks() {
        CommonUtils.checkRadix(2); CommonUtils.checkRadix(36); CommonUtils.checkStep(true, 1)
        fails(IllegalArgumentException::class.java) { CommonUtils.checkRadix(37) }
        fails(IllegalArgumentException::class.java) { CommonUtils.checkStep(false, -2) }
        // size 10, offset 4, count 6 ends exactly at the size and is accepted.
        CommonUtils.checkOffsetAndCount(10, 4, 6)
        // Rejected: 4 plus 7 passes the size, a negative offset or count, and an offset of 11 past
        // the size even with a count of 0.
        for ((o, n) in listOf(4L to 7L, -1L to 0L, 0L to -1L, 11L to 0L)) fails(ArrayIndexOutOfBoundsException::class.java) { CommonUtils.checkOffsetAndCount(10, o, n) }
    }

    @Test fun byteHelpers() {
        // The large negative argument acts as a sentinel that gives the byte string's size (5);
        // any other value comes back unchanged.
        assertEquals(listOf(5, 3), listOf(-1234567890, 3).map { CommonUtils.valueOrDefault(ByteString(ByteArray(5)), it) })
        val s = SegmentedByteString(arrayOf(ByteArray(3), ByteArray(4), ByteArray(3)))
        // Segment ends are 3, 7 and 10, so positions 0 and 2 are in segment 0, positions 3 to 6 in
        // segment 1, and 9 in segment 2.
        assertEquals(listOf(0, 0, 1, 1, 1, 2), listOf(0, 2, 3, 4, 6, 9).map { CommonUtils.binarySearchIndex(s, it) })
        val a = byteArrayOf(1, 2, 3)
        assertTrue(CommonUtils.regionMatches(a, 1, byteArrayOf(9, 2, 3), 1, 2))
        // The bytes {1,2} do not match {2,3}.
        assertFalse(CommonUtils.regionMatches(a, 0, byteArrayOf(2, 3), 0, 2))
    }

    @Test fun createPlaceholderBitmap() {
        val frame = CommonUtils.createPlaceholderBitmap(Rect(1, 1, 5, 4), 9)
        // The bitmap takes the rect's width 4 and height 3, dataSize is the passed 9 widened to
        // Long, and the pixel at (3,2) is checked against a fixed colour.
        assertEquals(listOf<Any>(9L, 4, 3, -8616297), listOf(frame.dataSize, frame.bitmap.width, frame.bitmap.height, frame.bitmap.getPixel(3, 2)))
    }

    @Test fun findTouchTargetView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = View(activity).apply { isClickable = true }
        val list = ListView(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, List(9) { "$it" }) }
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(button, -1, 100); addView(list, -1, 600) }
        activity.setContentView(root)
        // Runs the pending layout so the views have positions before touch coordinates are
        // computed from them.
        shadowOf(Looper.getMainLooper()).idle()
        fun touch(v: View) = Rect().also { v.getDrawingRect(it); root.offsetDescendantRectToMyCoords(v, it) }
            .let { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, it.exactCenterX(), it.exactCenterY(), 0)) }
        touch(button)
        assertSame(button, CommonUtils.findTouchTargetView(root))
        touch(list.getChildAt(2))
        // ListView marks the touched row as pressed only after a delayed tap check, so the looper
        // is advanced before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        assertSame(list.getChildAt(2), CommonUtils.findTouchTargetView(root))
        // A leaf view passed directly comes back as itself.
        assertSame(button, CommonUtils.findTouchTargetView(button))
    }

    @Test fun setResultOrException() {
        fun set(code: Int) = TaskCompletionSource<String>().apply { CommonUtils.setResultOrException(Status(code), "r", this) }.task
        assertEquals("r", set(0).result)
        // A non-zero status code becomes an ApiException that carries the same code.
        assertEquals(8, (set(8).exception as ApiException).statusCode)
    }

    @Test fun createCompletedResult() {
        // The result is already completed, so a later complete call returns false.
        with(CommonUtils.createCompletedResult()) { assertTrue(isCompleted); assertFalse(complete(null)) }
    }

    @Test fun reflectionCheck() {
        // The block's own result is returned when it does not throw.
        assertTrue(CommonUtils.reflectionCheck("m") { true })
        assertFalse(CommonUtils.reflectionCheck("m") { false })
        // ClassNotFoundException and NoSuchMethodException become false, even with a null name.
        assertFalse(CommonUtils.reflectionCheck(null) { throw ClassNotFoundException() })
        assertFalse(CommonUtils.reflectionCheck(null) { throw NoSuchMethodException() })
        // Any other exception propagates unchanged.
        fails(IllegalStateException::class.java) { CommonUtils.reflectionCheck("m") { error("x") } }
    }

    @Test fun newBackend() {
        assertTrue(CommonUtils.newBackend() is DefaultBackend)
        DefaultBackend.instance = DefaultBackend()
        // Once DefaultBackend.instance is set, newBackend gives a FallbackBackend at level 4
        // instead of a new DefaultBackend.
        assertEquals(4, (CommonUtils.newBackend() as FallbackBackend).level)
    }

    private fun timed(ms: Long, block: suspend (Any?) -> Any?): Result<Any?> {
        val q = LinkedBlockingQueue<Result<Any?>>()
        // The suspend lambda is cast to its continuation-passing function type, the form that
        // runWithTimeout's parameter takes.
        @Suppress("UNCHECKED_CAST")
        suspend { CommonUtils.runWithTimeout(ms, block as (Any?, Continuation<Any?>) -> Any?) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { q.put(it) })
        // The !! fails the test if no result arrives within five seconds.
        return q.poll(5, TimeUnit.SECONDS)!!
    }

    // Suspends, then resumes from another thread after ms, so the value arrives asynchronously.
    private fun later(ms: Long, v: Any?): suspend (Any?) -> Any? = { suspendCoroutine { c -> thread { Thread.sleep(ms); c.resume(v) } } }

    @Test fun runWithTimeout() {
        assertEquals(7, timed(2000) { 7 }.getOrThrow())
        assertEquals(8, timed(2000, later(10, 8)).getOrThrow())
    }

    @Test fun runWithTimeoutFailures() {
        // Work that takes 600 ms under a 50 ms limit fails with a TimeoutCancellationException
        // whose message names the limit.
        val timeout = timed(50, later(600, 1)).exceptionOrNull() as TimeoutCancellationException
        assertEquals("Timed out waiting for 50 ms", timeout.message)
        assertEquals("x", timed(2000) { error("x") }.exceptionOrNull()!!.message)
        // A zero limit fails even though the block would return 1 at once.
        assertEquals("Timed out immediately", timed(0) { 1 }.exceptionOrNull()!!.message)
    }

    @Test fun dispatchResume() {
        val local = ThreadLocal<String>()
        val element = object : ThreadContextElement<String?> {
            override val key: CoroutineContext.Key<*> = object : CoroutineContext.Key<CoroutineContext.Element> {}
            // Sets the thread local to "in" while the continuation runs and returns the old value
            // for restoreThreadContext.
            override fun updateThreadContext(context: CoroutineContext) = local.get().also { local.set("in") }
            override fun restoreThreadContext(context: CoroutineContext, oldState: String?) = local.set(oldState)
        }
        var seen: Pair<String?, Result<Any?>>? = null
        // Records the thread local seen during resume and rethrows a failure, so an exceptional
        // state escapes from dispatchResume.
        val cont = Continuation<Any?>(element) { seen = local.get() to it; it.getOrThrow() }
        // The inline executor and true mode resume the continuation with the context element
        // applied.
        CommonUtils.dispatchResume(DispatchedTask(5), DispatchedContinuation(Executor { it.run() }, cont), true)
        assertEquals("in" to Result.success(5), seen)
        // Shows the thread local is restored after the resume.
        assertNull(local.get())
        val e = IOException()
        val task = DispatchedTask<Any?>(CompletedExceptionally(e, false))
        // The executor runs nothing, yet the exception still surfaces through dispatchResume on
        // the calling thread.
        assertSame(e, fails(IOException::class.java) { CommonUtils.dispatchResume(task, DispatchedContinuation(Executor { }, cont), true) })
        assertNull(local.get())
        // The state has already been taken, so nothing is left.
        assertNull(task.takeState())
        CommonUtils.dispatchResume(DispatchedTask("v"), cont, false)
        // A plain continuation with false resumes without applying the element, so the thread
        // local stays null inside it.
        assertEquals(null to Result.success("v"), seen)
    }

    @Test fun isWatchDevice() {
        val pm = shadowOf(ctx.packageManager)
        pm.setSystemFeature("cn.google", true)
        // The "cn.google" feature alone is not enough.
        assertFalse(CommonUtils.isWatchDevice(ctx))
        CommonUtils.wear = null
        pm.setSystemFeature(android.content.pm.PackageManager.FEATURE_WATCH, true)
        assertTrue(CommonUtils.isWatchDevice(ctx))
        pm.setSystemFeature("cn.google", false)
        // Still true after the feature is removed, because the earlier answer is cached in cn.
        assertTrue(CommonUtils.isWatchDevice(ctx))
        CommonUtils.cn = null
        // With the cache cleared, "cn.google" is read again and is now absent, so the result is
        // true only when both features are present.
        assertFalse(CommonUtils.isWatchDevice(ctx))
        assertEquals(true, CommonUtils.wear)
    }

    @Test fun getOrCreateKey() {
        val key = (CommonUtils.getOrCreateKey(ctx, "k") as KeyCipherProvider).key
        assertEquals(key, KeyStoreManager.instance!!.keyStore!!.getKey("k", null))
        // A second call for the same alias returns the key already stored instead of creating a
        // new one.
        assertEquals(key, (CommonUtils.getOrCreateKey(ctx, "k") as KeyCipherProvider).key)
        // A null alias gives a provider that does no encryption.
        assertTrue(CommonUtils.getOrCreateKey(ctx, null) is NoOpCipherProvider)
    }

    @Test fun ensureFileExists() {
        val file = File(tmp.root, "a/b/c.txt")
        CommonUtils.ensureFileExists(file)
        file.writeText("kept")
        // Calling again on an existing file keeps its contents.
        CommonUtils.ensureFileExists(file)
        assertEquals("kept", file.readText())
        // A path under a regular file cannot be created and throws IOException.
        fails(IOException::class.java) { CommonUtils.ensureFileExists(File(file, "d")) }
    }

    @Test fun jsonFields() {
        val json = JSONObject("""{"f":1.5,"s":"t"}""")
        assertEquals(1.5f, CommonUtils.getFloatValue(json, "f"))
        // A missing key throws, unlike optStringOrNull below, which gives null.
        fails(JSONException::class.java) { CommonUtils.getFloatValue(json, "m") }
        assertEquals(listOf("t", null), listOf("s", "m").map { CommonUtils.optStringOrNull(json, it) })
    }

    @Test fun characters() {
        // The no-break space counts as whitespace.
        assertEquals(listOf(true, true, false), listOf(' ', '\u00A0', 'a').map { CommonUtils.isWhitespaceChar(it) })
        val text = "x  ab  ".toCharArray()
        // Text is "x  ab  ": from 1 over 4 chars gives 2, from 0 gives 0 at 'x', a count of 0
        // gives 0, and from 5 over 2 gives 2.
        assertEquals(listOf(2, 0, 0, 2), listOf(1 to 4, 0 to 4, 3 to 0, 5 to 2).map { (s, n) -> CommonUtils.countLeadingWhitespace(text, s, n) })
        assertTrue(CommonUtils.charEqualsIgnoreCase('a', 'A', true))
        assertFalse(CommonUtils.charEqualsIgnoreCase('a', 'A', false))
        assertTrue(CommonUtils.charEqualsIgnoreCase('\u0130', 'i', true))
        assertFalse(CommonUtils.charEqualsIgnoreCase('a', 'b', true))
    }

    @Test fun setViewTreeLifecycleOwner() {
        // The owner's lifecycle throws, which shows the setter only stores the owner and never
        // reads it.
        val owner = object : LifecycleOwner { override val lifecycle: Lifecycle get() = throw UnsupportedOperationException() }
        val view = View(ctx).also { CommonUtils.setViewTreeLifecycleOwner(it, owner) }
        assertSame(owner, view.getTag(0x7F080171))
    }

    @Test fun parse() {
        assertEquals("[1,{\"a\":null}]", CommonUtils.parse(JsonReader(StringReader("[1,{\"a\":null}]"))).toString())
        // Empty input gives JsonNull rather than an error.
        assertSame(JsonNull.INSTANCE, CommonUtils.parse(JsonReader(StringReader(""))))
        // Truncated input and an unquoted key are both syntax errors.
        for (bad in listOf("[1,", "{a}")) fails(JsonSyntaxException::class.java) { CommonUtils.parse(JsonReader(StringReader(bad))) }
        val broken = object : Reader() { override fun read(b: CharArray, o: Int, n: Int): Int = throw IOException(); override fun close() {} }
        // An IOException from the reader is wrapped as JsonIOException.
        fails(JsonIOException::class.java) { CommonUtils.parse(JsonReader(broken)) }
    }
}
