/*
 * Checks which interaction each ResultCoroutine constructor form emits into a Sink. The
 * three-argument form emits a Release for the given Press. The labelled form with label 1 or 2
 * emits the Press itself. emitted subscribes undispatched before launching, so the single emission
 * is caught by first.
 */
package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction.*
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ResultCoroutineTest {
    private fun emitted(label: Byte?): Interaction = runBlocking {
        val sink = Sink()
        // The press position is packed as 7L, and the tests read that value back.
        val item = Press(Offset(7L))
        val seen = async(start = CoroutineStart.UNDISPATCHED) { sink.source.interactions.first() }
        val lambda = if (label == null) ResultCoroutine(item, sink, null) else ResultCoroutine(sink, item, null, label)
        launch(block = lambda).join()
        seen.await()
    }

    @Test
    fun label0EmitsTheRelease() {
        val e = emitted(null) as Release
        // The Release wraps a Press at the same packed position.
        assertEquals(7L, e.press.pressPosition.packedValue)
    }

    @Test
    fun labels1And2EmitTheItem() {
        assertEquals(7L, (emitted(1) as Press).pressPosition.packedValue)
        assertEquals(7L, (emitted(2) as Press).pressPosition.packedValue)
    }
}
