/*
 * Runs one fetch of a SourceRecord while holding a permit from limiter.permits. It waits for a
 * permit, checks that its scope is still active, yields, then calls limiter.fetch with a
 * FetchCallback built from the counters. On a FetchSuccess it reports full progress, calls
 * onSuccess, adds the item's size to totalSize and passes the item to limiter.consume. The permit
 * is released on the way out, and the item is returned, or null when the fetch did not succeed.
 * The label byte records which suspension to resume after, and the saved fields carry the locals
 * across it.
 */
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

    /**
     * The saved fields hold the locals across suspension points. Each step saves only what later
     * steps still read, and nulls the rest.
     */
    @JvmField
    var savedPermits: Permits? = null

    @JvmField
    var savedLimiter: DownloadLimiter? = null

    /**
     * This slot is shared. It holds the SourceRecord through labels 1 to 3 and the FetchedItem
     * once label 4 is reached.
     */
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

    /**
     * 0 means a fresh start, 1 to 4 mean a resume after the matching suspension, and any other
     * value is rejected.
     */
    @JvmField
    var label: Byte = 0

    @JvmField
    var scope: Any? = null

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        return (create(p2 as Continuation<Any?>?, scope) as DownloadLimiterCoroutine).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        val coroutine = DownloadLimiterCoroutine(limiter, record, onSuccess, totalSize, fetchCounter, fetchProgress, completion)
        coroutine.scope = receiver
        return coroutine
    }

    /**
     * The when block restores the locals for the current label. The try block then runs every step
     * from that label onward.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var acquired: Any? = Unit
        val receiver = scope as CoroutineScope?
        val suspended = COROUTINE_SUSPENDED
        val step = label.toInt()
        var item: FetchedItem? = null
        val permits: Permits
        lateinit var limiter: DownloadLimiter
        lateinit var record: SourceRecord
        lateinit var onSuccess: Function0<Any?>
        lateinit var totalSize: AtomicInteger
        lateinit var fetchCounter: AtomicInteger
        lateinit var fetchProgress: AtomicLong
        when (step) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                limiter = this.limiter
                permits = limiter.permits
                record = this.record
                onSuccess = this.onSuccess
                totalSize = this.totalSize
                fetchCounter = this.fetchCounter
                fetchProgress = this.fetchProgress
                scope = receiver
                savedPermits = permits
                savedLimiter = limiter
                savedValue = record
                savedOnSuccess = onSuccess
                savedTotalSize = totalSize
                savedFetchCounter = fetchCounter
                savedFetchProgress = fetchProgress
                // The label is set before acquire so that a resumption takes the label 1 branch.
                label = 1
                // Take a permit, suspending while none is available
                // kotlinx's Semaphore.acquire; the inline copy compared with a literal 1 in place
                // of the permit count, which drained the extra permits of a limiter with several.
                acquired = permits.acquire(this)
                if (acquired === suspended) {
                    return suspended
                }
            }
            // This branch resumes after acquire. A failed acquire is rethrown here, outside the
            // try, so a permit that was never taken is not released.
            1 -> {
                fetchProgress = savedFetchProgress!!
                fetchCounter = savedFetchCounter!!
                totalSize = savedTotalSize!!
                onSuccess = savedOnSuccess!!
                record = savedValue as SourceRecord
                limiter = savedLimiter!!
                permits = savedPermits!!
                ResultChecks.throwOnFailure(result)
            }
            // Labels 2 to 4 check result inside the try below, so a failure reported on their
            // resumption still releases the permit.
            2 -> {
                fetchProgress = savedFetchProgress!!
                fetchCounter = savedFetchCounter!!
                totalSize = savedTotalSize!!
                onSuccess = savedOnSuccess!!
                record = savedValue as SourceRecord
                limiter = savedLimiter!!
                permits = savedPermits!!
            }
            // fetchCounter and fetchProgress are not restored from label 3 on, because only the
            // fetch step reads them.
            3 -> {
                totalSize = savedTotalSize!!
                onSuccess = savedOnSuccess!!
                record = savedValue as SourceRecord
                limiter = savedLimiter!!
                permits = savedPermits!!
            }
            // Only the item and the permits are needed after consume, so nothing else is restored.
            4 -> {
                item = savedValue as FetchedItem?
                permits = savedPermits!!
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // The permit is released on every way out once it has been taken
        try {
            var outcome: Any? = result
            // Each step <= n test lets a fresh start or a resumption run every remaining step in
            // order.
            if (step <= 1) {
                // If the scope has been cancelled, ensureActive throws. The catch below releases
                // the permit and rethrows.
                receiver!!.coroutineContext.ensureActive()
                scope = null
                savedPermits = permits
                savedLimiter = limiter
                savedValue = record
                savedOnSuccess = onSuccess
                savedTotalSize = totalSize
                savedFetchCounter = fetchCounter
                savedFetchProgress = fetchProgress
                label = 2
                if (CoroutineCalls.yield(this) === suspended) {
                    return suspended
                }
            } else {
                ResultChecks.throwOnFailure(result)
            }
            if (step <= 2) {
                val callback = FetchCallback(limiter, record, fetchCounter, fetchProgress, 4.toByte())
                scope = null
                savedPermits = permits
                savedLimiter = limiter
                savedValue = record
                savedOnSuccess = onSuccess
                savedTotalSize = totalSize
                // The counters are handed to the callback and are not needed after fetch, so they
                // are not saved.
                savedFetchCounter = null
                savedFetchProgress = null
                label = 3
                outcome = limiter.fetch(record, callback, this)
                if (outcome === suspended) {
                    return suspended
                }
            }
            if (step <= 3) {
                // Any other result, null included, skips the success steps. item stays null, and null
                // is returned after the permit is released.
                val fetchResult = outcome as FetchResult?
                if (fetchResult is FetchSuccess) {
                    // Progress 1.0 is reported for the record's id only when a listener is set,
                    // and before onSuccess runs.
                    val listener = limiter.progressListener
                    listener?.onProgress(record.id, 1.0f)
                    onSuccess.invoke()
                    // For example, a totalSize of 500 and an item size of 120 leave totalSize at
                    // 620.
                    totalSize.addAndGet((fetchResult.value as FetchedItem).size)
                    item = fetchResult.value as FetchedItem
                    scope = null
                    savedPermits = permits
                    // Only permits and the item are kept for the label 4 resumption.
                    savedLimiter = null
                    savedValue = item
                    savedOnSuccess = null
                    savedTotalSize = null
                    label = 4
                    if (limiter.consume(item, this) === suspended) {
                        return suspended
                    }
                }
            }
        } catch (e: Throwable) {
            // A failure from any step, including cancellation, releases the permit before it
            // propagates.
            permits.release()
            throw e
        }
        permits.release()
        // The normal exit releases the permit once and returns the item, or null when the fetch
        // did not succeed.
        return item
    }
}
