/*
 * Runs sixteen different suspend bodies from one continuation class, choosing the body by a byte
 * case index fixed when the instance is built. A caller calls invoke with a receiver and a
 * completion; invoke asks create for a fresh copy that carries the captured fields plus the
 * receiver, then drives that copy's invokeSuspend with Unit. Each body does its setup and then one
 * suspending call, setting hasSuspended first and returning COROUTINE_SUSPENDED if the call
 * suspended. The later resume re-enters invokeSuspend with that call's result and runs only the
 * tail. The four generic fields subject, input, target and consumer hold different objects for
 * each case, and some cases also keep loop state in them across a suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.graphics.Rect
import android.net.Uri
import android.view.ScrollCaptureSession
import androidx.collection.MutableLongObjectMap
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntRect
import androidx.lifecycle.Lifecycle
import java.util.function.Consumer
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ChannelResult.Closed
import kotlinx.coroutines.channels.ChannelResult.Failed
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.NO_VALUE
import kotlinx.coroutines.flow.internal.DONE
import kotlinx.coroutines.flow.internal.NULL
import unnamed.DragEvent.DragCancelled
import unnamed.DragEvent.DragDelta
import unnamed.DragEvent.DragStopped

/**
 * Suspend block with two parameters whose body is picked by [caseIndex]. [hasSuspended] is set
 * before each suspending call, so the next [invokeSuspend] resumes instead of starting over.
 */
class ActionCoroutine : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    /**
     * Set just before each suspending call; when invokeSuspend runs again with this true, the body
     * skips its setup and treats result as the value of that suspended call.
     */
    var hasSuspended: Boolean = false
    /**
     * Selects the branch in invoke, create and invokeSuspend; any value above 14 falls to the last
     * branch, which create builds with 15.
     */
    val caseIndex: Byte
    /**
     * Per-case slot. Cases 4 and 8 also write it before suspending: case 4 stores its onDelta
     * callback here and case 8 clears its pending channel result.
     */
    var input: Any? = null
    /**
     * Read-only after construction, so create has to pass it to every copy it builds.
     */
    val target: Any?
    val consumer: Any?
    var subject: Any? = null

    /**
     * Builds case 1 directly: the value to animate to goes in subject, the animation in consumer,
     * the spec state in input and the callback state in target, which is where case 1 of
     * invokeSuspend reads them.
     */
    constructor(
        subject: Any?,
        animated: AnimatedValue?,
        specState: MutableState<Any?>?,
        callbackState: MutableState<Any?>?,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        caseIndex = 1
        this.subject = subject
        consumer = animated
        input = specState
        target = callbackState
    }

    /**
     * Two-argument entry point: p1 is the receiver and p2 the completion. Each branch builds a
     * fresh copy, through create or, for case 8, inline, and starts it with Unit as the first
     * result, so the run works on the copy rather than on this instance.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val caseIndex = this.caseIndex
        val unit = Unit
        when (caseIndex.toInt()) {
            0 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            1 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            2 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            3 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            4 -> {
                // Case 4 receives the callback that handles each drag delta instead of a scope;
                // create stores it in input.
                val onDelta = p1 as Function1<Any?, Any?>?
                return (create(p2 as Continuation<Any?>, onDelta) as ActionCoroutine).invokeSuspend(unit)
            }
            5 -> {
                // Case 5 receives a DragScope, which create stores in subject of the copy.
                val dragScope = p1 as DragScope?
                return (create(p2 as Continuation<Any?>, dragScope) as ActionCoroutine).invokeSuspend(unit)
            }
            6 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            7 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            8 -> {
                // Case 8 receives a ChannelResult and keeps only its holder, as the pending value
                // the body reads from input. The copy is built here with the same fields create
                // would set.
                val holder = (p1 as ChannelResult<*>).holder
                val completion = p2 as Continuation<Any?>?
                val copy = ActionCoroutine(target as Ref.ObjectRef<Any?>?, consumer as StreamCollector?, completion, 8)
                copy.input = holder
                return copy.invokeSuspend(unit)
            }
            9 -> {
                // Case 9 receives a SharingCommand, which its body switches on by ordinal.
                val command = p1 as SharingCommand?
                return (create(p2 as Continuation<Any?>, command) as ActionCoroutine).invokeSuspend(unit)
            }
            10 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            11 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            12 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            13 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            14 -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
            else -> {
                val scope = p1 as CoroutineScope?
                return (create(p2 as Continuation<Any?>, scope) as ActionCoroutine).invokeSuspend(unit)
            }
        }
    }

    /** The same run called as a suspend function with the receiver only (DelegatingCoroutine). */
    suspend operator fun invoke(p1: Any?): Any? = suspendCoroutineUninterceptedOrReturn { invoke(p1, it) }

    /**
     * Copies the captured fields into a new instance for the same case. Cases 5, 6, 7, 9, 10 and
     * 13 put the receiver in subject, cases 4 and 8 put the receiver or its holder in input, and
     * the remaining cases ignore it because their bodies never read a receiver.
     */
    override fun create(completion: Continuation<Any?>, receiver: Any?): Continuation<Any?> {
        val caseIndex = this.caseIndex
        val consumer = this.consumer
        val target = this.target
        when (caseIndex.toInt()) {
            // The fourth argument is typed State, not MutableState, so this resolves to the last
            // constructor and the state lands in consumer, which is where case 0 reads it.
            0 -> return ActionCoroutine(
                subject as Function0<Any?>?, input as MutableState<Any?>?, target as MutableState<Any?>?,
                consumer as State<Any?>?, completion, 0
            )
            1 -> return ActionCoroutine(
                subject, consumer as AnimatedValue?, input as MutableState<Any?>?, target as MutableState<Any?>?, completion
            )
            // Its MutableState fourth argument makes this resolve to the constructor that stores
            // it in input; case 2 passes input on as the collector's last argument.
            2 -> return ActionCoroutine(
                subject as ListScrollState?, target as MutableIntState?, consumer as MutableIntState?,
                input as MutableState<Any?>?, completion, 2
            )
            3 -> return ActionCoroutine(
                subject as ComposeScrollCaptureCallback?, input as ScrollCaptureSession?, target as Rect?,
                consumer as Consumer<*>?, completion, 3
            )
            4 -> {
                // The Ref first argument selects the constructor that stores it in target, the ref
                // that holds the current drag event.
                val copy = ActionCoroutine(target as Ref.ObjectRef<Any?>?, consumer as DragGestureNode?, completion, 4)
                copy.input = receiver
                return copy
            }
            5 -> {
                val copy = ActionCoroutine(
                    input as ActionCoroutine?, target as DraggableNode?, consumer as Orientation?, completion, 5
                )
                copy.subject = receiver
                return copy
            }
            6 -> {
                val copy = ActionCoroutine(
                    input as DraggableNode?, target as DragStopped?, consumer as Orientation?, completion, 6
                )
                copy.subject = receiver
                return copy
            }
            7 -> {
                val copy = ActionCoroutine(input as DocumentStore?, target as Uri?, consumer as String?, completion, 7)
                copy.subject = receiver
                return copy
            }
            8 -> {
                val copy = ActionCoroutine(target as Ref.ObjectRef<Any?>?, consumer as StreamCollector?, completion, 8)
                copy.input = (receiver as ChannelResult<*>).holder
                return copy
            }
            9 -> {
                // consumer is passed as it is; case 9 either compares it with NO_VALUE or emits
                // it, so it may hold any value.
                val copy = ActionCoroutine(input as Stream?, target as SharedValueFlow?, this.consumer, completion, 9)
                copy.subject = receiver
                return copy
            }
            10 -> {
                val copy = ActionCoroutine(
                    input as Lifecycle?, target as Lifecycle.State?, consumer as Function2<Any?, Any?, Any?>?, completion, 10
                )
                copy.subject = receiver
                return copy
            }
            // As in case 2, the MutableState last argument lands in input, which holds the loaded
            // flag that case 11 reads.
            11 -> return ActionCoroutine(
                subject as ListLayoutState?, target as Pair<*, *>?, consumer as ListScrollState?,
                input as MutableState<Any?>?, completion, 11
            )
            12 -> return ActionCoroutine(
                subject as SelectionManager?, input as Ref.ObjectRef<Any?>?, target as Ref.ObjectRef<Any?>?,
                consumer as Ref.LongRef?, completion, 12
            )
            13 -> {
                val copy = ActionCoroutine(
                    input as PointerInputScope?, target as Function3<Any?, Any?, Any?, Any?>?, consumer as Function1<Any?, Any?>?, completion, 13
                )
                copy.subject = receiver
                return copy
            }
            14 -> return ActionCoroutine(
                subject as PlatformTextInputModifierNode?, input as TextInputController?, target as PointerInputScope?,
                consumer as MutableInteractionSource?, completion, 14
            )
            else -> return ActionCoroutine(
                subject as Ref.ObjectRef<Any?>?, input as SessionRunner?, target as SessionOwner?,
                consumer as SessionHandle?, completion, 15
            )
        }
    }

    /**
     * Runs or resumes the body for caseIndex. On the first call result is the initial Unit; after
     * a suspension it is the value the suspended call resumed with, and
     * ResultChecks.throwOnFailure rethrows it if it carries a failure. Each branch returns Unit or
     * its own value when it is done, or the suspended marker while it waits.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val caseIndex = this.caseIndex
        // Used only by case 7, as the index of its scan over child documents.
        var i = 0
        // Return value for the branches that fall through to the end; it becomes the suspended
        // marker when their call suspends.
        var unit: Any? = Unit
        // The value a suspending call returns when it has not finished; each branch passes it
        // straight up to its caller.
        val suspended: Any? = COROUTINE_SUSPENDED
        val target = this.target
        val consumer = this.consumer
        when (caseIndex.toInt()) {
            // Case 0 returns at once if the input flag is set, after copying true into the target
            // flag, or if the target flag is false. Otherwise it waits for the first value from a
            // snapshot flow of the consumer state that FlowPredicate(2, null) accepts, and then
            // calls the subject function once.
            0 -> {
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val inputFlag = (input as MutableState<Any?>).value as Boolean
                    val flagState = target as MutableState<Any?>
                    // A true input flag is copied into target and ends the run without calling
                    // subject, so any later run that shares these states finds target already
                    // true.
                    if (inputFlag) {
                        flagState.value = true
                        return unit
                    }
                    if (!(flagState.value as Boolean)) {
                        return unit
                    }
                    val state = consumer as State<Any?>?
                    val flow = snapshotFlow(StateReader(state, 0))
                    val predicate = FlowPredicate(2, null)
                    this.hasSuspended = true
                    // FlowOps.first returns the suspended marker when no accepted value is ready
                    // yet; the resume lands in the hasSuspended branch, which goes straight on to
                    // call subject.
                    if (FlowOps.first(flow, predicate, this) === suspended) {
                        return suspended
                    }
                }
                (subject as Function0<Any?>).invoke()
                return unit
            }
            // Case 1 animates toward subject using the spec held in input, then passes the
            // animation's current value to the callback in target, if there is one.
            1 -> {
                val animated = consumer as AnimatedValue
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // If the target already equals subject, the run returns without animating and
                    // without calling the callback.
                    if (subject == animated.targetValue.value) {
                        return unit
                    }
                    val subject = this.subject
                    val specState: State<Any?> = input as MutableState<Any?>
                    val spec = specState.value as AnimationSpec<Any?>?
                    this.hasSuspended = true
                    // animateTo returns the suspended marker while the animation runs; the
                    // callback below runs only after the animation has finished and this branch
                    // resumes.
                    if (AnimatedValue.animateTo(animated, subject, spec, null, this, 12) === suspended) {
                        return suspended
                    }
                }
                // The callback state is read after the animation, so a callback replaced while the
                // animation ran is the one that receives the value.
                val callbackState: State<Any?> = target as MutableState<Any?>
                val callback = callbackState.value as Function1<Any?, Any?>?
                if (callback != null) {
                    callback.invoke(animated.internalState.valueState.value)
                }
                return unit
            }
            // Case 2 collects a snapshot flow of the list scroll state with a
            // ScrollPositionCollector. The collector gets a fresh BooleanRef, the scroll state,
            // both int states and the state in input. The run ends only when that collection ends.
            2 -> {
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val flag = Ref.BooleanRef()
                    val scrollState = subject as ListScrollState?
                    val flow = snapshotFlow(ScrollStateReader(scrollState, 0)).asStream()
                    val collector = ScrollPositionCollector(
                        flag, subject as ListScrollState?, target as MutableIntState?, consumer as MutableIntState?,
                        input as MutableState<Any?>?
                    )
                    this.hasSuspended = true
                    if (flow.collect(collector, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            // Case 3 asks the scroll capture callback for an image of the requested area in the
            // session, then hands the IntRect the request returns to the consumer, converted to an
            // android Rect.
            3 -> {
                val hasSuspended = this.hasSuspended
                val outcome: Any?
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                    // After a resume, the area produced by the capture request arrives as result.
                    outcome = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    val callback = subject as ComposeScrollCaptureCallback
                    val session = input as ScrollCaptureSession?
                    val rect = target as Rect
                    // The capture takes IntRect copied from the Rect's four edges.
                    val bounds = IntRect(rect.left, rect.top, rect.right, rect.bottom)
                    this.hasSuspended = true
                    outcome = callback.onScrollCaptureImageRequest(session, bounds, this)
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                // The returned area, not the requested one, is what reaches the consumer.
                val bounds = outcome as IntRect?
                @Suppress("UNCHECKED_CAST")
                val sink = consumer as Consumer<Any?>
                sink.accept(ComposeUtils.toAndroidRect(bounds))
                return unit
            }
            // Case 4 loops over the drag events held in target's ref. Each DragDelta goes to
            // onDelta, other kinds are skipped, and the next event is received from the node's
            // channel. The loop stops at DragStopped or DragCancelled, or when the node has no
            // channel.
            4 -> {
                val ref = target as Ref.ObjectRef<Any?>
                val hasSuspended = this.hasSuspended
                val onDelta: Function1<Any?, Any?>
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume, subject holds the same ref as target, saved before suspending,
                    // and the received event is written into it so the loop continues from that
                    // event.
                    val savedRef = subject as Ref.ObjectRef<Any?>
                    onDelta = input as Function1<Any?, Any?>
                    ResultChecks.throwOnFailure(result)
                    savedRef.element = result as DragEvent?
                } else {
                    ResultChecks.throwOnFailure(result)
                    onDelta = input as Function1<Any?, Any?>
                }
                // Forward deltas until the drag stops or is cancelled.
                while (true) {
                    // On the first pass this is whatever event the ref held when the run started.
                    val event = ref.element
                    if (event is DragStopped || event is DragCancelled) {
                        break
                    }
                    val delta: DragDelta?
                    if (event is DragDelta) {
                        delta = event
                    } else {
                        delta = null
                    }
                    if (delta != null) {
                        onDelta.invoke(delta)
                    }
                    val channel = (consumer as DragGestureNode).channel
                    val next: DragEvent?
                    if (channel != null) {
                        // onDelta and the ref are saved in fields because a resume re-enters at
                        // the top of this branch and has to rebuild them from there.
                        this.input = onDelta
                        this.subject = ref
                        this.hasSuspended = true
                        val received = channel.receive(this)
                        if (received === suspended) {
                            unit = suspended
                            break
                        }
                        next = received as DragEvent?
                    } else {
                        // A node without a channel sends no more events, so the drag ends here.
                        break
                    }
                    // For example, events Delta(a), Delta(b), Stopped send a and then b to
                    // onDelta, in that order, and the loop ends at Stopped.
                    ref.element = next
                }
                return unit
            }
            // Case 5 wraps the DragScope, the node and the orientation in a DragDeltaForwarder and
            // runs the coroutine stored in input with the forwarder as its receiver.
            5 -> {
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val dragScope = subject as DragScope?
                    val dragLoop = input as ActionCoroutine
                    val node = target as DraggableNode?
                    val orientation = consumer as Orientation?
                    val forwarder = DragDeltaForwarder(dragScope, node, orientation)
                    this.hasSuspended = true
                    // Calling invoke on the other ActionCoroutine builds and starts a copy of it;
                    // this run finishes when that copy does.
                    if (dragLoop.invoke(forwarder, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            // Case 6 passes the receiver scope and the component of the stop velocity that lies
            // along the drag orientation to the node's onDragStopped. Vertical uses y; any other
            // orientation, including null, uses x.
            6 -> {
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = subject as CoroutineScope?
                    val onStopped = (input as DraggableNode).onDragStopped
                    val velocity = VelocityMath.scale((target as DragStopped).velocity, 1.0f)
                    val orientation = consumer as Orientation?
                    val component = if (orientation === Orientation.Vertical) {
                        VelocityMath.getY(velocity)
                    } else {
                        VelocityMath.getX(velocity)
                    }
                    val boxed: Float? = component
                    this.hasSuspended = true
                    if (onStopped.invoke(scope, boxed, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            // Case 7 deletes the child named by consumer from the document at target's Uri and
            // returns a Boolean. The result is false if the parent is not found or anything
            // throws, true if no child has that name or the match does not exist, and otherwise
            // the result of deleteEntry.
            7 -> {
                val hasSuspended = this.hasSuspended
                var outcome: Any?
                if (!hasSuspended) {
                    ResultChecks.throwOnFailure(result)
                    val store = input as DocumentStore
                    val uri = target as Uri?
                    val name = consumer as String
                    outcome = try {
                        // This return leaves the try before outcome is set, so false goes back
                        // directly and the failure mapping below is skipped.
                        val document = store.findDocument(uri) ?: return false
                        val children = document.listFiles()
                        val length = children.size
                        var match: DocumentFile?
                        while (true) {
                            if (i >= length) {
                                match = null
                                break
                            }
                            match = children[i]
                            if (name == match.getName()) {
                                break
                            }
                            i++
                        }
                        if (match == null || !match.exists()) {
                            return true
                        }
                        // subject is cleared before suspending; this case never reads it again.
                        this.subject = null
                        this.hasSuspended = true
                        val deleted = DocumentStore.deleteEntry(store, match, name, this)
                        if (deleted === suspended) {
                            return suspended
                        }
                        deleted as Boolean
                    } catch (e: Throwable) {
                        ResultFailure(e)
                    }
                } else {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume the delete result arrives in result; a failure carried there
                    // becomes a ResultFailure and then false.
                    outcome = try {
                        ResultChecks.throwOnFailure(result)
                        result as Boolean
                    } catch (e: Throwable) {
                        ResultFailure(e)
                    }
                }
                // Any failure counts as false.
                if (outcome is ResultFailure) {
                    outcome = false
                }
                return outcome
            }
            // Case 8 handles one channel result taken from input. A result that is not Failed is
            // stored in the target ref and the run ends. A Closed result with a cause throws it.
            // Any other Failed result emits the last stored value to the collector, if there is
            // one, and then marks the ref DONE. Example: the ref holds 7 and a Closed result
            // without a cause arrives: 7 is emitted, then the ref becomes DONE.
            8 -> {
                val pending = this.input
                val hasSuspended = this.hasSuspended
                val ref: Ref.ObjectRef<Any?>
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ref = subject as Ref.ObjectRef<Any?>
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    ref = target as Ref.ObjectRef<Any?>
                    // Any value that is not Failed is just stored in ref. The rest of this
                    // body runs only for Failed results.
                    val failed = pending is Failed
                    if (!failed) {
                        ref.element = pending
                    }
                    val collector = consumer as StreamCollector
                    if (!failed) {
                        return unit
                    }
                    val closed: Closed?
                    if (pending is Closed) {
                        closed = pending
                    } else {
                        closed = null
                    }
                    val cause: Throwable?
                    if (closed != null) {
                        cause = closed.cause
                    } else {
                        cause = null
                    }
                    // A Closed result with a cause rethrows it and skips both the last emission
                    // and the DONE mark.
                    if (cause != null) {
                        throw cause
                    }
                    // Emit the last stored value before finishing.
                    val last = ref.element
                    if (last != null) {
                        // NULL stands for a stored null. A plain null in ref.element means
                        // nothing was stored, so nothing is emitted.
                        val value = if (last === NULL) null else last
                        // input is cleared before suspending; the resumed path reads only subject.
                        this.input = null
                        // Saving ref in subject lets the resumed run, which skips the setup, set
                        // DONE on the same ref.
                        this.subject = ref
                        this.hasSuspended = true
                        if (collector.emit(value, this) === suspended) {
                            return suspended
                        }
                    }
                }
                // Both ways out of a Failed result without a cause end here, after any final
                // emission has finished.
                ref.element = DONE
                return unit
            }
            // Case 9 reacts to one SharingCommand. START (ordinal 0) collects the upstream in
            // input into the shared flow and finishes when that collection does. STOP (1) does
            // nothing. STOP_AND_RESET_REPLAY_CACHE (2) resets the replay cache when consumer is
            // NO_VALUE and otherwise emits consumer with tryEmit.
            9 -> {
                val flow = target as SharedValueFlow
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                        return unit
                    }
                    error("call to 'resume' before 'invoke' with coroutine")
                } else {
                    ResultChecks.throwOnFailure(result)
                    val command = subject as SharingCommand
                    val ordinal = command.ordinal
                    if (ordinal == 0) {
                        val upstream = input as Stream
                        // subject, which holds the command, is cleared before the collection
                        // suspends.
                        this.subject = null
                        this.hasSuspended = true
                        if (upstream.collect(flow, this) === suspended) {
                            unit = suspended
                        }
                        return unit
                    }
                    if (ordinal == 1) {
                        return unit
                    }
                    if (ordinal == 2) {
                        if (consumer === NO_VALUE) {
                            flow.resetReplayCache()
                            return unit
                        }
                        flow.tryEmit(consumer)
                        return unit
                    }
                    // Any other ordinal is handed to noMatchingBranch.
                    Failures.noMatchingBranch()
                }
                return null
            }
            // Case 10 runs a ScopedBlock built from the lifecycle, the state, the receiver scope
            // and the block in consumer, inside withContext on Dispatchers.Main.immediate, and
            // finishes when the block does.
            10 -> {
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = subject as CoroutineScope?
                    val immediate = Dispatchers.Main.immediate
                    val block = ScopedBlock(
                        input as Lifecycle?, target as Lifecycle.State?, scope, consumer as Function2<Any?, Any?, Any?>?, null, 3
                    )
                    this.hasSuspended = true
                    if (CoroutineCalls.withContext(immediate, block, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            // Case 11 restores a saved list position once. It does nothing while the loaded flag
            // is true or while the layout snapshot's data is not ReadyData. Otherwise it scrolls
            // to the pair's item index and offset, but only when the index is above 0, and then
            // sets loaded.
            11 -> {
                val loaded = input as MutableState<Any?>
                val position = target as Pair<*, *>
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    if (loaded.value as Boolean || (subject as ListLayoutState).getSnapshot().data !is ReadyData) {
                        return unit
                    }
                    // Example: position (3, 12) scrolls to item 3 at offset 12 before setting
                    // loaded; position (0, 40) skips the scroll and only sets loaded, so an offset
                    // on item 0 is not applied.
                    if ((position.first as Number).toInt() > 0) {
                        val scrollState = consumer as ListScrollState
                        val index = (position.first as Number).toInt()
                        val offset = (position.second as Number).toInt()
                        this.hasSuspended = true
                        if (scrollState.scrollToItem(index, offset, this) === suspended) {
                            return suspended
                        }
                    }
                }
                // Reached only after the checks above have passed, so loaded stays false until the
                // data is ready and a later run can try again.
                loaded.value = true
                return unit
            }
            // Case 12 asks the platform selection behaviors for a suggested range for the current
            // text and selection. If the answer differs from the current range, it replaces the
            // selection of the selectable whose id is in idRef with one built from the new range.
            12 -> {
                val rangeRef = target as Ref.ObjectRef<Any?>
                val textRef = input as Ref.ObjectRef<Any?>
                val idRef = consumer as Ref.LongRef
                val controller = subject as SelectionManager
                val registry = controller.selectionRegistrar
                val hasSuspended = this.hasSuspended
                val range: PackedRange?
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                    range = result as PackedRange?
                } else {
                    ResultChecks.throwOnFailure(result)
                    val behaviors = controller.platformSelectionBehaviors
                    // Without them, range stays null and the selection is left unchanged.
                    if (behaviors == null) {
                        range = null
                    } else {
                        val text = textRef.element as CharSequence
                        val packed = (rangeRef.element as PackedRange).packed
                        this.hasSuspended = true
                        val pending: Any?
                        if (text.length == 0 || PackedRange.isCollapsed(packed)) {
                            pending = null
                        } else {
                            val request = SuggestSelectionLambda(packed, null, behaviors, text)
                            pending = CoroutineCalls.withContext(
                                behaviors.coroutineContext, SuggestSelectionCall(behaviors, request, null, 8), this
                            )
                        }
                        if (pending === suspended) {
                            return suspended
                        }
                        range = pending as PackedRange?
                    }
                }
                if (range != null) {
                    val packed = range.packed
                    // If the suggestion equals the current range, nothing is updated.
                    if (range != rangeRef.element) {
                        val entry = registry.selectableMap.get(idRef.element) as MultiWidgetSelectionDelegate?
                        if (entry != null && entry.getText() === textRef.element) {
                            val layout = entry.layoutResultCallback.invoke() as TextLayoutResult?
                            if (layout != null) {
                                // The packed range holds the start in the high and the end in the low 32 bits.
                                val start = (packed shr 32).toInt()
                                val startAnchor = AnchorInfo(
                                    TextLayoutUtils.directionAt(layout, start), start, idRef.element
                                )
                                // Example: packed (5L shl 32) or 9L gives start 5 and end 9, each
                                // anchored with the text direction at its offset.
                                val end = (packed and 0xffffffffL).toInt()
                                val id = idRef.element
                                val selection = Selection(
                                    startAnchor,
                                    AnchorInfo(TextLayoutUtils.directionAt(layout, end), end, id),
                                    false
                                )
                                // The new map holds only this selectable's selection, so it
                                // replaces every other entry in subselections.
                                val selections = MutableLongObjectMap<Any?>()
                                selections.put(id, selection)
                                registry.subselections.value = selections
                                controller.onSelectionChange.invoke(selection)
                                // The pending selection is cleared only after the listener has
                                // been notified.
                                controller.pendingSelection = null
                            }
                        }
                    }
                }
                return unit
            }
            // Case 13 runs ComposeUtils.detectGestures on the pointer scope with a GestureBlock.
            // The block gets the receiver scope, a new press tracker and the two callbacks held in
            // target and consumer.
            13 -> {
                val pointerScope = input as PointerInputScope
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = subject as CoroutineScope?
                    val tracker = PressGestureScopeImpl(pointerScope)
                    val gesture = GestureBlock(scope, tracker, target as Function3<Any?, Any?, Any?, Any?>?, consumer as Function1<Any?, Any?>?, null)
                    this.hasSuspended = true
                    if (ComposeUtils.detectGestures(pointerScope, gesture, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            // Case 14 runs one ParallelBlock inside coroutineScope. The block holds the pointer
            // scope, a watcher of the node's text state with the controller, a ControllerBlock
            // with the interaction source and a node callback, and a press tracker. coroutineScope
            // returns only after every child it started has finished.
            14 -> {
                val hasSuspended = this.hasSuspended
                if (hasSuspended) {
                    if (hasSuspended) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val node = subject as PlatformTextInputModifierNode
                    val textState = node.textState
                    val controller = input as TextInputController
                    val pointerScope = target as PointerInputScope?
                    val source = consumer as MutableInteractionSource?
                    val callback = NodeCallback(node, 11)
                    this.hasSuspended = true
                    val watcher = StateWatcher(textState, controller, null)
                    val block = ControllerBlock(source, controller, callback, 18)
                    val tracker = PressGestureScopeImpl(pointerScope)
                    val outcome = CoroutineCalls.coroutineScope(
                        ParallelBlock(pointerScope, watcher, block, tracker, null, 4), this
                    )
                    if (outcome === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            else -> {
                // The last case (15) records a config snapshot on the session info in subject and
                // runs a SessionBlock in runner.context, passing this coroutine's job along. It
                // then removes handle from the owner's sessions and rethrows any failure.
                val handle = consumer as SessionHandle?
                val owner = target as SessionOwner
                val runner = input as SessionRunner
                val hasSuspended = this.hasSuspended
                val failure: Throwable?
                if (hasSuspended) {
                    if (!hasSuspended) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A failure delivered on resume is caught here, so the removal below still
                    // runs.
                    failure = try {
                        ResultChecks.throwOnFailure(result)
                        null
                    } catch (e: Throwable) {
                        e
                    }
                } else {
                    // A failure in the initial result is thrown before the try, so it never
                    // reaches the removal below.
                    ResultChecks.throwOnFailure(result)
                    val info = (subject as Ref.ObjectRef<Any?>).element as SessionInfo?
                    if (info != null) {
                        // Only when the ref holds a SessionInfo; a null element skips the
                        // snapshot.
                        info.snapshot = ConfigSnapshot.capture(runner.config)
                    }
                    failure = try {
                        this.hasSuspended = true
                        val block = SessionBlock(runner, null)
                        val context = this.context
                        // context.job throws when the context has no Job; that is caught like any
                        // other failure, so the session is still removed.
                        val parentJob = context.job
                        val outcome = CoroutineCalls.withContext(
                            runner.context, ParallelBlock(runner, block, parentJob, null, 2), this
                        )
                        if (outcome === suspended) {
                            return suspended
                        }
                        null
                    } catch (e: Throwable) {
                        e
                    }
                }
                // The session is removed whether the block finished or failed.
                owner.getSessions().remove(handle)
                if (failure != null) {
                    // Rethrown only after the removal, so the caller sees the original failure.
                    throw failure
                }
                return unit
            }
        }
    }

    /**
     * A first argument typed Ref.ObjectRef<Any?>? makes overload resolution pick this constructor, which
     * stores it in target. The next constructor stores its first argument in input. Cases 4 and 8
     * rely on this to find their ref in target.
     */
    constructor(ref: Ref.ObjectRef<Any?>?, consumer: Any?, completion: Continuation<Any?>?, caseIndex: Byte) : super(2, completion) {
        this.caseIndex = caseIndex
        target = ref
        this.consumer = consumer
    }

    /**
     * Stores its first three arguments in input, target and consumer; subject stays null until
     * create fills it from the receiver.
     */
    constructor(input: Any?, target: Any?, consumer: Any?, completion: Continuation<Any?>?, caseIndex: Byte) : super(2, completion) {
        this.caseIndex = caseIndex
        this.input = input
        this.target = target
        this.consumer = consumer
    }

    /**
     * Same fields as the next constructor, but input comes last. A fourth argument typed
     * MutableState? makes overload resolution prefer this constructor, which stores it in
     * input, as cases 2 and 11 do. The next constructor stores its fourth argument in consumer, so
     * the static type of that argument decides which field it lands in.
     */
    constructor(
        subject: Any?,
        target: Any?,
        consumer: Any?,
        input: MutableState<Any?>?,
        completion: Continuation<Any?>?,
        caseIndex: Byte
    ) : super(2, completion) {
        this.caseIndex = caseIndex
        this.subject = subject
        this.target = target
        this.consumer = consumer
        this.input = input
    }

    /**
     * Stores its values in the order subject, input, target, consumer, the order cases 0, 3, 12,
     * 14 and 15 pass them in. A fourth argument that is not typed MutableState resolves to this
     * constructor.
     */
    constructor(
        subject: Any?,
        input: Any?,
        target: Any?,
        consumer: Any?,
        completion: Continuation<Any?>?,
        caseIndex: Byte
    ) : super(2, completion) {
        this.caseIndex = caseIndex
        this.subject = subject
        this.input = input
        this.target = target
        this.consumer = consumer
    }
}
