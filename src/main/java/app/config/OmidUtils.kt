/*
 * Holds process-wide service references in companion fields, alongside static helpers for stream
 * copying, starting coroutines, distance geometry, argument checks and ad-session state checks.
 * The coroutine helpers start work cancellably through the dispatcher, and on a start failure they
 * both resume the completion with it and rethrow it. The check helpers return normally when a
 * condition holds and throw IllegalArgumentException or IllegalStateException when it does not.
 * The instance side leaves two view callbacks empty, supplies elapsed and wall-clock time, and
 * leaves applyToPath throwing for subclasses to replace.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package app.config

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.firebase.sessions.TimeProvider
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.math.hypot
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import omid.AdSession
import shape.PathBuilder

open class OmidUtils : androidx.core.view.J_2, TimeProvider {

    companion object {

        /**
         * Each of these fields starts null and is a plain var with no locking, shared by all
         * callers, so readers must handle null until one is assigned.
         */
        @JvmField
        var statusSource: SurveyStatusSource? = null

        @JvmField
        var resourceSource: ResourceSource? = null

        @JvmField
        var fallbackSurveyApi: SurveyApi? = null

        @JvmField
        var eventQueue: EventQueue? = null

        @JvmField
        var taskExecutor: TaskExecutor? = null

        @JvmField
        var surveyApi: SurveyApi? = null

        @JvmField
        var resourceStore: ResourceStoreAdapter? = null

        @JvmField
        var logger: SurveyLogger? = null

        @JvmField
        var clientInfo: ClientInfo? = null

        @JvmField
        var buildInfo: BuildInfo? = null

        @JvmField
        var storageManager: StorageManager? = null

        /**
         * Handler.post always queues the block, so it runs later on the main thread even when
         * called from it.
         */
        @JvmStatic
        fun postToMainThread(context: Context, block: () -> Unit) {
            Handler(context.mainLooper).post { block() }
        }

        @JvmStatic
        fun preferencesKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)

        @JvmStatic
        fun readBytes(stream: InputStream): ByteArray {
            // Presizes to DEFAULT_BUFFER_SIZE or the available() estimate, whichever is larger;
            // copyTo then reads to end of stream, so the result holds all remaining bytes. The
            // stream is not closed.
            val buffer = ByteArrayOutputStream(max(DEFAULT_BUFFER_SIZE, stream.available()))
            stream.copyTo(buffer)
            return buffer.toByteArray()
        }

        @JvmStatic
        fun createFailure(exception: Throwable): Result<Nothing> = Result.failure(exception)

        // Starts the continuation cancellably; a failure while starting is reported to completion and rethrown.
        @OptIn(InternalCoroutinesApi::class)
        @JvmStatic
        fun callSafely(
            continuation: Continuation<Unit>,
            completion: Continuation<*>
        ) {
            try {
                continuation.intercepted().resumeCancellableWith(
                    Result.success(Unit),
                    null
                )
            } catch (e: Throwable) {
                completion.resumeWith(
                    createFailure(e)
                )
                // Rethrowing after notifying completion lets the caller see the failure too.
                throw e
            }
        }

        /**
         * Builds a coroutine running block on receiver that ends in completion, then starts it
         * cancellably; start failures are handled as in callSafely.
         */
        @OptIn(InternalCoroutinesApi::class)
        @JvmStatic
        fun <T, R> invokeSafely(
            block: (suspend T.() -> R),
            receiver: T,
            completion: Continuation<R>
        ) {
            try {
                block.createCoroutineUnintercepted(receiver, completion)
                    .intercepted()
                    .resumeCancellableWith(
                        Result.success(Unit),
                        null
                    )
            } catch (e: Throwable) {
                completion.resumeWith(
                    createFailure(e)
                )
                throw e
            }
        }

        @JvmStatic
        fun throwOnFailure(
            result: Result<*>
        ) {
            // On failure the stored exception itself is thrown, not a wrapper; on success this
            // returns normally.
            val exception = result.exceptionOrNull()
            if (exception != null)
                throw exception
        }

        @JvmStatic
        fun lerp(start: Float, end: Float, amount: Float): Float {
            // Amount 0 gives start and 1 gives end; values outside 0..1 extrapolate. Example:
            // lerp(10, 20, 0.25) = 7.5 + 5 = 12.5.
            return (start * (1.0f - amount)) + (end * amount)
        }

        @JvmStatic
        fun <T> requireNonNull(
            value: T?,
            message: String
        ) {
            if (value == null) {
                throw IllegalArgumentException(message)
            }
        }

        // Bit 1 of flags selects DEFAULT_BUFFER_SIZE instead of the given size.
        @JvmStatic
        fun copyStream(
            input: InputStream,
            output: OutputStream,
            defaultBufferSize: Int,
            flags: Int
        ): Long {
            // Example: flags 2 or 3 picks DEFAULT_BUFFER_SIZE, while flags 0 or 1 uses
            // defaultBufferSize.
            val buffer = ByteArray(if (flags and (1 shl 1) != 0) DEFAULT_BUFFER_SIZE else defaultBufferSize)
            var bytesCopied: Long = 0
            var bytes = input.read(buffer)
            // Loops until read returns -1; the total counts every byte written, and neither stream
            // is closed or flushed.
            while (bytes >= 0) {
                output.write(buffer, 0, bytes)
                bytesCopied += bytes
                bytes = input.read(buffer)
            }
            return bytesCopied
        }

        @JvmStatic
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            // Euclidean distance; hypot avoids overflow in the intermediate squares.
            return hypot(x2 - x1, y2 - y1)
        }

        @JvmStatic
        fun maxDistanceToCorner(
            x: Float,
            y: Float,
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float
        ): Float {
            // Starts from the (startX, startY) corner and returns the largest distance to any of
            // the four corners. Example: point (0,0), corners (0,0) to (3,4) give 0, 3, 5 and 4,
            // so 5.
            var maxDistance = distance(x, y, startX, startY)
            val topRightDistance = distance(x, y, endX, startY)
            val bottomRightDistance = distance(x, y, endX, endY)
            val bottomLeftDistance = distance(x, y, startX, endY)

            // The first corner is kept only if strictly greater than all three others; on a tie
            // the rest are compared, and the tie value is still the maximum, so ties never lower
            // the result.
            if (!(maxDistance > topRightDistance) || !(maxDistance > bottomRightDistance) || !(maxDistance > bottomLeftDistance)) {
                maxDistance = if (topRightDistance > bottomRightDistance && topRightDistance > bottomLeftDistance) {
                    topRightDistance
                } else if (bottomRightDistance > bottomLeftDistance) {
                    bottomRightDistance
                } else {
                    bottomLeftDistance
                }
            }
            return maxDistance
        }

        @JvmStatic
        fun requireNotEmpty(value: String?, message: String) {
            // TextUtils.isEmpty treats null and "" alike, so both throw.
            if (TextUtils.isEmpty(value)) {
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun checkNotFinished(adSession: AdSession) {
            if (adSession.isFinished()) {
                throw IllegalStateException("AdSession is finished")
            }
        }

        @JvmStatic
        fun requireStarted(adSession: AdSession) {
            if (!adSession.isStarted()) {
                throw IllegalStateException("AdSession is not started")
            }
            // The started check comes first, so a never-started session reports "not started" even
            // if it is also finished.
            checkNotFinished(adSession)
        }

        @JvmStatic
        fun checkImpressionAllowed(adSession: AdSession) {
            if (!adSession.isNativeImpressionOwner()) {
                throw IllegalStateException("Impression event is not expected from the Native AdSession")
            }
        }

        @JvmStatic
        fun appendObjectIdentity(obj: Any?, builder: StringBuilder) {
            if (obj == null) {
                builder.append("null")
            } else {
                var className = obj.javaClass.simpleName
                // Anonymous classes have an empty simpleName, so the full name is cut after its
                // last dot. Example: "app.config.Foo$1" becomes "Foo$1".
                if (className.length <= 0) {
                    className = obj.javaClass.name
                    val end = className.lastIndexOf('.')
                    // A name with no dot is kept whole.
                    if (end > 0) {
                        className = className.substring(end + 1)
                    }
                }
                builder.append(className)
                // Output looks like "Foo{1a2b3c", with no closing brace appended.
                builder.append('{')
                builder.append(Integer.toHexString(System.identityHashCode(obj)))
            }
        }

        @JvmStatic
        fun logError(message: String, exception: Exception) {
            // Logs under the fixed tag OMIDLIB at error level.
            Log.e("OMIDLIB", message, exception)
        }
    }

    /**
     * Both J_2 callbacks are empty; a subclass may override them.
     */
    override fun a(view: View) {}

    override fun e(view: View) {}

    override fun elapsedRealtime(): Duration {
        // Monotonic time since boot, including deep sleep, so wall-clock changes do not affect it.
        return SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
    }

    override fun currentTimeUs(): Long {
        val millis = System.currentTimeMillis()
        // Only millisecond precision is kept, so the last three digits are always zero. Example:
        // 1500 ms gives 1500000 µs.
        return millis * 1000
    }

    open fun applyToPath(path: PathBuilder, first: Float, second: Float, third: Float) {
        // Always throws; a subclass that uses it must override it without calling super.
        throw NullPointerException()
    }
}
