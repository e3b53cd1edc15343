/*
 * Tests LoadWithFallbackCoroutine's two variants with a LoadBlock whose flow emits 1 and then the
 * current coroutine name, and whose block records the name it ran under. The run helper launches a
 * variant under a coroutine named "outer" with a given extra context. So the recorded name shows
 * where the work ran.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class LoadWithFallbackCoroutineTest {
    private val state = mutableStateOf<Any?>(null)
    private var ranIn: String? = "none"
    private val block = LoadBlock(flow { emit(1); emit(currentCoroutineContext()[CoroutineName]?.name) }, state) {
        ranIn = currentCoroutineContext()[CoroutineName]?.name
    }

    private fun run(context: CoroutineContext, variant: Int) = runBlocking(CoroutineName("outer")) {
        launch(block = LoadWithFallbackCoroutine(context, block, null, variant.toByte())).join()
    }

    @Test
    fun variant0CollectsTheFlowIntoTheStateInTheRightContext() {
        run(EmptyCoroutineContext, 0)
        // With an empty context, the flow is collected in the caller's context. The state keeps
        // the last value emitted, the name.
        assertEquals("outer", state.value)
        run(CoroutineName("given"), 0)
        // A given context's name replaces the caller's for the collection.
        assertEquals("given", state.value)
    }

    @Test
    fun variant1RunsTheBlockInlineOrInTheGivenContext() {
        // A block that does not suspend finishes the frame at once.
        val done = kotlin.coroutines.Continuation<Any?>(EmptyCoroutineContext) {}
        // Called directly with a context holding no name, the block runs inline and records null.
        val result = LoadWithFallbackCoroutine(EmptyCoroutineContext, block, null, 1).invoke(null, done)
        assertEquals(Unit, result)
        assertEquals(null, ranIn)
        // With a non-empty context, the block runs in that context.
        run(CoroutineName("given"), 1)
        assertEquals("given", ranIn)
    }
}
