/*
 * Implements a one-argument function in which kind selects one of four behaviours over five
 * captured values. The values are stored in name, owner, target, holder and extra, and their roles
 * differ by kind. Kind 0 adds a header and one item interval to a lazy list builder. Kind 1
 * registers an activity result callback and returns a disposable handle, and kind 2 attaches a
 * popup to its window manager and returns a handle. Any other kind feeds a pointer sample into a
 * velocity tracker and the drag state.
 */
package unnamed;

import android.os.Bundle;
import androidx.compose.runtime.DisposableEffectScope;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.compose.ui.window.PopupProperties;

import androidx.compose.runtime.State;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class DispatchFunction implements Function1 {
   public final byte kind;
   public final Object name;
   public final Object owner;
   public final Object target;
   public final Object holder;
   public final Object extra;

   /**
    * Builds kind 1. The launcher holder, registry, key, contract and state go into owner, target,
    * name, extra and holder, which is what case 1 reads back.
    */
   public DispatchFunction(ActivityResultLauncherHolder launcherHolder, ActivityResultRegistry registry, String key, ActivityResultContract contract, State state) {
      this.kind = 1;
      this.owner = launcherHolder;
      this.target = registry;
      this.name = key;
      this.extra = contract;
      this.holder = state;
   }

   @Override
   public final Object invoke(Object p1) {
      switch (this.kind) {
         case 0: {
            String title = (String)this.name;
            State source = (State)this.owner;
            Function1 navigate = (Function1)this.target;
            State onBack = (State)this.holder;
            State checks = (State)this.extra;
            LazyListIntervalContent builder = (LazyListIntervalContent)p1;
            builder.getClass();
            HeaderContent header = new HeaderContent(title, (byte)1);
            // The header is always the first item, with "about_header" as both its key and its
            // type, and it comes ahead of the list interval.
            builder.item("about_header", "about_header", new ComposableLambdaImpl(-929260899, true, header));
            Info value = (Info)source.getValue();
            List items;
            if (value != null) {
               items = value.items;
            } else {
               items = null;
            }

            // A null Info or a null items list is replaced by an empty list, so the interval added
            // below has size 0.
            if (items == null) {
               items = CollectionsKt.emptyList();
            }

            Defaults defaults = Defaults.DEFAULT;
            Factory factory = new Factory((byte)4);
            int size = items.size();
            ItemKey itemKey = new ItemKey(items, (byte)0);
            ItemType itemType = new ItemType(factory, items, (byte)0);
            ItemContent content = new ItemContent(items, navigate, source, onBack, checks);
            ComposableLambdaImpl body = new ComposableLambdaImpl(802480018, true, content);
            // A single interval covers all items, and its key, type and content lambdas are all
            // built over the same items list.
            builder.intervals.addInterval(size, new LazyListInterval(itemKey, itemType, body));
            return Unit.INSTANCE;
         }
         case 1: {
            ActivityResultLauncherHolder launcherHolder = (ActivityResultLauncherHolder)this.owner;
            ActivityResultRegistry registry = (ActivityResultRegistry)this.target;
            String key = (String)this.name;
            ActivityResultContract contract = (ActivityResultContract)this.extra;
            State state = (State)this.holder;
            DisposableEffectScope scope = (DisposableEffectScope)p1;
            ActivityResultCallback callback = new ActivityResultCallback(state);
            Bundle bundle = registry.pendingResults;
            key.getClass();
            // The key is registered and its callback and contract are stored before any pending or
            // saved result is delivered, so the callback is in place first.
            registry.registerKey(key);
            registry.keyToCallback.put(key, new ActivityResultRegistry.CallbackAndContract(callback, contract));
            LinkedHashMap pending = registry.parsedPendingResults;
            if (pending.containsKey(key)) {
               Object value = pending.get(key);
               pending.remove(key);
               callback.onActivityResult(value);
            }

            ActivityResult saved = (ActivityResult)bundle.getSerializable(key);
            // The bundle entry is removed once parsed, so a later registration under the same key
            // does not restore it again. When both a pending and a saved value exist, the callback
            // gets the pending one first.
            if (saved != null) {
               bundle.remove(key);
               int resultCode = saved.resultCode;
               callback.onActivityResult(contract.parseResult(saved.data, resultCode));
            }

            // The launcher is set only after any delivery, and the returned handle wraps the
            // launcher holder.
            launcherHolder.launcher = new ActivityResultLauncher(registry, key, contract, (byte)1);
            return new DisposableHandle(launcherHolder, (byte)0);
         }
         case 2: {
            PopupLayout panel = (PopupLayout)this.owner;
            Function0 onDismissRequest = (Function0)this.target;
            PopupProperties properties = (PopupProperties)this.holder;
            String testTag = (String)this.name;
            LayoutDirection layoutDirection = (LayoutDirection)this.extra;
            DisposableEffectScope scope = (DisposableEffectScope)p1;
            // The panel is added to its window manager at its stored index before updateParameters runs.
            panel.windowManager.addView(panel, panel.index);
            panel.updateParameters(onDismissRequest, properties, testTag, layoutDirection);
            return new DisposableHandle(panel, (byte)2);
         }
         default: {
            Track track = (Track)this.name;
            Ref.ObjectRef holderRef = (Ref.ObjectRef)this.owner;
            Ref.FloatRef drag = (Ref.FloatRef)this.target;
            Mapper mapper = (Mapper)this.holder;
            Ref.BooleanRef flag = (Ref.BooleanRef)this.extra;
            float incoming = (Float)p1;
            // A missing sample leaves every ref unchanged and makes the function return false.
            Sample sample = Track.find(track.key);
            if (sample != null) {
               var velocityTracker = track.velocityTracker;
               // position packs x in its high 32 bits and y in its low 32 bits as float bits. Both
               // axes get a data point at the same uptime.
               long time = sample.uptime;
               long packed = sample.position;
               velocityTracker.xVelocityTracker.addDataPoint(time, Float.intBitsToFloat((int)(packed >> 32)));
               velocityTracker.yVelocityTracker.addDataPoint(time, Float.intBitsToFloat((int)(packed & 4294967295L)));
               // The held sample is merged with the new one and replaced by the merged sample. Its
               // position then passes through toRaw and convert to become the drag value.
               Sample next = ((Sample)holderRef.element).merge(sample);
               holderRef.element = next;
               float raw = mapper.toRaw(next.position);
               float converted = mapper.convert(raw);
               drag.element = converted;
               // The flag is set when the new drag value differs from incoming by more than
               // isNearZero allows, and it is cleared otherwise.
               flag.element = !MathUtils.isNearZero(converted - incoming);
            }

            return sample != null;
         }
      }
   }

   /**
    * Builds kind 2, storing each value in the field that case 2 reads it from.
    */
   public DispatchFunction(PopupLayout panel, Function0 onDismissRequest, PopupProperties properties, String testTag, LayoutDirection layoutDirection) {
      this.kind = 2;
      this.owner = panel;
      this.target = onDismissRequest;
      this.holder = properties;
      this.name = testTag;
      this.extra = layoutDirection;
   }

   /**
    * Generic constructor. Each kind casts the five fields to its own types, so the argument order
    * must match what that kind's case reads.
    */
   public DispatchFunction(Object name, Object owner, Object target, Object holder, Object extra, byte kind) {
      this.kind = kind;
      this.name = name;
      this.owner = owner;
      this.target = target;
      this.holder = holder;
      this.extra = extra;
   }
}
