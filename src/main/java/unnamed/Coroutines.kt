package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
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

// The coroutine core under the names that the decompiled files use. Each name points at the one
// definition: the stdlib's or kotlinx's type, or ContinuationBase for hand-written frames.

/** The throws that Kotlin writes as a bare throw: NoWhenBranchMatchedException and KotlinNothingValueException. */
object Failures {
    @JvmStatic
    fun noMatchingBranch(): Nothing = throw NoWhenBranchMatchedException()

    @JvmStatic
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    fun unreachable(): Nothing = throw KotlinNothingValueException()
}

object f12 {
    /** kotlinx yield() with the continuation passed by hand. */
    @JvmStatic
    fun B(completion: Continuation<*>): Any? = callSuspend(completion) { kotlinx.coroutines.yield() }

    /** TransformOrigin(pivotFractionX, pivotFractionY), packed. */
    @JvmStatic
    fun i(x: Float, y: Float): Long = kx2.pack(x, y)
}

/** Runs a suspend block with the given continuation: its value, or COROUTINE_SUSPENDED. */
@Suppress("UNCHECKED_CAST")
fun callSuspend(completion: Continuation<*>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)

/** A compiled suspend lambda of the receiver (invoke(scope, continuation)) as kotlinx takes it. */
@Suppress("UNCHECKED_CAST")
fun <R> Function2<CoroutineScope, Continuation<Any?>, Any?>.asSuspend(): suspend CoroutineScope.() -> R =
    this as suspend CoroutineScope.() -> R

// kotlinx Flow and FlowCollector, collected and emitted to with the continuation passed by hand.
interface Block {
    fun emit(value: Any?, completion: Continuation<Any?>): Any?
}
typealias ValueCollector = Block
typealias StreamCollector = Block
typealias SuspendOperation = Block

interface bi0 : Block {
    fun o(value: Any?, cont: Continuation<Any?>?): Any?
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = o(value, completion)
}

suspend fun Block.emit(value: Any?) {
    suspendCoroutineUninterceptedOrReturn<Any?> { emit(value, it) }
}

suspend fun bi0.o(value: Any?) = emit(value)

interface Step {
    fun collect(collector: Block, completion: Continuation<Any?>): Any?
}
typealias Stream = Step
typealias DataFlow = Step
typealias EventStream = Step
typealias UpstreamFlow = Step
typealias CollectSource = Step

fun Flow<Any?>.asStep(): Step = object : Step {
    override fun collect(collector: Block, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { this@asStep.collect { collector.emit(it) } }
}

/** A Step as a kotlinx Flow. */
fun Step.asFlow(): Flow<Any?> = flow {
    val out = asBlock()
    suspendCoroutineUninterceptedOrReturn<Any?> { collect(out, it) }
}

/** A kotlinx FlowCollector as a Block. */
fun FlowCollector<Any?>.asBlock(): Block = object : Block {
    override fun emit(value: Any?, completion: Continuation<Any?>) = callSuspend(completion) { this@asBlock.emit(value) }
}

// launch, withContext and coroutineScope, with the suspend lambda given as its compiled object.
fun CoroutineScope.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: Function2<CoroutineScope, Continuation<Any?>, Any?>,
): Job = launchJob(context, start, block.asSuspend<Unit>())

/** launch$default with the block as its compiled object; Java calls it Launcher, Kotlin Launchers. */
object Launcher {
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: Function2<CoroutineScope, Continuation<Any?>, Any?>,
        mask: Int,
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)
}
typealias Launchers = Launcher

object Contexts {
    @JvmStatic
    fun withContext(
        context: CoroutineContext,
        block: Function2<CoroutineScope, Continuation<Any?>, Any?>,
        completion: Continuation<*>,
    ): Any? = callSuspend(completion) { kotlinx.coroutines.withContext(context, block.asSuspend<Any?>()) }
}

object Scopes {
    @JvmStatic
    fun run(block: Function2<CoroutineScope, Continuation<Any?>, Any?>, completion: Continuation<*>): Any? =
        callSuspend(completion) { coroutineScope(block.asSuspend<Any?>()) }

    @JvmStatic
    fun runScoped(block: Function2<CoroutineScope, Continuation<Any?>, Any?>, completion: Continuation<*>): Any? =
        run(block, completion)
}

