package unnamed;

import kotlin.jvm.internal.TypeIntrinsics;

/** validate: Kotlin's check that a lambda is a function of the given arity before it is called. */
public class ValueProvider {
    public static void validate(int arity, Object fn) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(fn, arity);
    }
}
