/*
 * Suspend lambda whose label picks one of two jobs. A label 1 instance gets the coroutine scope
 * through create and collects owner.flow with a TransformLatestCollector. That collector holds an
 * empty ObjectRef, the scope, the owner and block. A label 0 instance calls owner.transform once
 * with block and its captured arg. Either mode suspends at most once. On resume it only checks the
 * result and finishes with Unit.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda with two bodies chosen by label. Label 0 passes the captured arg to
 * owner.transform, and label 1 collects owner.flow with the scope it was created with.
 */
class InvokeCoroutine : SuspendLambdaBase, Function2<CoroutineScope , Continuation<Any?>, Any?> {
    /**
     * False until the body has run, so a second invokeSuspend is handled as a resume rather than a
     * new start.
     */
    var started: Boolean = false

    // Selects which of the two lambda bodies this instance runs.
    val label: Byte

    val owner: TransformLatestFlow

    val block: StreamCollector

    var arg: Any?

    constructor(owner: TransformLatestFlow, block: StreamCollector, arg: Any?, completion: Continuation<Any?>?) : super(2, completion) {
        label = 0
        this.owner = owner
        this.block = block
        this.arg = arg
    }

    constructor(owner: TransformLatestFlow, block: StreamCollector, completion: Continuation<Any?>?) : super(2, completion) {
        label = 1
        this.owner = owner
        this.block = block
        this.arg = null
    }

    /**
     * Builds a new instance for this call, with the scope as create's value, and runs it from the
     * start.
     */
    override operator fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        return (create(p2, p1) as InvokeCoroutine).invokeSuspend(Unit)
    }

    /**
     * Label 0 copies keep the captured arg. Label 1 copies store the value passed in, the scope
     * from invoke, in arg, where invokeSuspend reads it back as the CoroutineScope.
     */
    override fun create(continuation: Continuation<*>?, value: Any?): Continuation<*> {
        if (label == 0.toByte()) {
            return InvokeCoroutine(owner, block, arg, continuation as Continuation<Any?>?)
        } else {
            val cor = InvokeCoroutine(owner, block, continuation as Continuation<Any?>?)
            cor.arg = value
            return cor
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var suspended: Boolean = false
        when (label) {
            0.toByte() -> {
                if (started) {
                    when {
                        started -> ResultChecks.throwOnFailure(result)
                        else -> {
                            error("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }
                } else {
                    ResultChecks.throwOnFailure(result)

                    val handler = owner.transform

                    var arg = arg
                    started = true

                    // If transform suspends, COROUTINE_SUSPENDED is returned and the later resume
                    // only rethrows a failed result.
                    if (handler.invoke(block, arg, this) == COROUTINE_SUSPENDED) {
                        suspended = true
                    }
                }
            }

            else -> {
                val scope = arg as CoroutineScope?
                if (started) {
                    when {
                        started -> ResultChecks.throwOnFailure(result)
                        else -> {
                            error("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }
                } else {
                    ResultChecks.throwOnFailure(result)

                    // An empty holder handed to the collector, which can read and replace its
                    // element across items.
                    val input = Ref.ObjectRef<Any?>()
                    val step = owner.flow
                    val handler = TransformLatestCollector(input, scope, owner, block, 0)
                    // The scope has already been read into a local, so arg is cleared before the
                    // collection starts.
                    arg = null
                    started = true

                    if (step.collect(handler, this) == COROUTINE_SUSPENDED) {
                        suspended = true
                    }
                }
            }
        }

        // COROUTINE_SUSPENDED tells the caller this instance will be resumed later; otherwise the
        // body has finished.
        return if (suspended) COROUTINE_SUSPENDED else Unit
    }
}
