package unnamed

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one fetch under limiter.permits. Labels: 1 waits for a permit, 2 follows CoroutineCalls.yield, 3 follows
 * fetch, 4 follows consume.
 */
class DownloadLimiterCoroutine(
    @JvmField val limiter: DownloadLimiter,
    @JvmField val record: SourceRecord,
    @JvmField val onSuccess: Function0<Any?>,
    @JvmField val totalSize: AtomicInteger,
    @JvmField val fetchCounter: AtomicInteger,
    @JvmField val fetchProgress: AtomicLong,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    @JvmField
    var savedPermits: Permits? = null

    @JvmField
    var savedLimiter: DownloadLimiter? = null

    @JvmField
    var savedValue: Any? = null

    @JvmField
    var savedOnSuccess: Function0<Any?>? = null

    @JvmField
    var savedTotalSize: AtomicInteger? = null

    @JvmField
    var savedFetchCounter: AtomicInteger? = null

    @JvmField
    var savedFetchProgress: AtomicLong? = null

    @JvmField
    var label: Byte = 0

    @JvmField
    var scope: Any? = null

    override fun invoke(o: Any?, o1: Any?): Any? {
        val vx1 = o as CoroutineScope?
        return (create(o1 as Continuation<Any?>?, vx1) as DownloadLimiterCoroutine).invokeSuspend(Unit)
    }

    override fun create(ex1: Continuation<Any?>?, r: Any?): Continuation<Any?> {
        val w = fetchCounter
        val x = fetchProgress
        val v = DownloadLimiterCoroutine(limiter, record, onSuccess, totalSize, w, x, ex1)
        v.scope = r
        return v
    }

    override fun invokeSuspend(o: Any?): Any? {
        var a: Any? = Unit
        val r = scope as CoroutineScope?
        val wx1 = COROUTINE_SUSPENDED
        val q = label.toInt()
        var v: FetchedItem? = null
        val j: Permits
        lateinit var k: DownloadLimiter
        lateinit var l: SourceRecord
        lateinit var m: Function0<Any?>
        lateinit var n: AtomicInteger
        lateinit var o2: AtomicInteger
        lateinit var p: AtomicLong
        when (q) {
            0 -> {
                ResultChecks.throwOnFailure(o)
                k = limiter
                j = k.permits
                l = record
                m = onSuccess
                n = totalSize
                o2 = fetchCounter
                p = fetchProgress
                scope = r
                savedPermits = j
                savedLimiter = k
                savedValue = l
                savedOnSuccess = m
                savedTotalSize = n
                savedFetchCounter = o2
                savedFetchProgress = p
                label = 1
                // Take a permit, suspending while none is available
                // kotlinx's Semaphore.acquire; the inline copy compared with a literal 1 in place
                // of the permit count, which drained the extra permits of a limiter with several.
                a = j.acquire(this)
                if (a === wx1) {
                    return wx1
                }
            }
            1 -> {
                p = savedFetchProgress!!
                o2 = savedFetchCounter!!
                n = savedTotalSize!!
                m = savedOnSuccess!!
                l = savedValue as SourceRecord
                k = savedLimiter!!
                j = savedPermits!!
                ResultChecks.throwOnFailure(o)
            }
            2 -> {
                p = savedFetchProgress!!
                o2 = savedFetchCounter!!
                n = savedTotalSize!!
                m = savedOnSuccess!!
                l = savedValue as SourceRecord
                k = savedLimiter!!
                j = savedPermits!!
            }
            // Labels 3 and 4 restore only the fields still in use. The others were cleared when
            // the earlier step was entered.
            3 -> {
                n = savedTotalSize!!
                m = savedOnSuccess!!
                l = savedValue as SourceRecord
                k = savedLimiter!!
                j = savedPermits!!
            }
            4 -> {
                v = savedValue as FetchedItem?
                j = savedPermits!!
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // The permit is released on every way out once it has been taken
        try {
            var o1: Any? = o
            // Each q <= n test lets a fresh start or a resumption run every remaining step in
            // order.
            if (q <= 1) {
                r!!.h().ensureActive()
                scope = null
                savedPermits = j
                savedLimiter = k
                savedValue = l
                savedOnSuccess = m
                savedTotalSize = n
                savedFetchCounter = o2
                savedFetchProgress = p
                label = 2
                if (CoroutineCalls.yield(this) === wx1) {
                    return wx1
                }
            } else {
                ResultChecks.throwOnFailure(o)
            }
            if (q <= 2) {
                val ke1 = FetchCallback(k, l, o2, p, 4.toByte())
                scope = null
                savedPermits = j
                savedLimiter = k
                savedValue = l
                savedOnSuccess = m
                savedTotalSize = n
                // The counters are only needed by FetchCallback, so they are not kept across the
                // fetch.
                savedFetchCounter = null
                savedFetchProgress = null
                label = 3
                o1 = k.fetch(l, ke1, this)
                if (o1 === wx1) {
                    return wx1
                }
            }
            if (q <= 3) {
                // Any other result, null included, skips the success steps. v stays null, and null
                // is returned after the permit is released.
                val fl = o1 as FetchResult?
                if (fl is FetchSuccess) {
                    val u = k.progressListener
                    u?.onProgress(l.id, 1.0f)
                    m.invoke()
                    // totalSize grows only for successful fetches.
                    n.addAndGet((fl.value as FetchedItem).size)
                    v = fl.value as FetchedItem
                    scope = null
                    savedPermits = j
                    savedLimiter = null
                    savedValue = v
                    savedOnSuccess = null
                    savedTotalSize = null
                    label = 4
                    if (k.consume(v, this) === wx1) {
                        return wx1
                    }
                }
            }
        } catch (e: Throwable) {
            j.release()
            throw e
        }
        // Returns the consumed item, or null when the fetch did not succeed.
        j.release()
        return v
    }
}
