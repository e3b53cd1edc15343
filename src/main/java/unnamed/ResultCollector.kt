package unnamed

class ResultCollector(
    private val collector: Holder,
    private val sources: Holder,
) {
    suspend fun collect(): CoroutineResults {
        val gate = AsyncLock()
        val lock = Lock()
        val holder = Holder()
        holder.value = collector.fetch(true).payload
        val state = CollectState(gate, lock, holder, collector)

        // Pending callbacks run once and are then cleared, so a later collect does not run them
        // again.
        sources.pending?.forEach { it(state) }
        sources.pending = null

        gate.lock()
        try {
            lock.isClosed = true
        } finally {
            gate.unlock(null)
        }

        val result = holder.value
        // A null result hashes to 0.
        val hash = result?.hashCode() ?: 0
        val counter = collector.counter()
        return CoroutineResults(hash, counter.current(), result)
    }
}
