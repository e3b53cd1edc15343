package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** R8-merged statics: L is withContext, e is Intrinsics.areEqual, s is launch$default. */
object nx0 {
    @JvmStatic
    fun L(context: CoroutineContext, block: Function2<CoroutineScope, Continuation<Any?>, Any?>, completion: Continuation<*>): Any? =
        Contexts.withContext(context, block, completion)

    @JvmStatic
    fun e(a: Any?, b: Any?): Boolean = a == b


    @JvmStatic
    fun s(scope: CoroutineScope, context: CoroutineContext?, start: kotlinx.coroutines.CoroutineStart?, block: Function2<CoroutineScope, Continuation<Any?>, Any?>, mask: Int) =
        Launchers.launch(scope, context, start, block, mask)
}
