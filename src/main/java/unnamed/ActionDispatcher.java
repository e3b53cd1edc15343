/*
 * Implements a two-argument function whose behaviour is chosen by the kind byte, with payload
 * holding the one captured object that each branch casts and uses. Many branches are composable
 * bodies that take a Composer and a changed-flags Integer, and either run content or skip to the
 * group end. Others are fold steps, comparators, pointer-input handlers, snapshot-change observers
 * and a modifier-chain folder. Both kind and payload are final and set at construction, so one
 * instance always runs the same branch. A kind with no case of its own falls through to the
 * default branch, which renders a Transition.
 */
package unnamed;

import android.content.Context;
import android.graphics.RectF;

import androidx.compose.runtime.ComposeNodeLifecycleCallback;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.collection.MutableVector;
import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.PointerInputChange;
import androidx.compose.ui.unit.IntSize;
import com.example.research.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.Job;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ActionDispatcher implements Function2 {
   /**
    * Selects the branch of invoke. Values 0 to 28 have their own case, and any other value runs
    * the default branch.
    */
   public final byte kind;
   /**
    * The captured object for the selected branch. Each case casts it to the type it needs, so a
    * payload of the wrong type fails with ClassCastException on the first invoke.
    */
   public final Object payload;

   /**
    * Stores the renderer as the payload for the given kind.
    */
   public ActionDispatcher(Renderer renderer, int i, byte kind) {
      this.kind = kind;
      this.payload = renderer;
   }

   @Override
   public final Object invoke(Object p0, Object p1) {
      byte kind = this.kind;
      // anchor and result start null. Several branches return result without setting it, so null
      // is their answer in those paths.
      Anchor anchor = null;
      Object result = null;
      switch (kind) {
         case 0: {
            Renderer renderer = (Renderer)this.payload;
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            // The second argument is false only when the low two bits of changed equal 2. For
            // example, changed 2 gives shouldExecute(0, false), 3 gives (1, true) and 0 gives (0,
            // true). When the call returns false, the group's content is skipped.
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               renderer.compose(0, composer);
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         case 1: {
            ScrollableNode node = (ScrollableNode)this.payload;
            float x = (Float)p0;
            float y = (Float)p1;
            // The scroll by (x, y) is launched in the node's coroutine scope, and TRUE is returned
            // without waiting for that coroutine.
            CoroutineCalls.launch(node.getCoroutineScope(), null, null, new ScrollByCoroutine(node, x, y, null), 3);
            return Boolean.TRUE;
         }
         case 2: {
            State state = (State)this.payload;
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               Modifier modifiers = Modifier.Companion;
               // The remembered value is created once. On the first composition the slot holds
               // Composer.Empty, so a Factory of kind 15 is made and stored, and later
               // compositions reuse it as the semantics block.
               Object value = composer.rememberedValue();
               if (value == Composer.Empty) {
                  value = new Factory((byte)15);
                  composer.updateRememberedValue(value);
               }

               // state is read during composition, and its current value becomes the dialog
               // content.
               AndroidDialog.DialogLayout(SemanticsModifier.semantics(modifiers, false, (Function1)value), (Function2)state.getValue(), composer, 0);
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         case 3: {
            TextInclusionStrategy strategy = (TextInclusionStrategy)this.payload;
            RectF rectA = (RectF)p0;
            RectF rectB = (RectF)p1;
            Bounds boundsA = Rects.toBounds(rectA);
            Bounds boundsB = Rects.toBounds(rectB);
            boolean overlap;
            // Strategy kind 11 accepts any intersection of the two boxes. Every other kind accepts
            // A only when A's centre lies inside B. Example: A spanning 0 to 10 and B spanning 8
            // to 20 on both axes overlap, but A's centre (5,5) is outside B, so only kind 11
            // returns true.
            switch (strategy.kind) {
               case 11:
                  overlap = boundsA.overlaps(boundsB);
                  break;
               default:
                  overlap = boundsB.contains(boundsA.center());
            }

            return overlap;
         }
         case 4: {
            Editor editor = (Editor)this.payload;
            int start = (Integer)p0;
            int end = (Integer)p1;
            MutableValue holder = editor.holder;
            Object value = holder.getValue();
            Highlight highlight;
            // A holder value that is not a Highlight, including null, leaves the holder untouched.
            if (value instanceof Highlight) {
               highlight = (Highlight)value;
            } else {
               highlight = null;
            }

            if (highlight != null) {
               String text = highlight.text;
               List ranges = highlight.ranges;
               String color = highlight.color;
               String tag = highlight.tag;
               // Each field is dereferenced, so a null text, ranges, color or tag throws
               // NullPointerException before the copy is built.
               text.getClass();
               ranges.getClass();
               color.getClass();
               tag.getClass();
               // The copy keeps text, ranges, color and tag, and replaces only the start and end
               // with the given values.
               Highlight updated = new Highlight(text, ranges, color, tag, start, end);
               holder.set(null, updated);
            }

            return Unit.INSTANCE;
         }
         case 5: {
            Filter filter = (Filter)this.payload;
            SaveScope scope = (SaveScope)p0;
            Long value = (Long)p1;
            // The value passes through when the filter accepts it, and null is returned otherwise.
            return Filters.accept(filter, value.longValue()) ? value : result;
         }
         case 6: {
            ChildUpdater updater = (ChildUpdater)this.payload;
            Composer composer = (Composer)p0;
            ((Integer)p1).getClass();
            // The incoming flags are only unboxed, which throws on null. The update always
            // receives updateChangedFlags(1) instead.
            updater.update(RecomposeScopeImplKt.updateChangedFlags(1), composer);
            return Unit.INSTANCE;
         }
         case 7: {
            Composer composer = (Composer)this.payload;
            // This is a fold step over a modifier chain. p0 is the chain built so far, and the
            // return value is that chain with this element, or its resolved form, appended.
            Modifier modifier = (Modifier)p0;
            Modifier element = (Modifier.Element)p1;
            // Composed elements are evaluated against the composer and resolved before chaining.
            // Any other element is chained unchanged.
            if (element instanceof ComposedModifier) {
               Function3 factory = ((ComposedModifier)element).factory;
               // The arity check comes before the call, so a factory that is not a three-argument
               // function fails here.
               TypeIntrinsics.beforeCheckcastToFunctionOfArity(factory, 3);
               Modifier evaluated = (Modifier)factory.invoke(Modifier.Companion, composer, 0);
               Modifier resolved = ComposedModifiers.materialize(composer, evaluated);
               element = resolved;
            }

            return modifier.then(element);
         }
         case 8: {
            RememberEventDispatcher dispatcher = (RememberEventDispatcher)this.payload;
            ((Integer)p0).getClass();
            if (p1 instanceof ComposeNodeLifecycleCallback) {
               ComposeNodeLifecycleCallback callback = (ComposeNodeLifecycleCallback)p1;
               ObserverSet set = (ObserverSet)dispatcher.releasing;
               // The releasing set is created on the first ComposeNodeLifecycleCallback, so a
               // dispatcher that never sees one keeps a null set.
               if (set == null) {
                  ObserverSet empty = EmptySet.EMPTY;
                  set = new ObserverSet();
                  dispatcher.releasing = set;
               }

               // The callback is recorded in both the releasing set and the leaving vector, in
               // that order.
               set.insert(callback);
               ((MutableVector)dispatcher.leaving).add(callback);
            }

            // These checks are independent. One object that is both a ComposeNodeLifecycleCallback
            // and a RememberObserverHolder is released, recorded as leaving and forgotten.
            if (p1 instanceof RememberObserverHolder) {
               dispatcher.forgetting((RememberObserverHolder)p1);
            }

            if (p1 instanceof RecomposeScopeImpl) {
               ((RecomposeScopeImpl)p1).release();
            }

            return Unit.INSTANCE;
         }
         case 9: {
            TextHolder label = (TextHolder)this.payload;
            Composer composer = (Composer)p0;
            ((Integer)p1).getClass();
            // An empty replace group is opened and closed around the read, so the text is returned
            // without composing any content.
            composer.startReplaceGroup(666084174);
            String text = label.text;
            composer.endReplaceGroup(false);
            return text;
         }
         case 10: {
            Slot slot = (Slot)this.payload;
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               // Each branch opens its own replace group key, so the null-handler and
               // non-null-handler paths are tracked as different groups. A null handler composes
               // nothing.
               Function3 handler = (Function3)slot.handler;
               if (handler == null) {
                  composer.startReplaceGroup(1117801240);
                  composer.endReplaceGroup(false);
               } else {
                  composer.startReplaceGroup(590247433);
                  // params is cast to SlotParams and passed with changed flags 0.
                  handler.invoke((SlotParams)slot.params, composer, 0);
                  composer.endReplaceGroup(false);
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         case 11: {
            Wrapper wrapper = (Wrapper)this.payload;
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            Object unit = Unit.INSTANCE;
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               Token token = wrapper.value;
               composer.startReplaceGroup(-1569812260);
               composer.endReplaceGroup(false);
            } else {
               composer.skipToGroupEnd();
            }

            return unit;
         }
         case 12: {
            BoxUpdater boxUpdater = (BoxUpdater)this.payload;
            Composer composer = (Composer)p0;
            ((Integer)p1).getClass();
            boxUpdater.update(RecomposeScopeImplKt.updateChangedFlags(1), composer);
            return Unit.INSTANCE;
         }
         case 13: {
            Ref.FloatRef drag = (Ref.FloatRef)this.payload;
            PointerInputChange change = (PointerInputChange)p0;
            float value = (Float)p1;
            // The change is consumed before the new value is stored.
            change.consume();
            drag.element = value;
            return Unit.INSTANCE;
         }
         case 14: {
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               throw null;
            } else {
               composer.skipToGroupEnd();
               return Unit.INSTANCE;
            }
         }
         case 15: {
            Movable movable = (Movable)this.payload;
            Candidates pairA = (Candidates)p0;
            Candidates pairB = (Candidates)p1;
            // Both Candidates must be non-null, because getClass throws otherwise.
            pairA.getClass();
            pairB.getClass();
            // The movable is offered to each candidate independently: to pairA with PREPEND and to
            // pairB with APPEND, each against that candidate's current member. It can join both,
            // one or neither, and it becomes current in each candidate it joins.
            if (Sorter.canInsert(movable, pairA.current, Placement.PREPEND)) {
               pairA.current = movable;
               pairA.members.add(movable);
            }

            if (Sorter.canInsert(movable, pairB.current, Placement.APPEND)) {
               pairB.current = movable;
               pairB.members.add(movable);
            }

            return Unit.INSTANCE;
         }
         case 16: {
            Function2 fn = (Function2)this.payload;
            SaveScope scope = (SaveScope)p0;
            // Only non-null items are checked, and only when the scope has a validator. The first
            // item that fails throws with its index. Example: for [a, null, b] where b fails, the
            // message is "item at index 2 can't be saved: b".
            List list = (List)fn.invoke(scope, p1);
            int size = list.size();

            for (int i = 0; i < size; i++) {
               Object item = list.get(i);
               if (item != null) {
                  Validator validator = scope.validator;
                  if (validator != null && !validator.canBeSaved(item)) {
                     String message = ("item at index " + i + " can't be saved: " + item).toString();
                     throw new IllegalArgumentException(message);
                  }
               }
            }

            // An empty list returns null. A non-empty list returns an ArrayList copy, so later
            // changes to the list built by fn do not reach the result.
            return !list.isEmpty() ? new ArrayList<>(list) : result;
         }
         case 17: {
            Sender sender = (Sender)this.payload;
            PointerInputChange change = (PointerInputChange)p0;
            Offset param = (Offset)p1;
            // The packed offset is sent as a raw long. The change is not consumed here, unlike in
            // kinds 13 and 26.
            sender.send(param.getPackedValue());
            return Unit.INSTANCE;
         }
         case 18: {
            Route route = (Route)this.payload;
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               // The title is read from the settings_title resource each time the body runs, and
               // the padding is 24.
               String title = Strings.stringResource(R.string.settings_title, composer);
               Modifier modifiers = Modifier.Companion;
               Modifier padded = Dimens.padding(modifiers, 24.0F);
               TitleBar.show(route, title, padded, 0L, composer, 392, 8);
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         case 19: {
            Container container = (Container)this.payload;
            Composer composer = (Composer)p0;
            ((Integer)p1).getClass();
            container.update(RecomposeScopeImplKt.updateChangedFlags(1), composer);
            return Unit.INSTANCE;
         }
         case 20: {
            SheetValue partial = SheetValue.PartiallyExpanded;
            SheetValue expanded = SheetValue.Expanded;
            SheetState sheet = (SheetState)this.payload;
            IntSize sheetSize = (IntSize)p0;
            // maxHeight comes from the constraints, and Hidden is always anchored at that value.
            float maxHeight = Constraints.getMaxHeight(((Constraints)p1).value);
            Map map = new LinkedHashMap();
            SheetValue hidden = SheetValue.Hidden;
            map.put(hidden, maxHeight);
            // The low 32 bits of the packed IntSize hold the sheet height.
            float offset = (float)((int)(sheetSize.getPackedValue() & 4294967295L));
            float half = maxHeight / 2.0F;
            // A partial anchor is placed at half of maxHeight only when the sheet is taller than
            // that half and partial expansion is not skipped. Example: maxHeight 1000 with height
            // 800 gives Hidden 1000, PartiallyExpanded 500 and Expanded 200. Height 300 gives only
            // Hidden 1000 and Expanded 700.
            if (offset > half && !sheet.skipPartial) {
               map.put(partial, half);
            }

            int intOffset = (int)(sheetSize.getPackedValue() & 4294967295L);
            // A zero height adds no Expanded anchor. Math.max keeps the offset at 0 when the sheet
            // is taller than maxHeight.
            if (intOffset != 0) {
               map.put(expanded, Math.max(0.0F, maxHeight - (float)intOffset));
            }

            Anchors anchors = new Anchors(map);
            // The current target selects the returned value by ordinal. Ordinal 0 gives Hidden.
            // Ordinal 1 gives Expanded when it has an anchor and Hidden otherwise. Ordinal 2 gives
            // PartiallyExpanded, falling back to Expanded and then to Hidden when those anchors
            // are missing.
            SheetValue current = (SheetValue)sheet.anchoredDraggableState.targetValueState.getValue();
            int ordinal = current.ordinal();
            if (ordinal != 0) {
               if (ordinal != 1) {
                  if (ordinal != 2) {
                     // Any other ordinal calls noMatchingBranch and returns null.
                     Failures.noMatchingBranch();
                     return result;
                  }

                  if (!map.containsKey(partial)) {
                     if (map.containsKey(expanded)) {
                        partial = expanded;
                     } else {
                        partial = hidden;
                     }
                  }

                  expanded = partial;
               } else if (!map.containsKey(expanded)) {
                  expanded = hidden;
               }
            } else {
               expanded = hidden;
            }

            // The pair carries the new anchors together with the value the sheet should settle on.
            result = new Pair(anchors, expanded);
            return result;
         }
         case 21: {
            Transform transform = (Transform)this.payload;
            TextSelection selection = (TextSelection)p0;
            ((Boolean)p1).getClass();
            // Selects the whole text, from its end back to 0 when reverse is set and from 0 to its
            // end otherwise. Example: a text of length 5 gives select(5, 0) or select(0, 5).
            return transform.reverse
               ? selection.select(selection.state.snapshot.content.text.length(), 0)
               : selection.select(0, selection.state.snapshot.content.text.length());
         }
         case 22: {
            Cache cache = (Cache)this.payload;
            Set set = (Set)p0;
            Snapshot snapshot = (Snapshot)p1;
            Ref.ObjectRef holder = new Ref.ObjectRef();
            // The whole table walk and every subscriber call run while cache.lock is held.
            synchronized (cache.lock) {
               HashTable table = cache.table;
               // The collector receives set, cache and holder, and it may store the list of
               // subscribers to notify in holder.element.
               Collector collector = new Collector(set, cache, holder, (byte)11);
               TypeIntrinsics.beforeCheckcastToFunctionOfArity(collector, 1);
               Object[] keys = table.keys;
               long[] metadata = table.metadata;
               int last = metadata.length - 2;
               // Walks every occupied slot of the table, eight slots per metadata word.
               if (last >= 0) {
                  int group = 0;
                  while (true) {
                     long word = metadata[group];
                     if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                        // count is 8 for every word before the last and 7 for the last word,
                        // because group - last stays negative until the two are equal. Example:
                        // with last 1, group 0 scans 8 slots, group 1 scans 7, and then the loop
                        // ends.
                        int count = 8 - (~(group - last) >>> 31);

                        for (int slot = 0; slot < count; slot++) {
                           // A metadata byte below 128 marks an occupied slot. Its key sits at
                           // index group * 8 + slot, so group 1, slot 2 reads keys[10].
                           if ((word & 255L) < 128L) {
                              collector.invoke(keys[(group << 3) + slot]);
                           }

                           word >>= 8;
                        }

                        // A count below 8 occurs only on the last word, so the walk stops there.
                        if (count != 8) {
                           break;
                        }
                     }

                     if (group == last) {
                        break;
                     }

                     group++;
                  }
               }

               // holder.element stays null when the collector gathers nothing, and then no
               // subscriber is called.
               List fired = (List)holder.element;
               if (fired != null) {
                  int size = fired.size();

                  for (int i = 0; i < size; i++) {
                     ((Subscriber)fired.get(i)).onChanged(Unit.INSTANCE);
                  }
               }
            }

            return Unit.INSTANCE;
         }
         case 23: {
            PopupLayout panel = (PopupLayout)this.payload;
            Composer composer = (Composer)p0;
            ((Integer)p1).getClass();
            panel.update(RecomposeScopeImplKt.updateChangedFlags(1), composer);
            return Unit.INSTANCE;
         }
         case 24: {
            Recomposer recomposer = (Recomposer)this.payload;
            Set set = (Set)p0;
            Snapshot snapshot = (Snapshot)p1;
            // Changes are recorded only while the recomposer's state compares at or above Idle.
            // Otherwise the set is ignored, result stays null and nothing is resumed.
            synchronized (recomposer.stateLock) {
               if (((Recomposer.State)recomposer._state.getValue()).compareTo(Recomposer.State.Idle) >= 0) {
                  ObserverSet observers = recomposer.snapshotInvalidations;
                  // A ScatterSetWrapper is walked through its backing arrays using the same slot
                  // layout as kind 22. Any other Set is iterated directly with the same filter.
                  if (set instanceof ScatterSetWrapper) {
                     ObserverSet changed = ((ScatterSetWrapper)set).set;
                     Object[] elements = changed.elements;
                     long[] metadata = changed.metadata;
                     int last = metadata.length - 2;
                     // Walks every occupied slot of the set, eight slots per metadata word.
                     if (last >= 0) {
                        int group = 0;
                        while (true) {
                           long word = metadata[group];
                           if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                              int count = 8 - (~(group - last) >>> 31);

                              for (int slot = 0; slot < count; slot++) {
                                 if ((word & 255L) < 128L) {
                                    Object element = elements[(group << 3) + slot];
                                    // State objects not read in composition are dropped. All
                                    // other elements are added to observers.
                                    if (!(element instanceof StateObjectImpl) || ((StateObjectImpl)element).isReadIn(1)) {
                                       observers.add(element);
                                    }
                                 }

                                 word >>= 8;
                              }

                              if (count != 8) {
                                 break;
                              }
                           }

                           if (group == last) {
                              break;
                           }

                           group++;
                        }
                     }
                  } else {
                     for (Object element : set) {
                        if (element instanceof StateObjectImpl && !((StateObjectImpl)element).isReadIn(1)) {
                           continue;
                        }

                        observers.add(element);
                     }
                  }

                  // deriveStateLocked runs under the lock. A non-null result is a Session, which
                  // is resumed only after the lock has been released.
                  result = recomposer.deriveStateLocked();
               }
            }

            if (result != null) {
               Object unit = Unit.INSTANCE;
               ((Session)result).resume(unit);
            }

            return Unit.INSTANCE;
         }
         case 25: {
            Counter counter = (Counter)this.payload;
            int count = (Integer)p0;
            Element element = (Element)p1;
            // This is a fold step over a coroutine context. count accumulates across elements, and
            // each element is compared with the element stored under the same key in
            // counter.context.
            Key key = element.getKey();
            Element contextElement = counter.context.get(key);
            if (key == Job.Key) {
               Job collectorJob = (Job)contextElement;
               Job cur = (Job)element;

               // Climbs the parent chain until the collector's job or a job without a scoped parent.
               while (cur != null) {
                  if (cur == collectorJob || !(cur instanceof Scoped)) {
                     result = cur;
                     break;
                  }

                  Scoped scoped = (Scoped)cur;
                  // The parent reference is read with a volatile read at ParentField.OFFSET. A
                  // null reference ends the climb with result still null.
                  JobRef parentRef = (JobRef)Atomic.UNSAFE.getObjectVolatile(scoped, ParentField.OFFSET);
                  if (parentRef != null) {
                     cur = parentRef.getParent();
                     continue;
                  }

                  cur = null;
               }

               // Example: an emitting job whose Scoped parent chain reaches collectorJob passes
               // this check. A non-Scoped job that is not collectorJob throws. A chain that ends
               // while collectorJob is non-null also throws.
               if (result != collectorJob) {
                  String message = ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + result + ", expected child of " + collectorJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString();
                  throw new IllegalStateException(message);
               }

               // A Job key adds one to count only when the collector's context has a job.
               if (collectorJob != null) {
                  count++;
               }
            } else if (element != contextElement) {
               // A non-Job element that differs from the context's element sets count to
               // Integer.MIN_VALUE. An identical element adds one.
               count = Integer.MIN_VALUE;
            } else {
               count++;
            }

            return count;
         }
         case 26: {
            Ref.LongRef sink = (Ref.LongRef)this.payload;
            PointerInputChange change = (PointerInputChange)p0;
            Offset param = (Offset)p1;
            // The change is consumed before the value is stored in the sink.
            change.consume();
            sink.element = param.getPackedValue();
            return Unit.INSTANCE;
         }
         case 27: {
            Gallery gallery = (Gallery)this.payload;
            Window window = (Window)p0;
            Context context = (Context)p1;
            Pair settled = gallery.settled();
            AnchorSet anchorSet = null;
            // A null settled pair leaves both anchorSet and anchor null, and show receives them
            // that way.
            if (settled != null) {
               anchorSet = (AnchorSet)settled.getFirst();
            }

            if (settled != null) {
               anchor = (Anchor)settled.getSecond();
               result = anchor;
            }

            // The callback passed to show is a Launch of kind 6 holding the gallery and the
            // context.
            Shell.show(window, context, false, anchorSet, anchor, gallery.enabled, new Launch(gallery, context, (byte)6));
            return Unit.INSTANCE;
         }
         case 28: {
            LayoutCoordinates frame = (LayoutCoordinates)this.payload;
            Selectable nodeA = (Selectable)p0;
            Selectable nodeB = (Selectable)p1;
            // This comparator orders two selectables. Each bounding box is mapped into frame's
            // coordinates, and a missing LayoutCoordinates counts as an empty box at the origin.
            LayoutCoordinates frameA = nodeA.getLayoutCoordinates();
            LayoutCoordinates frameB = nodeB.getLayoutCoordinates();
            // Positions are packed as x in the high 32 bits and y in the low 32 bits.
            long topLeftB = 0L;
            long topLeftA;
            long bottomRightA;
            if (frameA != null) {
               topLeftA = frame.localPositionOf(frameA, 0L);
               float right = Float.intBitsToFloat((int)(topLeftA >> 32)) + (float)((int)(frameA.getSize() >> 32));
               float bottom = Float.intBitsToFloat((int)(topLeftA & 4294967295L)) + (float)((int)(frameA.getSize() & 4294967295L));
               // The bottom-right corner is the top-left corner plus the integer width and height
               // from the packed size, repacked in the same layout.
               bottomRightA = (long)Float.floatToRawIntBits(right) << 32 | (long)Float.floatToRawIntBits(bottom) & 4294967295L;
            } else {
               topLeftA = 0L;
               bottomRightA = 0L;
            }

            long bottomRightB;
            if (frameB != null) {
               topLeftB = frame.localPositionOf(frameB, 0L);
               float right = Float.intBitsToFloat((int)(topLeftB >> 32)) + (float)((int)(frameB.getSize() >> 32));
               float bottom = Float.intBitsToFloat((int)(topLeftB & 4294967295L)) + (float)((int)(frameB.getSize() & 4294967295L));
               bottomRightB = (long)Float.floatToRawIntBits(right) << 32 | (long)Float.floatToRawIntBits(bottom) & 4294967295L;
            } else {
               bottomRightB = 0L;
            }

            float bottomA = Float.intBitsToFloat((int)(bottomRightA & 4294967295L));
            float topA = Float.intBitsToFloat((int)(topLeftA & 4294967295L));
            float heightA = bottomA - topA;
            float rightA = Float.intBitsToFloat((int)(bottomRightA >> 32));
            float leftA = Float.intBitsToFloat((int)(topLeftA >> 32));
            float widthA = rightA - leftA;
            float bottomB = Float.intBitsToFloat((int)(bottomRightB & 4294967295L));
            float topB = Float.intBitsToFloat((int)(topLeftB & 4294967295L));
            float heightB = bottomB - topB;
            float rightB = Float.intBitsToFloat((int)(bottomRightB >> 32));
            float leftB = Float.intBitsToFloat((int)(topLeftB >> 32));
            float widthB = rightB - leftB;
            float overlapTop = Math.max(topA, topB);
            float overlapHeight = Math.max(0.0F, Math.min(bottomA, bottomB) - overlapTop);
            float overlapLeft = Math.max(leftA, leftB);
            float overlapWidth = Math.max(0.0F, Math.min(rightA, rightB) - overlapLeft);
            // Side by side on the same row: order by x, otherwise order by y.
            boolean sameRow = overlapHeight >= heightA * 0.5F || overlapHeight >= heightB * 0.5F;
            boolean apart = overlapWidth < widthA * 0.5F && overlapWidth < widthB * 0.5F;
            // Example: A at (0,0) with size 100x20 and B at (150,5) with size 100x20 have a
            // vertical overlap of 15, which is at least half of 20, and a horizontal overlap of 0.
            // They count as the same row and apart, so the boxes are compared by left edge, 0
            // against 150, which gives -1.
            if (sameRow && apart) {
               return Float.valueOf(leftA).compareTo(Float.valueOf(leftB));
            } else {
               return Float.valueOf(topA).compareTo(Float.valueOf(topB));
            }
         }
         default: {
            Transition transition = (Transition)this.payload;
            Composer composer = (Composer)p0;
            int changed = (Integer)p1;
            if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
               // Renders the transition with null for both optional arguments and with changed
               // flags 0.
               TransitionContent.render(transition, null, null, composer, 0);
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
      }
   }

   /**
    * Stores any payload for the given kind. The payload must have the type that the kind's case
    * casts it to.
    */
   public ActionDispatcher(Object payload, byte kind) {
      this.kind = kind;
      this.payload = payload;
   }
}
