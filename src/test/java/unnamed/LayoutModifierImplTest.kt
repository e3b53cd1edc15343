/*
 * Checks that LayoutModifierImpl.measure hands its scope and measurable straight to measureBlock,
 * wrapping the raw constraints Long in Constraints, and that toString shows the block.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test

class LayoutModifierImplTest {
    @Test
    fun measureRunsTheBlockWithBoxedConstraints() {
        val scope = object : MeasureScope {}
        val child = object : Measurable {}
        val node = LayoutModifierImpl()
        node.measureBlock = object : Function3<Any?, Any?, Any?, Any?> {
            override fun invoke(s: Any?, m: Any?, c: Any?): Any? {
                assertSame(scope, s); assertSame(child, m)
                // Returning the constraint value as the width lets the test see that 42 came
                // through.
                return MeasureResult((c as Constraints).value.toInt(), 1)
            }
        }
        assertEquals(42, node.measure(scope, child, 42L).width)
        assertEquals("LayoutModifierImpl(measureBlock=${node.measureBlock})", node.toString())
    }
}
