/*
 * Implements a layout modifier node that delegates measuring to measureBlock, passing it the
 * measure scope, the measurable and the constraints.
 */
package unnamed;

import kotlin.jvm.functions.Function3;

public final class LayoutModifierImpl extends Modifier.Node implements LayoutModifierNode {
   public Function3 measureBlock;

   @Override
   public final String toString() {
      return "LayoutModifierImpl(measureBlock=" + this.measureBlock + ")";
   }

   @Override
   public final MeasureResult measure(MeasureScope $this$measure, Measurable measurable, long constraints) {
      Function3 measure = this.measureBlock;
      // The raw constraints long is wrapped in a Constraints object because the block takes only
      // object arguments.
      Constraints wrapped = new Constraints(constraints);
      return (MeasureResult)measure.invoke($this$measure, measurable, wrapped);
   }
}
