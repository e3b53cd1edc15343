package unnamed

import kotlin.coroutines.coroutineContext

class FloatAnimator(dispatcher: Dispatcher) {
    var currentValue: FloatValue
    val dispatcher: DispatcherRef
    var lastFrameTime: Long
    var running: Boolean = false
    var velocity: Float

    init {
        this.currentValue = ZERO
        this.dispatcher = dispatcher.resolve(SearchSession.DEFAULT)
        this.velocity = 0.0f
        this.lastFrameTime = Long.MIN_VALUE
    }

    suspend fun animateToZero(source: Source, listener: StepListener) {
        if (running) {
            // An overlapping call is a broken precondition: report throws IllegalStateException.
            Logger.report("animateToZero called while previous animation is running")
        }
        // Without a ScaleElement in the context, the scale is 1.
        val scaleElement = coroutineContext[ScaleKeys.key] as ScaleElement?
        val scale = scaleElement?.factor() ?: 1.0f

        running = true
        try {
            while (true) {
                if (Math.abs(velocity) < 0.01f) {
                    break
                }
                val step = FrameStep(this, scale, source)
                FrameClocks.forContext(coroutineContext).withFrame(step)
                listener.onStep()
                if (scale == 0.0f) {
                    break
                }
            }
            // Nonzero velocity left over, whether below 0.01 or after a zero-scale stop, gets one
            // settle frame.
            if (Math.abs(velocity) != 0.0f) {
                val settle = ResultCollectorStep(this, source, 22)
                FrameClocks.forContext(coroutineContext).withFrame(settle)
                listener.onStep()
            }
        } finally {
            // Runs on completion, failure or cancellation.
            lastFrameTime = Long.MIN_VALUE
            currentValue = ZERO
            running = false
        }
    }

    companion object {
        val ZERO: FloatValue = FloatValue(0.0f)
    }
}
