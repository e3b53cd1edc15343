/*
 * Implements a continuation that stores the resumed result in input, sets the sign bit of state,
 * and re-enters owner.invoke with itself so the owner continues its suspended work.
 */
package unnamed;

public final class ResultTrampoline extends ContinuationBase {
   public final Suspension owner;
   public Object input;
   public int state;

   public ResultTrampoline(Suspension owner, ContinuationBase completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.input = result;
      this.state |= Integer.MIN_VALUE;
      return this.owner.invoke(null, this);
   }
}
