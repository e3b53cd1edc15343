/*
 * Bridges between code that passes continuations explicitly and the suspend APIs of
 * kotlinx.coroutines. callSuspend is the single entry point: it starts a suspend block on a given
 * continuation and returns either the block's result or COROUTINE_SUSPENDED. StreamCollector and
 * Stream mirror FlowCollector and Flow with that calling form. Adapters convert between them both
 * ways, and CoroutineCalls and the launch extension accept compiled suspend lambdas in place of
 * kotlinx's lambda types.
 */
package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.launch as launchJob
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// The coroutine core: what hand-written coroutine frames and compiled suspend lambdas call with the
// continuation passed by hand. The stdlib's and kotlinx's own types are used wherever they fit.

/** The throws that Kotlin writes as a bare throw: NoWhenBranchMatchedException and KotlinNothingValueException. */
object Failures {
    /**
     * Always throws, and its Nothing return type ends the caller's expression.
     */
    @JvmStatic
    fun noMatchingBranch(): Nothing = throw NoWhenBranchMatchedException()

    /**
     * KotlinNothingValueException is not public API; the suppression is what lets this code
     * construct it.
     */
    @JvmStatic
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    fun unreachable(): Nothing = throw KotlinNothingValueException()
}

/** Runs a suspend block with the given continuation: its value, or COROUTINE_SUSPENDED. */
@Suppress("UNCHECKED_CAST")
fun callSuspend(completion: Continuation<*>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)

/** A compiled suspend lambda of the receiver (invoke(scope, continuation)) as kotlinx takes it. */
@Suppress("UNCHECKED_CAST")
fun <R> Function2<CoroutineScope, Continuation<Any?>, Any?>.asSuspend(): suspend CoroutineScope.() -> R =
    this as suspend CoroutineScope.() -> R

/** A kotlinx FlowCollector whose emit takes the continuation by hand. */
interface StreamCollector {
    /**
     * Must return the emission's result or COROUTINE_SUSPENDED; in the suspended case, completion
     * is resumed when the emit finishes.
     */
    fun emit(value: Any?, completion: Continuation<Any?>): Any?
}

/** Emits from a suspend function. */
suspend fun StreamCollector.emit(value: Any?) {
    // Passes this function's own continuation, so a COROUTINE_SUSPENDED from emit suspends the
    // caller.
    suspendCoroutineUninterceptedOrReturn<Any?> { emit(value, it) }
}

/** A kotlinx Flow whose collect takes the collector and the continuation by hand. */
interface Stream {
    /**
     * Same contract as StreamCollector.emit: a result now, or COROUTINE_SUSPENDED with completion
     * resumed at the end of collection.
     */
    fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any?
}

/** A kotlinx Flow as a Stream. */
fun Flow<Any?>.asStream(): Stream = object : Stream {
    // Each value from the flow is awaited through collector.emit before the flow produces the next
    // one.
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { this@asStream.collect { collector.emit(it) } }
}

/** A Stream as a kotlinx Flow. */
fun Stream.asFlow(): Flow<Any?> = flow {
    // Values that the Stream emits are forwarded into this flow's own collector.
    val out = asStreamCollector()
    // The flow completes when the Stream's collect returns or resumes.
    suspendCoroutineUninterceptedOrReturn<Any?> { collect(out, it) }
}

/** A kotlinx FlowCollector as a StreamCollector. */
fun FlowCollector<Any?>.asStreamCollector(): StreamCollector = object : StreamCollector {
    // Pairs with asStream, so a Flow can be collected through a StreamCollector and a Stream
    // through a FlowCollector.
    override fun emit(value: Any?, completion: Continuation<Any?>) = callSuspend(completion) { this@asStreamCollector.emit(value) }
}

/** kotlinx launch with the suspend lambda given as its compiled object. */
fun CoroutineScope.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: Function2<CoroutineScope, Continuation<Any?>, Any?>,
): Job = launchJob(context, start, block.asSuspend<Unit>())

/**
 * kotlinx launch, async, withContext, coroutineScope and yield, called with the suspend lambda as
 * its compiled object and the continuation by hand.
 */
object CoroutineCalls {
    /** launch; a null context or start is the default. */
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: Function2<CoroutineScope, Continuation<Any?>, Any?>,
        mask: Int,
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)

    /** async; a null context is the default. */
    @JvmStatic
    fun async(scope: CoroutineScope, context: CoroutineContext?, block: Function2<CoroutineScope, Continuation<Any?>, Any?>, mask: Int): Deferred<Any?> =
        scope.async(context ?: EmptyCoroutineContext, block = block.asSuspend())

    // Suspends until block has finished in the given context and returns its value.
    @JvmStatic
    fun withContext(
        context: CoroutineContext,
        block: Function2<CoroutineScope, Continuation<Any?>, Any?>,
        completion: Continuation<*>,
    ): Any? = callSuspend(completion) { kotlinx.coroutines.withContext(context, block.asSuspend<Any?>()) }

    // Returns after block and every child it launched have finished; a failing child cancels the
    // rest and its exception is rethrown here.
    @JvmStatic
    fun coroutineScope(block: Function2<CoroutineScope, Continuation<Any?>, Any?>, completion: Continuation<*>): Any? =
        callSuspend(completion) { kotlinx.coroutines.coroutineScope(block.asSuspend<Any?>()) }

    // May return COROUTINE_SUSPENDED when other work is waiting on the dispatcher, resuming
    // completion after that work has run.
    @JvmStatic
    fun yield(completion: Continuation<*>): Any? = callSuspend(completion) { kotlinx.coroutines.yield() }
}

