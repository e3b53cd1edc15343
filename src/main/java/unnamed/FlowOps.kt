package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop

/** kotlinx flow operators under the names in the code. */
object FlowOps {
    @JvmStatic
    fun drop(flow: Flow<Any?>, count: Int): Step = flow.drop(count).asStep()
}
