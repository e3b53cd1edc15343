/*
 * Runs many unrelated two-argument suspend bodies from one SuspendLambda subclass, with the byte
 * kind choosing the body in invoke, create and invokeSuspend alike. A call to invoke never runs on
 * the receiving instance: it asks create for a fresh copy, which either keeps the captured
 * receiver or takes the lambda parameter as receiver, and then starts that copy with a successful
 * Unit result. Each invokeSuspend branch is a small state machine driven by started. On first
 * entry it reads receiver and argument, sets started and makes one suspending call with itself as
 * continuation. On a later resume it unwraps the delivered result and finishes. Some kinds clear
 * receiver or reuse it for their own state while suspended.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import android.net.Uri
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.datastore.preferences.core.MutablePreferences
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive

/**
 * Shared body of several two-argument suspend lambdas; [kind] selects which one runs.
 * [receiver] holds the first captured value or the lambda parameter, [argument] the second captured value.
 */
class CoroutineBody : SuspendLambda, Function2<Any?, Any?, Any?> {
  /**
   * Chooses the branch in invoke, create and invokeSuspend. Values 0 to 28 each have their own
   * invokeSuspend branch, and any other value runs the final else branch, which create always
   * labels 29.
   */
  @JvmField val kind: Byte
  /**
   * Mutable because create may set it to the lambda parameter after construction. Kinds 10, 11, 20
   * and 21 set it to null before suspending, and the else branch replaces it with the launched Job
   * so the resumed call can cancel that job.
   */
  @JvmField var receiver: Any? = null
  /**
   * Passed unchanged into every copy that create builds, so all copies of one lambda share it.
   */
  @JvmField val argument: Any?
  @JvmField var started: Boolean = false

  /**
   * Used by create for kinds that keep the captured receiver; the arity passed to super is 2,
   * matching Function2.
   */
  constructor(receiver: Any?, argument: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
    this.kind = kind
    this.receiver = receiver
    this.argument = argument
  }

  /**
   * Leaves receiver null; create assigns it afterwards for kinds that take the lambda parameter.
   */
  constructor(kind: Byte, completion: Continuation<Any?>?, argument: Any?) : super(2, completion) {
    this.kind = kind
    this.argument = argument
  }

  /**
   * p2 is the caller's continuation. Building a fresh copy through create keeps the captured
   * instance's started and receiver untouched, so the same lambda can be invoked again. For kinds
   * 3, 5 and 27 the body's own return value is dropped and the caller always sees a suspension.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val kind = this.kind
    val suspended = COROUTINE_SUSPENDED
    val unit = Result.success(Unit)
    return when (kind.toInt()) {
      // Kind 3 reaches Failures.unreachable() once its waiter resumes, so no real result exists to
      // pass back.
      3 -> {
        (this.create(p1, p2 as Continuation<*>) as CoroutineBody).invokeSuspend(unit)
        suspended
      }
      // These bodies never complete normally.
      5, 27 -> {
        (this.create(p1, p2 as Continuation<*>) as CoroutineBody).invokeSuspend(unit)
        suspended
      }
      else -> (this.create(p1, p2 as Continuation<*>) as CoroutineBody).invokeSuspend(unit)
    }
  }

  /**
   * Example: with kind 8 and value v, the copy has receiver v; with kind 17 the copy keeps this
   * receiver; with kind 40 the copy becomes kind 29 with receiver v.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    return when (kind.toInt()) {
      // These kinds take the lambda parameter as their receiver.
      3, 4, 8, 10, 11, 13, 15, 20, 21, 22 -> {
        val copy = CoroutineBody(kind, completion as Continuation<Any?>, argument)
        copy.receiver = value
        copy
      }
      in 0..28 -> CoroutineBody(receiver, argument, completion as Continuation<Any?>, kind)
      else -> {
        // The scope for the else branch comes from the lambda parameter, so it has to land in
        // receiver here.
        val copy = CoroutineBody(29, completion as Continuation<Any?>, argument)
        copy.receiver = value
        copy
      }
    } as Continuation<Unit>
  }

  /**
   * started false means first entry; started true means a resume, where result carries the
   * suspended call's value or failure and getOrThrow rethrows that failure. Setting started before
   * each suspending call is what routes the next resume to the second path.
   */
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    when (kind.toInt()) {
      0 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val sink = receiver as Sink
          val interaction = argument as Interaction
          started = true
          // Returns Unit when emit finishes at once. A resume only rethrows a failure from emit.
          if (sink.emit(interaction, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      // Same steps as kind 0: emits the argument Interaction into the receiver Sink.
      1 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val sink = receiver as Sink
          val interaction = argument as Interaction
          started = true
          if (sink.emit(interaction, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      2 -> {
        val present = Presets.present
        val absent = Presets.absent
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          // A null receiver selects Presets.absent, and any non-null receiver selects
          // Presets.present.
          val request = if (receiver == null) PresetRequest(absent) else PresetRequest(present)
          // The controller is read from the ObjectRef at this point, so it is whatever the ref
          // held when the body started.
          val controller = (argument as Ref.ObjectRef<Any?>).element as PresetController
          started = true
          val lock = controller.lock
          val task = PairTask(controller, request, null, 4)
          // The PairTask runs under the controller's lock at MutatePriority.Default inside a
          // coroutineScope, so this body waits for it and for any children it starts.
          val outcome = CoroutineCalls.coroutineScope(PriorityTask(MutatePriority.Default, lock, task, null, 2), this)
          if (outcome === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      3 -> {
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          result.getOrThrow()
        } else {
          result.getOrThrow()
          val session = receiver
          val host = argument as InputSessionHost
          started = true
          // The waiter is built on the intercepted continuation, so it resumes on this coroutine's
          // dispatcher. It is registered before the input starts so the cancellation handler can
          // be attached right after.
          val waiter = CancellableWaiter(1, intercepted())
          waiter.initCancellability()
          val textInput = host.textInput
          // Start is sent to the command channel before the new TextInputSession is stored.
          // Cancellation later hands the session and host to CancelAction.
          textInput.commands.send(TextInputCommand.StartInput)
          textInput.session.set(TextInputSession())
          waiter.invokeOnCancellation(CancelAction(session, host, 1))
          if (waiter.getResult() === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // Any resume of this body, normal or after the waiter, ends in Failures.unreachable().
        Failures.unreachable()
        return null
      }
      4 -> {
        val scope: CoroutineScope
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          // On a resume after a frame, the position check runs here first, because inside the loop
          // that check follows awaitFrame and the loop restarts at the isActive test.
          scope = receiver as CoroutineScope
          result.getOrThrow()
          val popup = argument as PopupLayout
          val location = popup.locationOnScreen
          if (popup.isAttachedToWindow) {
            // The locationOnScreen array first holds the previously known position and is then
            // overwritten by the host's current one. Example: stored (10, 20), host now at (10,
            // 25), so updatePosition runs.
            val x = location[0]
            val y = location[1]
            popup.hostView.getLocationOnScreen(location)
            if (x != location[0] || y != location[1]) {
              popup.updatePosition()
            }
          }
        } else {
          result.getOrThrow()
          scope = receiver as CoroutineScope
        }
        // Checks the popup's screen position once per frame while the scope is active.
        while (true) {
          if (!scope.isActive) {
            return Unit
          }
          // A new frame callback is made on each pass and handed to the frame clock of the current
          // context.
          val frameAction = FrameLambda(17)
          started = true
          val frameContext = context
          // A context carrying InfiniteAnimationPolicy.Key is reported through Failures.frameOverridden()
          // and ends the loop, so the body returns null instead of Unit.
          if (frameContext[InfiniteAnimationPolicy.Key] != null) {
            Failures.frameOverridden()
            break
          }
          if (FrameClocks.clockOf(frameContext).awaitFrame(frameAction, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
          val popup = argument as PopupLayout
          val location = popup.locationOnScreen
          if (!popup.isAttachedToWindow) {
            continue
          }
          val x = location[0]
          val y = location[1]
          popup.hostView.getLocationOnScreen(location)
          if (x == location[0] && y == location[1]) {
            continue
          }
          popup.updatePosition()
        }
        return null
      }
      5 -> {
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
          } else {
            result.getOrThrow()
            Failures.unreachable()
          }
          return null
        } else {
          result.getOrThrow()
          val stream = receiver as Stream
          val collector = EventCollector(argument as EventTarget)
          started = true
          // The collector wraps the argument EventTarget. This body returns COROUTINE_SUSPENDED
          // after collect, whatever collect returned.
          stream.collect(collector, this)
        }
        return COROUTINE_SUSPENDED
      }
      6 -> {
        val toggle = receiver as Toggle
        val lock = argument as InputLock
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          result.getOrThrow()
        } else {
          result.getOrThrow()
          // The lock is taken at PreventUserInput priority only when the toggle is enabled at
          // start. When it is disabled, the body goes straight to the release check.
          if (toggle.isEnabled()) {
            started = true
            if (lock.acquire(MutatePriority.PreventUserInput, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
        }
        // Covers the toggle being turned off while the lock was awaited. Example: enabled at
        // start, acquire suspends, toggle disabled meanwhile, so on resume the lock is held and is
        // released.
        if (lock.isHeld() && !toggle.isEnabled()) {
          lock.release()
        }
        return Unit
      }
      7 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val source = receiver as ReceiveChannel<Any?>
          val target = argument as StreamCollector
          started = true
          // Moves items from the receiver channel into the argument collector; the result of a
          // finished transfer is not used.
          if (Transfers.transfer(source, target, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      8 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val collector = receiver as StreamCollector
          // Starts at Int.MIN_VALUE and is shared with TrackingCollector alongside the downstream
          // collector.
          val last = Ref.IntRef()
          last.element = Int.MIN_VALUE
          val state = (argument as StateHolder).state
          val filter = FilterLambda(2, null, 0)
          // Collection reads the holder's state through FilterLambda before TrackingCollector sees
          // any value.
          val stream = FilteredStream(state, filter, 2)
          val tracker = TrackingCollector(last, collector)
          started = true
          if (stream.collect(tracker, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      9 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val stream = receiver as Stream
          val forwarding = ForwardingCollector(argument, 1)
          started = true
          // Unlike kind 8, this IntRef keeps its default of 0, and the collector gets the
          // forwarding collector first.
          val last = Ref.IntRef()
          if (stream.collect(TrackingCollector(forwarding, last), this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      10 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val emitter = receiver as ProducerScope<Any?>
          val producer = argument as StreamProducer
          // Clearing receiver before suspending means this instance no longer points at the
          // producer scope while produce runs.
          receiver = null
          started = true
          if (producer.produce(emitter, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      11 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val collector = receiver as StreamCollector
          val producer = argument as StreamProducer
          // Same clearing as kind 10; the collector reaches emitAll only through the local
          // variable.
          receiver = null
          started = true
          if (producer.emitAll(collector, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      12 -> {
        val panel = receiver as SlidingPanel
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          result.getOrThrow()
        } else {
          result.getOrThrow()
          val animator = panel.animator
          started = true
          // Animates to the negated current offset. Example: offset 120 gives target -120.
          if (animator.animateTo(0.0f - animator.offset, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // Reached only after the animation returned or resumed without failure, because a failure
        // is rethrown by getOrThrow before this point. The panel is hidden and then the Runnable
        // runs.
        panel.state.visible.value = false
        (argument as Runnable).run()
        return Unit
      }
      13 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val scope = receiver as MutablePreferences
          val store = SharedStore.INSTANCE
          val list = argument as List<*>
          started = true
          // The argument list and the receiver MutablePreferences are passed to the shared store's
          // sync.
          if (store.sync(list, scope, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      14 -> {
        var value: Any? = null
        if (started) {
          if (started) {
            value = result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
          }
        } else {
          result.getOrThrow()
          val block = receiver as Function2<Any?, Any?, Any?>
          val input = (argument as PendingCall).argument
          started = true
          // Whatever the block returns is returned unchanged, COROUTINE_SUSPENDED included. On
          // resume, the block's resumed value is returned.
          value = block.invoke(input, this)
        }
        return value
      }
      15 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val request = receiver as Any
          val handler = argument as RequestHandler
          started = true
          // The lambda parameter is the request, so each invoke can carry a different one to the
          // same handler.
          if (handler.handle(request, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      16 -> {
        // Any failure while looking up the document counts as empty.
        var empty = true
        val info: Any?
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          info = try {
            result.getOrThrow()
          } catch (e: Exception) {
            return empty
          }
        } else {
          result.getOrThrow()
          // A throw from describe and a failed resume both return true through the catch blocks.
          info = try {
            val uri = argument as Uri
            started = true
            Documents.describe(uri, this)
          } catch (e: Exception) {
            return empty
          }
          if (info === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // A null or nonexistent document counts as not empty; only an existing document of size 0
        // is empty. If exists() or length() throws, the result stays true.
        try {
          val document = info as DocumentFile?
          empty = document != null && document.exists() && document.length() == 0L
        } catch (e: Exception) {
        }
        return empty
      }
      17 -> {
        val repository = receiver as FeedRepository
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          // The repository is marked loading before the refresh starts. RefreshTask gets this body
          // as its completion, so the refresh's suspension and resume pass through here.
          repository.state.updateState(null, LoadingState.INSTANCE)
          val list = argument as List<*>
          started = true
          if (RefreshTask(repository, list, this).invokeSuspend(Result.success(Unit)) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      18 -> {
        val stored: Any?
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          stored = result.getOrThrow()
        } else {
          result.getOrThrow()
          val subscriptions = ((receiver as FeedRepository).store as FeedStore).subscriptions
          started = true
          // Takes only the first value of the subscriptions flow, so later changes are not seen.
          stored = FlowOps.first(subscriptions, this)
          if (stored === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // When argument is null, every enabled subscription is returned as stored.
        val enabled = (stored as Iterable<*>).filter { (it as Subscription).enabled }
        var output: Any? = enabled
        val requested = argument as List<*>?
        if (requested != null) {
          // Requested URLs are compared after normalization on both sides. Kept items keep the
          // stored order, not the requested order, and carry the normalized URL. Example:
          // requested [u] and enabled [s1 with url u, s2 with another url] give [s1 with
          // normalized u].
          val keys = requested.mapTo(LinkedHashSet()) { Subscription.normalizeUrl(it as String) }
          output = enabled.mapNotNull { item ->
            val subscription = item as Subscription
            if (!keys.contains(Subscription.normalizeUrl(subscription.url))) {
              null
            } else {
              subscription.copy(url = Subscription.normalizeUrl(subscription.url))
            }
          }
        }
        return output
      }
      19 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          // Values read through StateReader from receiver are each passed to StateWriter with
          // receiver and argument; collection ends only when the flow does.
          val source = snapshotFlow(StateReader(receiver, 5)).asStream()
          val writer = StateWriter(receiver, argument, 1)
          started = true
          if (source.collect(writer, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      20 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val stream = argument as Stream
          // The forwarding collector captures receiver before the field is cleared, so the value
          // lives only in the collector from then on.
          val forwarding = ForwardingCollector(receiver, 6)
          receiver = null
          started = true
          if (stream.collect(forwarding, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      21 -> {
        val request = argument as ResultMerger
        val results: Any?
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          results = result.getOrThrow()
        } else {
          result.getOrThrow()
          val scope = receiver as CoroutineScope
          // Starts one async SourceSearchTask per source in the receiver scope, passing each
          // source's index. awaitAll gives results in source order, and a failure in any task
          // fails the whole call on resume.
          val pending = request.sources.map { indexed ->
            CoroutineCalls.async(scope, null, SourceSearchTask(indexed.value, request, indexed.index, null, 0), 3)
          }
          receiver = null
          started = true
          results = Awaits.awaitAll(pending, this)
          if (results === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // Sources whose task produced null add no articles and no cursors.
        val found = (results as Iterable<*>).filterNotNull()
        // Each article is tagged with the index of the source it came from.
        val scored = found.flatMap { item ->
          val triple = item as Triple<*, *, *>
          val index = (triple.first as Number).toInt()
          val source = triple.second as IndexSource
          (triple.third as SearchResult).articles.map { article ->
            var name = source.display.text
            // A blank display text falls back to the source's name.
            if (name.isBlank()) {
              name = source.name
            }
            Pair(index, article.withSource(name, source.sourceId))
          }
        }
        // Locale.ROOT keeps lower-casing independent of the device language. The normalized query
        // and its tokens drive RelevanceComparator.
        val query = QueryText.normalize(request.query).lowercase(Locale.ROOT).trim()
        val ranked = QueryText.rank(scored.map { it.second }, RelevanceComparator(query, QueryText.tokenize(query)))
        // Duplicates are matched on link, title and timestamp, and the first one in ranked order
        // is kept. Example: two sources returning the same article yield one entry, the
        // higher-ranked one.
        val seen = HashSet<Triple<String, String, Long>>()
        val unique = ArrayList<SourceEntry>()
        for (article in ranked as List<SourceEntry>) {
          if (seen.add(Triple(article.link, article.title, article.timestamp))) {
            unique.add(article)
          }
        }
        // Every scored article, duplicates included, is recorded in request.seen under its own
        // source index.
        for ((index, article) in scored) {
          request.seen.add(EntryKey(index, article.timestamp, article.title))
        }
        // Each cursor is tagged with its source index so the next page knows which source it
        // continues.
        val errors = found.flatMap { item ->
          val triple = item as Triple<*, *, *>
          val index = (triple.first as Number).toInt()
          (triple.third as SearchResult).cursors.map { SourceCursor(index, it) }
        }
        // The next key holds where each source goes on (read back by ResultMerger as SourceCursors);
        // it is null once every source is read to its end, never empty.
        return SearchPage(unique, if (errors.isEmpty()) null else Batch(errors), Int.MIN_VALUE, Int.MIN_VALUE)
      }
      22 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val handler = (argument as Session).handler
          started = true
          // PairTask gets the handler and the lambda parameter and runs on the handler's
          // SerialExecutor, so it runs in that queue's order.
          val outcome = (handler.queue as SerialExecutor).execute(PairTask(handler, receiver, null, 5), this)
          if (outcome === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      23 -> {
        val content: Any?
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          content = try {
            result.getOrThrow()
          } catch (e: Exception) {
            // A failure delivered on resume becomes a LoadError rather than being thrown.
            return LoadError("Failed to load article", e)
          }
        } else {
          result.getOrThrow()
          content = try {
            val source = (receiver as ArticleLoader).source
            val article = argument as SourceEntry
            val link = article.link
            val timestamp = article.timestamp
            val feedId = article.feedId
            started = true
            source.loadArticle(link, timestamp, feedId, this)
          } catch (e: Exception) {
            return LoadError("Failed to load article", e)
          }
          if (content === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        return try {
          // A null result means the source has no such article, which is reported apart from a
          // load failure.
          val text = content as String?
          if (text != null) {
            Loaded(text)
          } else {
            LoadError("Article not found", null)
          }
        } catch (e: Exception) {
          LoadError("Failed to load article", e)
        }
      }
      24 -> {
        val loader = argument as ArticleLoader
        val query = receiver as String
        val outcome: Any?
        if (started) {
          if (started) {
            outcome = result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            outcome = null
          }
        } else {
          result.getOrThrow()
          // A blank query returns Loaded(EmptyResults) at once without suspending or setting
          // started.
          if (query.isBlank()) {
            outcome = Loaded(EmptyResults.INSTANCE)
          } else {
            // Only enabled sources are searched. SearchTask runs with this body as completion, and
            // its return value, which may be COROUTINE_SUSPENDED, is passed straight back.
            val enabled = (loader.sources.value as Iterable<*>).filter { (it as IndexSource).enabled }
            val normalized = QueryText.normalize(query)
            started = true
            outcome = SearchTask(loader, enabled, normalized, this, 1).invokeSuspend(Result.success(Unit))
          }
        }
        return outcome
      }
      25 -> {
        var value: Any? = null
        if (started) {
          if (started) {
            value = result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
          }
        } else {
          result.getOrThrow()
          val source = snapshotFlow(ValueReader(receiver, argument, 1))
          val matcher = ValueMatcher(2, null, 0)
          started = true
          // Returns the first snapshot value that ValueMatcher accepts, or COROUTINE_SUSPENDED
          // while waiting.
          value = FlowOps.first(source, matcher, this)
        }
        return value
      }
      26 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          // distinctUntilChanged keeps consecutive equal readings from reaching the collector.
          val stream = snapshotFlow(StateReader(receiver, 0)).distinctUntilChanged().asStream()
          val forwarding = ForwardingCollector(argument, 9)
          started = true
          if (stream.collect(forwarding, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      27 -> {
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          result.getOrThrow()
        } else {
          result.getOrThrow()
          val stream = receiver as Stream
          val forwarding = ForwardingCollector(argument, 10)
          started = true
          if (stream.collect(forwarding, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // A resume without failure ends in Failures.unreachable().
        Failures.unreachable()
        return null
      }
      28 -> {
        var returnValue: Any? = Unit
        if (started) {
          if (started) {
            result.getOrThrow()
          } else {
            error("call to 'resume' before 'invoke' with coroutine")
            returnValue = null
          }
        } else {
          result.getOrThrow()
          val mutator = (receiver as MutatorHolder).mutator
          val block = argument as Function2<Any?, Any?, Any?>
          started = true
          // Runs the argument block through the holder's mutator at UserInput priority.
          if (mutator.mutate(MutatePriority.UserInput, block, this) === COROUTINE_SUSPENDED) {
            returnValue = COROUTINE_SUSPENDED
          }
        }
        return returnValue
      }
      else -> {
        // A background job runs while the work is awaited and is cancelled afterwards.
        val job: Job
        val value: Any?
        if (started) {
          if (!started) {
            error("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          job = receiver as Job
          value = try {
            result.getOrThrow()
          } catch (e: Throwable) {
            job.cancel(null)
            throw e
          }
        } else {
          result.getOrThrow()
          // The job runs KeepAliveTask in the receiver scope. Replacing receiver with the job
          // below lets a later resume find and cancel it.
          job = CoroutineCalls.launch(receiver as CoroutineScope, null, null, KeepAliveTask(2, null), 3)
          value = try {
            val work = argument as PendingWork
            receiver = job
            started = true
            work.await(this)
          } catch (e: Throwable) {
            job.cancel(null)
            throw e
          }
          if (value === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // Cancelled on success as well, so the job lives exactly as long as the awaited work.
        job.cancel(null)
        return value
      }
    }
  }
}
