/*
 * Seeds a shared holder with the store's fetched payload and hands it to each queued callback in
 * taskStore, with a mutex and a completion flag. It returns the holder's final value with its hash
 * and the counter's current value.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

class ResultCollector(
    private val store: FileStore,
    private val taskStore: FileStore,
) {
    suspend fun collect(): ValueResult {
        val gate = Mutex()
        val initializationComplete = Ref.BooleanRef()
        val holder = Ref.ObjectRef<Any?>()
        holder.element = store.fetch(true).payload
        val state = CollectState(gate, initializationComplete, holder, store)

        taskStore.pending?.forEach { it(state) }
        // Clearing the queue means a later collect won't run these callbacks again.
        taskStore.pending = null

        // The flag is set while holding gate, the same mutex the callbacks received through state.
        gate.lock()
        try {
            initializationComplete.element = true
        } finally {
            gate.unlock(null)
        }

        val result = holder.element
        // A null result gives hash 0.
        val hash = result?.hashCode() ?: 0
        val counter = store.counter()
        return ValueResult(hash, counter.current(), result)
    }
}
