/*
 * Provides the pieces that flow collection runs on when continuations are passed by hand:
 * collectors that filter, stop or guard emissions, operator bodies over Streams, and the
 * continuation frames of CombiningFlowBlock.collect. A frame stores its label and result and, when
 * resumed, calls collect again with IdleBlock, so collect must restore the collector it saved in
 * the frame. ChannelCollectLambda is the body that CoroutineStarts runs to drain a ChannelSource
 * into a collector. Collectors such as CheckedCollector and ValueBlock keep state in their fields,
 * and that state lasts as long as the instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.combineInternal
import java.util.concurrent.CancellationException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.internal.AbortFlowException

// The flow operators that CombiningFlowBlock's variants are, and the kotlinx parts they run on.

fun StreamCollector.asCollector(): FlowCollector<Any?> = FlowCollector { emit(it) }

// Hot flows (SharedFlow, StateFlow) as the files collect them: their collect never returns.

/** onEach (variant 3): runs action on each upstream value, then emits it. */
class TransformingFlow(val upstream: Stream, val action: SuspendBlock, val variant: Byte) : Stream {
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        upstream.asFlow().collect {
            // The action runs to completion, including any suspension, before the value is
            // emitted, so downstream never receives a value ahead of its side effect.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> action.invoke(it, continuation) }
            collector.emit(it)
        }
    }
}

/** A kotlinx ChannelFlow (channelFlow {}, buffer, flowOn), producing its items in a scope. */
class ChannelSource(val flow: ChannelFlow<Any?>) {
    fun produceImpl(scope: CoroutineScope) = flow.produceImpl(scope)
}

/** ChannelFlow.collect's body: emits all that the channel flow produces in this scope. */
class ChannelCollectLambda(
    val source: ChannelSource, val collector: StreamCollector, completion: Continuation<Any?>?, val variant: Byte,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * produceImpl starts the producer in the given scope, and emitAll forwards each item it sends
     * to the collector until the channel closes.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { collector.asCollector().emitAll(source.produceImpl(scope)) }
}

/** The scope coroutine of a flow collect: the caller's continuation and context. */
class FlowScopeCoroutine(val completion: Continuation<Any?>, val context: CoroutineContext)

object CoroutineStarts {
    /** Runs block in a coroutineScope of the caller, started undispatched. */
    @JvmStatic
    fun startUndispatched(coroutine: FlowScopeCoroutine, alwaysRethrow: Boolean, receiver: Any?, block: ChannelCollectLambda): Any? =
        CoroutineCalls.coroutineScope(block, coroutine.completion)
}

/** A frame of CombiningFlowBlock.collect: resumed, it marks its label and collects again. */
open class FlowFrame(val owner: CombiningFlowBlock, completion: Continuation<Any?>) : ContinuationBase(completion) {
    @JvmField var label = 0
    @JvmField var result: Any? = null
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Setting the sign bit marks the frame as resumed while the low bits keep the step, e.g.
        // label 1 becomes Int.MIN_VALUE + 1.
        label = label or Int.MIN_VALUE
        return owner.collect(IdleBlock, this)
    }
}

/** The collector a frame re-enters with: a resumed frame uses the one it saved. */
private object IdleBlock : StreamCollector {
    /**
     * Any emit through this placeholder throws IllegalStateException, so a resumed collect that
     * does not switch back to its saved collector fails at once.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = error("not collecting")
}

class EmitArrayContinuation(owner: CombiningFlowBlock, completion: Continuation<Any?>) : FlowFrame(owner, completion) {
    lateinit var collector: StreamCollector
    var savedFlag = 0
    var index = 0
    var size = 0
}

class AbortableCollectContinuation(owner: CombiningFlowBlock, completion: Continuation<Any?>) : FlowFrame(owner, completion) {
    var token: Any? = null
}

class ScopedCollectContinuation(owner: CombiningFlowBlock, completion: Continuation<Any?>) : FlowFrame(owner, completion) {
    lateinit var collectorRef: ReleasableCollector
}

class CombineContinuation(owner: CombiningFlowBlock, completion: Continuation<Any?>) : FlowFrame(owner, completion)

class TransformContinuation(owner: CombiningFlowBlock, completion: Continuation<Any?>) : FlowFrame(owner, completion)

/** take(1)'s collector: emits the value and then stops the upstream. */
class AbortingBlock(val counter: Ref.IntRef, val downstream: StreamCollector, val owner: Any, val variant: Byte) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        downstream.emit(value)
        // The value goes downstream first and only then is the upstream stopped; with a counter
        // starting at 0 the first emit makes it 1, so exactly one value passes. The owner carried
        // by the exception tells which collection it belongs to.
        if (++counter.element >= 1) throw AbortFlowException(owner)
    }
}

interface ReleasableCollector {
    fun release()
}

/** SafeCollector: passes on what the flow{} block emits in the collector's context, until released. */
class CheckedCollector(val collector: StreamCollector, val context: CoroutineContext) : StreamCollector, ReleasableCollector {
    var released = false
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        // Emitting after release, or from a continuation whose dispatcher differs from the
        // collector's context, throws IllegalStateException before the downstream collector is
        // reached.
        check(!released && completion.context[ContinuationInterceptor] == context[ContinuationInterceptor]) {
            "Flow invariant is violated: emission from another coroutine or after the collection"
        }
        return collector.emit(value, completion)
    }

    override fun release() {
        released = true
    }
}

/** combine's array factory: one slot a flow. */
class ArraySupplier(val flows: Array<Stream>, val variant: Byte) : Function0<Array<Any?>> {
    /**
     * Each call returns a new array with one null slot per flow, in flows order.
     */
    override fun invoke(): Array<Any?> = arrayOfNulls(flows.size)

    companion object {
        /** kotlinx's nullArrayFactory. */
        @JvmField val DEFAULT: () -> Array<Any?>? = { null }
    }
}

/** combine's transform, emitting the latest values of all the flows as a list. */
class CombineLambda(arity: Int, completion: Continuation<Any?>?, val variant: Byte) :
    Function3<FlowCollector<Any?>, Array<Any?>, Continuation<Any?>, Any?> {
    /**
     * toList copies the array, so the emitted list keeps these values even after combine writes
     * newer ones into the same slots.
     */
    override fun invoke(collector: FlowCollector<Any?>, values: Array<Any?>, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { collector.emit(values.toList()) }
}

/** distinctUntilChanged's collector: emits a value only when it differs from the one before. */
class ValueBlock(val ref: Ref.ObjectRef<Any?>, val downstream: StreamCollector, val variant: Byte) : StreamCollector {
    /**
     * The flag lets the first value through even when it equals ref's starting value, such as
     * null.
     */
    private var first = true
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        // Values are compared with equals: for 1, 1, 2, 1 the downstream sees 1, 2, 1. A skipped
        // value returns Unit without suspending.
        if (!first && ref.element == value) return Unit
        first = false
        ref.element = value
        return downstream.emit(value, completion)
    }
}

