/*
 * Bundles many one-argument callbacks into a single Function1. Each instance stores a byte id and
 * two captured objects, and invoke switches on id, casts first and second to that branch's types
 * and uses the argument o as the per-call input. The branches cover graphics-layer updates,
 * removal of registered entries, listener and back-callback registration that return disposers,
 * placement of Placeables, outline drawing, saveable-state holders, a view-model factory and
 * status-text mapping. Many branches return Unit.INSTANCE, while others return a disposable, a new
 * object, a node or null. Nothing is kept between calls except what the captured objects hold
 * themselves.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import androidx.compose.foundation.gestures.DragScope;
import androidx.compose.foundation.gestures.Orientation;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.saveable.SaveableStateHolder;
import androidx.compose.runtime.saveable.SaveableStateRegistry;
import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;
import androidx.compose.ui.window.PopupPositionProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.example.research.MainActivity;
import com.example.research.R;
import com.example.research.ReSearchApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import unnamed.DragEvent.DragDelta;
import androidx.compose.ui.graphics.TransformOriginKt;

/**
 * Shared lambda implementation; the behaviour is selected by {@link #id}.
 */
public final class MultiLambda implements Function1 {
    /**
     * One class covers many small callbacks, and id selects the branch in invoke. first and second hold
     * whatever that branch casts them to, so an id paired with the wrong argument types fails with
     * ClassCastException when invoke runs.
     */
    public final byte id;
    /**
     * Together with second, holds the objects captured for the branch selected by id; as final
     * fields, neither is replaced after construction.
     */
    public final Object first;
    public final Object second;

    /**
     * Fixes id 14: first is the drag scope that receives each delta, and second is the orientation
     * that picks which axis of the delta is used.
     */
    public MultiLambda(DragScope sink, DraggableNode state, Orientation orientation) {
        id = 14;
        this.first = sink;
        this.second = orientation;
    }

    @Override
    public final Object invoke(Object o) {
        byte id = this.id;
        // Loop index used only by branch 22 when placing the measured items.
        int i = 0;
        switch (id) {
            case 0:
                {
                    // Both states are read on every call, so the layer always gets their current
                    // values; one scale value drives both axes.
                    State scaleState = (State) this.first;
                    State alphaState = (State) this.second;
                    GraphicsLayerScope layer = (GraphicsLayerScope) o;
                    layer.setScaleX(((Number) scaleState.getValue()).floatValue());
                    layer.setScaleY(((Number) scaleState.getValue()).floatValue());
                    layer.setAlpha(((Number) alphaState.getValue()).floatValue());
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Removes the captured entry from its registry; the call argument is ignored.
                    EntryRegistry owner = (EntryRegistry) this.first;
                    RegisteredEntry entry = (RegisteredEntry) this.second;
                    owner.remove(entry);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    // Ignores the argument and returns a new registration that ties the source to
                    // the callback wrapped in a Closure with id 0.
                    CallbackSource source = (CallbackSource) this.first;
                    SourceCallback callback = (SourceCallback) this.second;
                    Closure wrapper = new Closure(callback, (byte) 0);
                    return new CallbackRegistration(source, wrapper);
                }
            case 3:
                {
                    PopupLayout popup = (PopupLayout) this.first;
                    PopupPositionProvider provider = (PopupPositionProvider) this.second;
                    // The provider is set before updatePosition, so the position is recomputed
                    // with the new provider.
                    popup.setPositionProvider(provider);
                    popup.updatePosition();
                    return new EmptyDisposable((byte) 0);
                }
            case 4:
                {
                    TextLayoutResult[] holder = (TextLayoutResult[]) this.first;
                    Function1 callback = (Function1) this.second;
                    TextLayoutResult value = (TextLayoutResult) o;
                    // holder acts as a one-slot mutable cell: the result is stored before the
                    // callback runs, so code reading holder[0] sees the same value the callback
                    // received.
                    holder[0] = value;
                    callback.invoke(value);
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    AccessibilityManager manager = (AccessibilityManager) this.first;
                    MutableState state = (MutableState) this.second;
                    Object disposable;
                    // With no manager nothing is registered, and an EmptyDisposable is returned in
                    // place of the disposer that holds the manager and both listeners.
                    if (manager == null) {
                        disposable = new EmptyDisposable((byte) 1);
                    } else {
                        AccessibilityStateUpdater updater = new AccessibilityStateUpdater(manager, state, (byte) 7);
                        AccessibilityStateListener stateListener = new AccessibilityStateListener(updater);
                        TouchExplorationListener touchListener = new TouchExplorationListener(updater);
                        manager.addAccessibilityStateChangeListener(stateListener);
                        manager.addTouchExplorationStateChangeListener(touchListener);
                        // update is called once right after both listeners are attached instead of
                        // only when a listener fires.
                        updater.update();
                        disposable = new AccessibilityListenersDisposer(manager, stateListener, touchListener, (byte) 1);
                    }
                    return disposable;
                }
            case 6:
                {
                    JobHolder node = (JobHolder) this.first;
                    WaiterHolder handle = (WaiterHolder) this.second;
                    Unit unit = Unit.INSTANCE;
                    // Cancels and clears the job, then completes and clears the waiter with Unit;
                    // because both fields end up null, a second call finds nothing to cancel or
                    // complete.
                    Job job = node.job;
                    if (job != null) {
                        job.cancel(null);
                    }
                    node.job = null;
                    CompletableDeferred pending = handle.waiter;
                    if (pending != null) {
                        pending.complete(unit);
                    }
                    handle.waiter = null;
                    return unit;
                }
            case 7:
                {
                    BackHandlerHost owner = (BackHandlerHost) this.first;
                    BackCallbacks callbacks = (BackCallbacks) this.second;
                    // A dispatcher held directly takes the handler as is. Only the fallback path
                    // through dispatcherOwner wraps the callback in a CallbackWrapper and a
                    // BackCallbackEntry.
                    OnBackPressedDispatcher dispatcher = owner.dispatcher;
                    if (dispatcher != null) {
                        dispatcher.addCallback(callbacks.handler);
                    } else {
                        OnBackPressedDispatcherOwner fallback = owner.dispatcherOwner;
                        // When both dispatcher and dispatcherOwner are null, Intrinsics.throwIllegalState
                        // is called and the branch returns null instead of an EffectDisposer.
                        if (fallback == null) {
                            Intrinsics.throwIllegalState("Unreachable");
                            return null;
                        }
                        OnBackPressedCallback callback = callbacks.callback;
                        CallbackWrapper wrapper = new CallbackWrapper(null, callback);
                        BackCallbackEntry entry = new BackCallbackEntry(callback, wrapper);
                        // The entry is added to callback.cancellables before it is passed to addCallback.
                        callback.cancellables.add(entry);
                        fallback.getOnBackPressedDispatcher().addCallback(entry);
                    }
                    // Both registration paths return the same kind of disposer, built from owner
                    // and callbacks with id 0.
                    return new EffectDisposer(owner, callbacks, (byte) 0);
                }
            case 8:
                {
                    CoroutineScope scope = (CoroutineScope) this.first;
                    UiEventHandler handler = (UiEventHandler) this.second;
                    UiEvent event = (UiEvent) o;
                    // Each event starts its own coroutine in scope, and the lambda returns without
                    // waiting for it to finish.
                    CoroutineCalls.launch(scope, null, null, new HandleEventCoroutine(event, handler, null, (byte) 6), 3);
                    return Unit.INSTANCE;
                }
            case 9:
                {
                    Placeable placeable = (Placeable) this.first;
                    IntOffsetNode node = (IntOffsetNode) this.second;
                    // node.offset is read at placement time, so a changed offset takes effect on
                    // the next placement pass.
                    PlacementScope.placeRelative((PlacementScope) o, placeable, node.offset);
                    return Unit.INSTANCE;
                }
            case 10:
                {
                    Outline outline = (Outline) this.first;
                    Brush brush = (Brush) this.second;
                    ContentDrawScope scope = (ContentDrawScope) o;
                    // Content is drawn first and the outline is painted over it with the captured
                    // brush; this branch always uses the outline captured at creation.
                    scope.drawContent();
                    ContentDrawScope.drawOutline(scope, outline, brush, 0.0F, null, 60);
                    return Unit.INSTANCE;
                }
            case 11:
                {
                    OutlineNode outlineHolder = (OutlineNode) this.first;
                    Brush brush = (Brush) this.second;
                    ContentDrawScope scope = (ContentDrawScope) o;
                    scope.drawContent();
                    // Unlike branch 10, the outline is read from outlineHolder on each draw, so a
                    // replaced outline shows up on the next draw.
                    ContentDrawScope.drawOutline(scope, outlineHolder.outline, brush, 0.0F, null, 60);
                    return Unit.INSTANCE;
                }
            case 12:
                {
                    SuspendBlockHolder holder = (SuspendBlockHolder) this.first;
                    Continuation continuation = (Continuation) this.second;
                    // Runs the stored block with the captured continuation; the call argument is
                    // ignored.
                    holder.block.invoke(continuation);
                    return Unit.INSTANCE;
                }
            case 13:
                {
                    Function1 predicate = (Function1) this.first;
                    ResultNode node = (ResultNode) this.second;
                    // Returns the captured node when the predicate accepts the visited node, and
                    // null otherwise.
                    return ((Boolean) predicate.invoke((VisitedNode) o)).booleanValue() ? node : null;
                }
            case 14:
                {
                    DragScope sink = (DragScope) this.first;
                    Orientation orientation = (Orientation) this.second;
                    // The delta is scaled by 1.0 and the chosen half is read back as a float; for
                    // a delta of (3, 5), Vertical drags by 5 and any other orientation drags by 3.
                    long packed = OffsetMath.times(((DragDelta) o).getDelta(), 1.0F);
                    // The packed value holds the horizontal part in the high bits and the vertical part in the low bits
                    sink.dragBy(Float.intBitsToFloat((int) (orientation == Orientation.Vertical ? packed & 0xffffffffL : packed >> 32)));
                    return Unit.INSTANCE;
                }
            case 15:
                {
                    EntryRegistry owner = (EntryRegistry) this.first;
                    OtherRegisteredEntry entry = (OtherRegisteredEntry) this.second;
                    // Same as branch 1, for a different entry type.
                    owner.remove(entry);
                    return Unit.INSTANCE;
                }
            case 16:
                {
                    HandlerOwner view = (HandlerOwner) this.first;
                    Runnable task = (Runnable) this.second;
                    // Drops any pending posting of task on the view's handler, so a task that has
                    // not run yet will not run.
                    view.handler.removeCallbacks(task);
                    return Unit.INSTANCE;
                }
            case 17:
                {
                    Outline outline = (Outline) this.first;
                    ColorAnimationNode node = (ColorAnimationNode) this.second;
                    ContentDrawScope scope = (ContentDrawScope) o;
                    scope.drawContent();
                    AnimatableReader animation = node.colorAnimation;
                    // The color is read from the animation's current value on each draw and
                    // wrapped in a SolidColor, so the outline follows the animation.
                    long color = ((BoxedColor) animation.internalState.valueState.getValue()).value;
                    ContentDrawScope.drawOutline(scope, outline, new SolidColor(color), 0.0F, null, 60);
                    return Unit.INSTANCE;
                }
            case 18:
                {
                    Context context = (ReSearchApplication) ((AppHolder) this.first).application;
                    Function1 callback = (Function1) this.second;
                    // The four known status strings are matched exactly and case-sensitively and
                    // replaced by their localized resource text; any other string passes through
                    // unchanged, so callback receives a status in every case.
                    String status = (String) o;
                    switch (status) {
                        case "Sorting index":
                            status = context.getString(R.string.indexing_operation_sorting);
                            break;
                        case "Writing final index":
                            status = context.getString(R.string.indexing_operation_writing_final);
                            break;
                        case "Merging batches":
                            status = context.getString(R.string.indexing_operation_merging);
                            break;
                        case "Parsing file":
                            status = context.getString(R.string.indexing_operation_parsing);
                            break;
                        default:
                            break;
                    }
                    callback.invoke(status);
                    return Unit.INSTANCE;
                }
            case 19:
                {
                    AppHolder owner = (AppHolder) this.first;
                    String key = (String) this.second;
                    CachedValue value = (CachedValue) o;
                    // The map in lock.entries is written while holding the lock object itself, so
                    // every writer must synchronize on this same KeyedCache.
                    KeyedCache lock = ((CacheOwner) owner.cacheOwner).cache;
                    synchronized (lock) {
                        lock.entries.put(key, value);
                    }
                    return Unit.INSTANCE;
                }
            case 20:
                {
                    LazySaveableStateHolder registry = (LazySaveableStateHolder) this.first;
                    Object key = this.second;
                    // Removes key from previouslyComposedKeys and returns an EffectDisposer with
                    // id 1 that carries the same registry and key.
                    registry.previouslyComposedKeys.remove(key);
                    return new EffectDisposer(registry, key, (byte) 1);
                }
            case 21:
                {
                    SaveableStateRegistry parentRegistry = (SaveableStateRegistry) this.first;
                    SaveableStateHolder wrappedHolder = (SaveableStateHolder) this.second;
                    Map map = (Map) o;
                    // The argument is the restored map; together with the parent registry and the
                    // wrapped holder it forms a new LazySaveableStateHolder on every call.
                    return new LazySaveableStateHolder(parentRegistry, map, wrappedHolder);
                }
            case 22:
                {
                    List items = (List) this.first;
                    TextMeasurePolicy policy = (TextMeasurePolicy) this.second;
                    PlacementScope builder = (PlacementScope) o;
                    // When measureWithTextRangeMeasureConstraints returns null, no paths are added.
                    ArrayList list = TextRangeMeasure.measureWithTextRangeMeasureConstraints(items, policy.shouldMeasureLinks);
                    if (list != null) {
                        int size = list.size();
                        for (; i < size; i++) {
                            Pair pair = (Pair) list.get(i);
                            Placeable path = (Placeable) pair.getFirst();
                            Function0 offsetProvider = (Function0) pair.getSecond();
                            // A pair without an offset provider is placed at offset 0; otherwise
                            // the provider is invoked during placement for the packed offset.
                            PlacementScope.place(builder, path, offsetProvider != null ? ((BoxedIntOffset) offsetProvider.invoke()).value : 0L);
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 23:
                {
                    Activity activity = (MainActivity) this.first;
                    ReSearchApplication app = (ReSearchApplication) this.second;
                    CreationExtras extras = (CreationExtras) o;
                    Application application = activity.getApplication();
                    IndexRepository indexRepository = app.getIndexRepository();
                    DictionaryRepository dictionaryRepository = app.getDictionaryRepository();
                    SavedStateHandle handle = SavedStateHandleSupport.createSavedStateHandle(extras);
                    // The view model gets the activity's Application, both repositories from the
                    // ReSearchApplication and a SavedStateHandle created from the creation extras.
                    return new MainViewModel(application, indexRepository, dictionaryRepository, handle);
                }
            case 24:
                {
                    SheetState owner = (SheetState) this.first;
                    AnimatableReader animation = (AnimatableReader) this.second;
                    GraphicsLayerScope layer = (GraphicsLayerScope) o;
                    // offset is the current position held in the sheet's anchored draggable state.
                    float offset = owner.anchoredDraggableState.offsetState.getFloatValue();
                    // The height is the float stored in the low 32 bits of layer.size.
                    float height = Float.intBitsToFloat((int) (0xffffffffL & layer.size));
                    // This skips the update when a value is NaN or when height is zero, which
                    // would divide by zero below. For example, offset 20 and height 100 pass 1.2
                    // to TransformOrigin.
                    if (!Float.isNaN(offset) && !Float.isNaN(height) && height != 0.0F) {
                        // The animated scale is read only inside the guard, and the same value
                        // feeds both the scaleX and scaleY helpers.
                        float scale = ((Number) animation.internalState.valueState.getValue()).floatValue();
                        layer.setScaleX(PredictiveBackScale.scaleX(layer, scale));
                        layer.setScaleY(PredictiveBackScale.scaleY(layer, scale));
                        layer.setTransformOrigin(TransformOriginKt.TransformOrigin(0.5F, (offset + height) / height));
                    }
                    return Unit.INSTANCE;
                }
            case 25:
                {
                    String text = (String) this.first;
                    Function0 action = (Function0) this.second;
                    SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) o;
                    // The traversal index is always set to 1.0f.
                    semantics.set(SemanticsProperties.INSTANCE.getTraversalIndex(), 1.0F);
                    // The content description is a one-item list holding text, and the click
                    // action has a null label and runs action through HandledClick.
                    semantics.set(SemanticsProperties.INSTANCE.getContentDescription(), CollectionsKt.listOf(text));
                    HandledClick handler = new HandledClick(action, (byte) 1);
                    semantics.set(SemanticsActions.INSTANCE.getOnClick(), new AccessibilityAction(null, handler));
                    return Unit.INSTANCE;
                }
            case 26:
                {
                    PendingSends pending = (PendingSends) this.first;
                    ChannelSender sender = (ChannelSender) this.second;
                    // The argument is only queued together with its sender; nothing is sent here.
                    pending.items.add(new PendingSend(o, sender));
                    return Unit.INSTANCE;
                }
            case 27:
                {
                    OffsetNode node = (OffsetNode) this.first;
                    Placeable path = (Placeable) this.second;
                    PlacementScope builder = (PlacementScope) o;
                    boolean relative = node.rtlAware;
                    float start = node.x;
                    // The relative flag selects placeRelative. Otherwise place is called with a
                    // trailing 0.0f. Both values pass through roundToPx first.
                    if (relative) {
                        PlacementScope.placeRelative(builder, path, builder.roundToPx(start), builder.roundToPx(node.y));
                    } else {
                        builder.place(path, builder.roundToPx(start), builder.roundToPx(node.y), 0.0F);
                    }
                    return Unit.INSTANCE;
                }
            case 28:
                {
                    // Same placement as branch 27, using start and top from the padding node.
                    PaddingNode node = (PaddingNode) this.first;
                    Placeable path = (Placeable) this.second;
                    PlacementScope builder = (PlacementScope) o;
                    boolean relative = node.rtlAware;
                    float start = node.start;
                    if (relative) {
                        PlacementScope.placeRelative(builder, path, builder.roundToPx(start), builder.roundToPx(node.top));
                    } else {
                        builder.place(path, builder.roundToPx(start), builder.roundToPx(node.top), 0.0F);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Reached for any id other than 0 through 28.
                    ValueReceiver receiver = (ValueReceiver) this.first;
                    ValueCallback callback = (ValueCallback) this.second;
                    // The receiver always gets the value first; the callback is optional.
                    receiver.accept(o);
                    if (callback != null) {
                        callback.onValue(o);
                    }
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Stores the values as given; nothing checks that id matches the types of first and second.
     */
    public MultiLambda(Object first, Object second, byte id) {
        this.id = id;
        this.first = first;
        this.second = second;
    }

    /**
     * Fixes id 4; only holder and callback are stored, so enabled, text and state do not affect
     * what invoke does.
     */
    public MultiLambda(TextLayoutResult[] holder, boolean enabled, AnnotatedText text, Function1 callback, MutableState state) {
        id = 4;
        this.first = holder;
        this.second = callback;
    }
}
