/*
 * Runs one of many small suspending actions as a two-argument suspend lambda: caseIndex picks the
 * action, and whereUr holds the object it works on. Each call to invoke builds a fresh instance,
 * through create or, for case 12, directly, and starts it with invokeSuspend(Unit). On its first
 * entry a step does its work and passes this instance as the continuation to one suspending call.
 * The invoked flag is set just before that call, so a later resume takes the finishing branch,
 * which rethrows a failed result and returns Unit. Case 0 is different: it uses invoked as a
 * setting copied from its constructor.
 */
package unnamed

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import com.example.research.ReSearchApplication
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Extends SuspendLambdaBase with arity 2, so invoke receives the receiver and the caller's
 * continuation as untyped values and casts them for each case.
 */
class ActionCoroutine2 : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
  /**
   * Chooses the branch in invoke, create and invokeSuspend; create copies it to the new instance
   * and turns any value outside 0 to 17 into 18.
   */
  @JvmField
  val caseIndex: Byte

  /**
   * The object the chosen action works on; create casts it to the type its case expects, so an
   * object of the wrong type throws ClassCastException there.
   */
  @JvmField
  val whereUr: Any?

  @JvmField
  var invoked: Boolean = false

  /**
   * Always builds a case 0 instance; here invoked comes from the caller and decides whether the
   * state flow is updated, rather than marking a step that has started.
   */
  constructor(
    invoked: Boolean,
    state: MutableStateFlow<Any?>,
    completion: Continuation<Any?>?
  ) : super(2, completion) {
    this.caseIndex = 0
    this.invoked = invoked
    this.whereUr = state
  }

  /**
   * Builds a step for the given case with invoked still false, so the first invokeSuspend runs the
   * action's opening step.
   */
  constructor(
    caseIndex: Byte,
    completion: Continuation<Any?>?,
    whereUr: Any?
  ) : super(2, completion) {
    this.caseIndex = caseIndex
    this.whereUr = whereUr
  }

  /**
   * Each call starts a fresh copy, so this instance's invoked flag is never reused; create ignores
   * the receiver in every case except 12, where it must be an Offset.
   */
  override fun invoke(receiver: Any?, continuation: Any?): Any? {
    val unit: Any = Unit
    return when (caseIndex.toInt()) {
      // Case 0 returns Unit without looking at what invokeSuspend returned.
      0 -> {
        val scope = receiver as CoroutineScope
        (create(continuation as Continuation<Any?>, scope) as ActionCoroutine2).invokeSuspend(unit)
        unit
      }
      2 -> {
        val collector = receiver as StreamCollector
        (create(continuation as Continuation<Any?>, collector) as ActionCoroutine2).invokeSuspend(unit)
      }
      // The first step of case 4 always returns COROUTINE_SUSPENDED, and invoke reports that same
      // marker directly.
      4 -> {
        val scope = receiver as CoroutineScope
        (create(continuation as Continuation<Any?>, scope) as ActionCoroutine2).invokeSuspend(unit)
        COROUTINE_SUSPENDED
      }
      // Case 12 builds its step without create; the Offset's packed value is read only as a cast
      // check and is then dropped.
      12 -> {
        (receiver as Offset).packedValue
        val completion = continuation as Continuation<Any?>
        ActionCoroutine2(12, completion, whereUr as SelectionModel).invokeSuspend(unit)
      }
      else -> {
        // Other cases pass on whatever invokeSuspend returns: Unit, COROUTINE_SUSPENDED or, for
        // case 10, the value of coroutineScope.
        val scope = receiver as CoroutineScope
        (create(continuation as Continuation<Any?>, scope) as ActionCoroutine2).invokeSuspend(unit)
      }
    }
  }

  /**
   * Makes the per-call copy with the same caseIndex and target and a new completion; invoked goes
   * back to false, except in case 0, where the configured flag is copied. Example: an instance
   * with caseIndex 7 yields a new case 7 step that holds the same SheetState.
   */
  override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
    val target = whereUr
    return when (caseIndex.toInt()) {
      0 -> ActionCoroutine2(invoked, target as MutableStateFlow<Any?>, completion)
      1 -> ActionCoroutine2(1, completion, target as SnapshotSource)
      2 -> ActionCoroutine2(2, completion, target as Loader)
      3 -> ActionCoroutine2(3, completion, target as PanelModel)
      4 -> ActionCoroutine2(4, completion, target as StateRelay)
      5 -> ActionCoroutine2(5, completion, target as ValueSink)
      6 -> ActionCoroutine2(6, completion, target as Job)
      7 -> ActionCoroutine2(7, completion, target as SheetState)
      8 -> ActionCoroutine2(8, completion, target as DragModel)
      9 -> ActionCoroutine2(9, completion, target as AnimatedValue)
      10 -> ActionCoroutine2(10, completion, target as PagerModel)
      11 -> ActionCoroutine2(11, completion, target as ReSearchApplication)
      12 -> {
        val step = ActionCoroutine2(12, completion, target as SelectionModel)
        // The value must be an Offset, but it is not stored.
        value as Offset
        step
      }
      13 -> ActionCoroutine2(13, completion, target as CounterModel)
      14 -> ActionCoroutine2(14, completion, target as TouchModel)
      15 -> ActionCoroutine2(15, completion, target as PendingWork)
      16 -> ActionCoroutine2(16, completion, target as QueueModel)
      17 -> ActionCoroutine2(17, completion, target as GridModel)
      else -> ActionCoroutine2(18, completion, target as CacheModel)
    }
  }

  /**
   * Entered once to start and again on each resume; every step calls throwOnFailure first, so an
   * exception delivered on resume is rethrown here.
   */
  override fun invokeSuspend(result: Any?): Any? {
    val unit: Any = Unit
    val target = whereUr
    val suspended: Any = COROUTINE_SUSPENDED
    return when (caseIndex.toInt()) {
      0 -> {
        // Case 0 never suspends: it applies StateAction(25) through MutableStateFlow.update only
        // when the constructor flag was true, then returns Unit.
        ResultChecks.throwOnFailure(result)
        if (invoked) {
          (target as MutableStateFlow<Any?>).update(StateAction(25))
        }
        unit
      }
      1 -> {
        val model = target as SnapshotSource
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          // Builds a snapshot flow over the model, passes it to FlowOps.drop with count 1 and
          // collects it with a handler wrapped around the model; invoked is set before collect, so
          // the resume branch runs once collection ends.
          val changes = FlowOps.drop(snapshotFlow(SnapshotReader(model, 10)), 1)
          val handler = ValueHandler(model, 3)
          invoked = true
          val value = changes.collect(HandlerCollector(handler, 4), this)
          if (value === suspended) suspended else unit
        }
      }
      2 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val loader = target as Loader
          invoked = true
          if (loader.load(this) === suspended) suspended else unit
        }
      }
      3 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          // Three mutable integer cells go to PanelObserver, which gives it state that lasts
          // across emissions of the panel's interactions flow.
          val first = Ref.IntRef()
          val second = Ref.IntRef()
          val third = Ref.IntRef()
          val panel = target as PanelModel
          val state = panel.holder.interactions
          val observer = PanelObserver(first, second, third, panel, 1)
          invoked = true
          FlowUtils.collect(state, observer, this)
          // Returns COROUTINE_SUSPENDED whatever FlowUtils.collect returned; a later resume
          // finishes with Unit.
          suspended
        }
      }
      4 -> {
        // In case 4 a resume, which comes after its collection of relay.source ends, goes to
        // Failures.unreachable rather than returning Unit.
        if (invoked) {
          if (!invoked) {
            error("call to 'resume' before 'invoke' with coroutine")
          } else {
            ResultChecks.throwOnFailure(result)
            Failures.unreachable()
          }
          null
        } else {
          ResultChecks.throwOnFailure(result)
          val relay = target as StateRelay
          val source = relay.source
          val handler = ValueHandler(relay, 5)
          invoked = true
          source.collect(handler, this)
          suspended
        }
      }
      5 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val sink = target as ValueSink
          invoked = true
          // Emits Signals.DEFAULT into the sink and finishes with Unit once the emit completes,
          // either at once or on resume.
          val value = sink.emit(Signals.DEFAULT, this)
          if (value === suspended) suspended else unit
        }
      }
      6 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val handle = target as Job
          invoked = true
          // Cancels the job and waits for it to complete before this step finishes.
          if (Jobs.cancelAndJoin(handle, null, this) === suspended) suspended else unit
        }
      }
      7 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          // Animates the sheet's AnimatedValue toward 0f, using the spring built on the next line
          // and a ValueListener.
          val animation = (target as SheetState).animation as AnimatedValue
          val start: Any = 0.0f
          val spring = Springs.spring(0.0f, 400.0f, 0.5f, 1)
          invoked = true
          if (Animations.animateValue(animation, start, spring, ValueListener(15), this) === suspended) suspended else unit
        }
      }
      8 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val position = (target as DragModel).position
          val start: Any = 0.0f
          invoked = true
          // Cases 8 and 9 both animate toward 0f through AnimatedValue.animateTo, with the
          // optional arguments left null.
          if (AnimatedValue.animateTo(position, start, null, null, this, 14) === suspended) suspended else unit
        }
      }
      9 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val animated = target as AnimatedValue
          val start: Any = 0.0f
          invoked = true
          if (AnimatedValue.animateTo(animated, start, null, null, this, 14) === suspended) suspended else unit
        }
      }
      10 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            // Unlike the other cases, a resume returns CoroutineCalls.coroutineScope's result instead of Unit.
            result
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val controller = (target as PagerModel).controller
          invoked = true
          // On the first entry the value of coroutineScope is returned as it is, either
          // COROUTINE_SUSPENDED or the block's own result.
          CoroutineCalls.coroutineScope(ScopedBlock(29, null, controller), this)
        }
      }
      11 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val store = (target as ReSearchApplication).store()
          invoked = true
          // Refreshes the store taken from the application and finishes with Unit once refresh
          // completes.
          if (store.refresh(this) === suspended) suspended else unit
        }
      }
      12 -> {
        val selectionModel = target as SelectionModel
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          // If there is no current selection, or the model has no mover, the step ends with Unit
          // at once and invoked stays false.
          val selection = selectionModel.current()
          if (selection != null) {
            val anchor = selection.first as Anchor
            // Example: a selection pair of an anchor and an Offset moves that anchor to the
            // Offset's packed position; if moveTo completes without suspending, control falls
            // through to Unit.
            val position = (selection.second as Offset).packedValue
            val mover = selectionModel.mover
            if (mover != null) {
              invoked = true
              val value = mover.moveTo(anchor, position, this)
              if (value === suspended) {
                return suspended
              }
            }
          }
          unit
        }
      }
      13 -> {
        val counterModel = target as CounterModel
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          // The counter starts at 1 and is shared with CounterReader, which forms the snapshot
          // flow; CounterBlock is run for the values that FlowOps.collectLatest passes on.
          val counter = Ref.IntRef()
          counter.element = 1
          val changes = snapshotFlow(CounterReader(counterModel, counter, 13))
          val block = CounterBlock(counterModel, null)
          invoked = true
          if (FlowOps.collectLatest(changes, block, this) === suspended) suspended else unit
        }
      }
      14 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val offset = (target as TouchModel).offset
          // Packed unspecified offset (both halves NaN).
          val unspecified = Offset.Unspecified
          invoked = true
          // The continuation is the first argument to snapTo and the unspecified offset the
          // second.
          if (offset.snapTo(this, unspecified) === suspended) suspended else unit
        }
      }
      15 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val work = target as PendingWork
          invoked = true
          // Waits on the pending work, ignores its value and finishes with Unit.
          if (work.await(this) === suspended) suspended else unit
        }
      }
      16 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val queue = target as QueueModel
          invoked = true
          // The holder starts null and lets StateWatcher keep an object across emissions of the
          // queue's interactions flow; as in cases 3 and 17, the step returns COROUTINE_SUSPENDED
          // without checking what collect returned.
          val holder = Ref.ObjectRef<Any?>()
          FlowUtils.collect(queue.holder.interactions, StateWatcher(holder, queue, 4), this)
          suspended
        }
      }
      17 -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val counter = Ref.IntRef()
          val grid = target as GridModel
          val state = grid.holder.interactions
          // A single counter cell gives the grid's StateWatcher state that lasts across emissions.
          val watcher = StateWatcher(counter, grid, 12)
          invoked = true
          FlowUtils.collect(state, watcher, this)
          suspended
        }
      }
      else -> {
        if (invoked) {
          if (invoked) {
            ResultChecks.throwOnFailure(result)
            unit
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val cache = target as CacheModel
          invoked = true
          // Any caseIndex above 17 lands here with a CacheModel target and finishes once execute
          // completes.
          if (cache.execute(this) === suspended) suspended else unit
        }
      }
    }
  }
}
