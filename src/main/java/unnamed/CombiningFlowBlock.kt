/*
 * Implements Stream.collect as a family of flow operators chosen by variant, each written as an
 * explicit suspend state machine. Variants 0 and 1 wrap the collector in a ForwardingCollector and
 * delegate to an upstream stream. Variant 2 starts a channel collection in a new scope coroutine,
 * variant 3 emits each array element in order, and variant 4 emits block itself as a single value.
 * Variant 5 collects upstream with an abort token, variant 6 runs block against a CheckedCollector
 * and then releases it, variant 7 combines an array of streams, and any other variant collects
 * through a ValueBlock. The resumable variants keep their progress in their own continuation
 * frame, whose label says where execution restarts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.internal.AbortFlowException

// Flow implementation whose behaviour is selected by [variant].
class CombiningFlowBlock(val block: Any?, val variant: Byte) : Stream {

    /**
     * outcome starts as Unit, which is returned whenever a branch finishes without suspending; the
     * COROUTINE_SUSPENDED sentinel is returned as is so the caller's state machine can park.
     */
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? {
        var outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (variant.toInt()) {
            0 -> {
                (block as Stream).collect(ForwardingCollector(collector, 2), completion)
                return suspended
            }
            1 -> {
                val res = (block as TransformingFlow).collect(ForwardingCollector(collector, 3), completion)
                // Only the sentinel is passed through; any other result of the delegated collect
                // is replaced by Unit.
                return if (res === suspended) res else outcome
            }
            2 -> {
                val task = ChannelCollectLambda(block as ChannelSource, collector, null, 16)
                // The scope coroutine is built from the caller's continuation and its context, and
                // its start result is forwarded in the same way as in variant 1.
                val scope = FlowScopeCoroutine(completion, completion.context)
                val res = CoroutineStarts.startUndispatched(scope, true, scope, task)
                return if (res === suspended) res else outcome
            }
            3 -> {
                val values = block as Array<Any?>
                // A set high bit on the label marks a frame that is being resumed.
                val existing = completion as? EmitArrayContinuation
                // The caller's frame is reused only when it is this variant's continuation type
                // and has the resume bit set, and clearing the bit restores the saved label;
                // otherwise a fresh frame wraps completion and starts at label 0.
                val frame = if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
                    existing.label -= Int.MIN_VALUE
                    existing
                } else {
                    EmitArrayContinuation(this, completion)
                }
                val size: Int
                val savedFlag: Int
                var target: StreamCollector
                var index: Int
                // Label 0 is a fresh start. Label 1 is a resume after a suspended emit: it
                // restores the loop state from the frame and moves past the element that was
                // already emitted.
                when (frame.label) {
                    0 -> {
                        ResultChecks.throwOnFailure(frame.result)
                        size = values.size
                        index = 0
                        target = collector
                        savedFlag = 0
                    }
                    1 -> {
                        size = frame.size
                        val last = frame.index
                        savedFlag = frame.savedFlag
                        target = frame.collector
                        ResultChecks.throwOnFailure(frame.result)
                        // For example, if the emit of element 2 suspended, frame.index is 2 and
                        // the loop carries on at element 3.
                        index = last + 1
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // An empty array skips the loop and returns Unit at once.
                while (index < size) {
                    val item = values[index]
                    // The loop state is saved before every emit because a suspending emit later
                    // re-enters this method through frame with label 1.
                    frame.collector = target
                    frame.savedFlag = savedFlag
                    frame.index = index
                    frame.size = size
                    frame.label = 1
                    if (target.emit(item, frame) === suspended) {
                        // The remaining elements are emitted after the resume, not in this call.
                        outcome = suspended
                        break
                    }
                    index++
                }
                return outcome
            }
            4 -> {
                // block itself is the only value emitted, so a null block is emitted as null.
                val res = collector.emit(block, completion)
                return if (res === suspended) res else outcome
            }
            5 -> {
                val existing = completion as? AbortableCollectContinuation
                val frame = if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
                    existing.label -= Int.MIN_VALUE
                    existing
                } else {
                    AbortableCollectContinuation(this, completion)
                }
                val token: Any?
                val abort: AbortFlowException
                when (frame.label) {
                    0 -> {
                        ResultChecks.throwOnFailure(frame.result)
                        // Each collection gets a fresh object, so an abort can be matched by
                        // identity to the collection that raised it.
                        token = Any()
                        val flag = Ref.IntRef()
                        abort = try {
                            val upstream = block as Stream
                            val abortingBlock = AbortingBlock(flag, collector, token, 6)
                            // The token is stored in the frame so that a resumed run at label 1
                            // can still recognise its own abort.
                            frame.token = token
                            frame.label = 1
                            if (upstream.collect(abortingBlock, frame) === suspended) {
                                outcome = suspended
                            }
                            // The upstream finished normally or suspended; only a AbortFlowException
                            // reaches the token check below.
                            return outcome
                        } catch (stop: AbortFlowException) {
                            stop
                        }
                    }
                    1 -> {
                        token = frame.token
                        abort = try {
                            // On resume, an AbortFlowException delivered as the failure result is
                            // caught here, just as one thrown synchronously in label 0 is.
                            ResultChecks.throwOnFailure(frame.result)
                            return outcome
                        } catch (stop: AbortFlowException) {
                            stop
                        }
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Only an abort raised by this collection is swallowed.
                if (abort.owner !== token) throw abort
                // A collection that ended through its own abort completes normally with Unit.
                return outcome
            }
            6 -> {
                val existing = completion as? ScopedCollectContinuation
                val frame = if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
                    existing.label -= Int.MIN_VALUE
                    existing
                } else {
                    ScopedCollectContinuation(this, completion)
                }
                val scope: ReleasableCollector
                when (frame.label) {
                    0 -> {
                        ResultChecks.throwOnFailure(frame.result)
                        val checked = CheckedCollector(collector, frame.context!!)
                        val res = try {
                            // The checked collector is stored before block runs so that label 1
                            // can release it after a resume.
                            frame.collectorRef = checked
                            frame.label = 1
                            val raw = (block as Function2<Any?, Any?, Any?>).invoke(checked, frame)
                            if (raw !== suspended) outcome else raw
                        } catch (e: Throwable) {
                            // Releasing before rethrowing means the collector is released on each
                            // exit: failure here, failure on resume, or normal completion below.
                            checked.release()
                            throw e
                        }
                        // On suspension, the release is left to the label 1 branch that runs on
                        // resume.
                        if (res === suspended) return suspended
                        scope = checked
                    }
                    1 -> {
                        scope = frame.collectorRef
                        try {
                            ResultChecks.throwOnFailure(frame.result)
                        } catch (e: Throwable) {
                            scope.release()
                            throw e
                        }
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // This point is reached on completion, either straight from label 0 or after a
                // successful resume.
                scope.release()
                return outcome
            }
            7 -> {
                val existing = completion as? CombineContinuation
                val frame = if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
                    existing.label -= Int.MIN_VALUE
                    existing
                } else {
                    CombineContinuation(this, completion)
                }
                when (frame.label) {
                    0 -> {
                        ResultChecks.throwOnFailure(frame.result)
                        val steps = block as Array<Stream>
                        val factory = ArraySupplier(steps, 2)
                        val transform = CombineLambda(3, null, 3)
                        // The label is set before combineInternal because that call may suspend
                        // and later resume this frame at label 1.
                        frame.label = 1
                        if (FlowOps.combineInternal(frame, collector, factory, transform, steps) === suspended) {
                            outcome = suspended
                        }
                    }
                    // A resume after combineInternal only rethrows a failure; otherwise the result
                    // is Unit.
                    1 -> ResultChecks.throwOnFailure(frame.result)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                }
                return outcome
            }
            else -> {
                val existing = completion as? TransformContinuation
                val frame = if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
                    existing.label -= Int.MIN_VALUE
                    existing
                } else {
                    TransformContinuation(this, completion)
                }
                when (frame.label) {
                    0 -> {
                        ResultChecks.throwOnFailure(frame.result)
                        // A new ObjectRef is made for each collection and handed to ValueBlock
                        // together with the downstream collector.
                        val ref = Ref.ObjectRef<Any?>()
                        val source: Stream = block as Stream
                        val valueBlock = ValueBlock(ref, collector, 10)
                        frame.label = 1
                        source.collect(valueBlock, frame)
                        return suspended
                    }
                    1 -> {
                        // A resume at label 1 rethrows a failure result; when there is none,
                        // Failures.unreachable is called.
                        ResultChecks.throwOnFailure(frame.result)
                        Failures.unreachable()
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return null
            }
        }
    }
}
