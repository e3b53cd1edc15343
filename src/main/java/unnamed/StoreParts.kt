/*
 * Models a settings store kept in a file. FileStore owns a StorageConnection that is opened
 * lazily, and a version counter. StorageConnection reads and writes the whole file as text.
 * CollectState lets init tasks rewrite the value under a mutex until initialization is marked
 * complete, and each real change writes the file, bumps the version and updates the shared holder.
 * fetch reads through SafeCallContinuation with the version taken at call time, and the suspending
 * overloads turn continuation-passing functions into plain suspend calls.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

// The settings store's own read and init steps (androidx.datastore's DataStoreImpl, whose lambdas
// SafeCallContinuation and ResultCollector are). FileStore is the store; its data is its file's text.

/** DataStore's State: a read value (ValueResult) or a read failure (ErrorResult). */
sealed class CallResult

/** DataStore's Data: a read value, its hash and the version it was read at. */
class ValueResult(val hash: Int, val version: Int, val payload: Any?) : CallResult()

/** DataStore's ReadException: a failed read and the version it was read at. */
class ErrorResult(val error: Throwable, val version: Int) : CallResult()

/**
 * The settings store (DataStore's DataStoreImpl): the connection to its file (made on first use),
 * the version of what it holds, and the init tasks still to run.
 */
class FileStore(file: File, var pending: List<InitTask>?) {
    /**
     * lazy builds the connection on first access, so constructing a FileStore never touches the
     * file system.
     */
    val storageConnectionDelegate: Lazy<StorageConnection> = lazy { StorageConnection(file) }
    var version = 0
}

/** DataStore's StorageConnection: the connection to the store's file. */
class StorageConnection(val file: File) {
    fun readScope(block: ResultTransform, completion: Continuation<Any?>): Any? = block(this, false, completion)

    /**
     * A missing file yields null rather than an empty string, so an absent file and an empty one
     * can be told apart.
     */
    fun readData(): String? = if (file.exists()) file.readText() else null

    /**
     * writeText replaces the whole file on each call, and a null value is written as an empty
     * file.
     */
    fun writeData(text: String?) = file.writeText(text.orEmpty())
}

/** The `readScope { readData() }` lambda: (read scope, locked, continuation). */
class ResultTransform(val arity: Int, val completion: Continuation<*>?) :
    Function3<StorageConnection, Boolean, Continuation<Any?>, Any?> {
    override fun invoke(scope: StorageConnection, locked: Boolean, completion: Continuation<Any?>): Any? = scope.readData()
}

/** An init task (a migration) the store runs once, before its first read. */
fun interface InitTask {
    suspend operator fun invoke(api: CollectState)
}

/** The InitializerApi an init task gets: updateData under [gate], refused once [initializationComplete] is set. */
class CollectState(val gate: Mutex, val initializationComplete: Ref.BooleanRef, val holder: Ref.ObjectRef<Any?>, val store: FileStore) {
    /**
     * withLock serialises concurrent init tasks, so two transforms never start from the same
     * holder value and overwrite each other.
     */
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any? = gate.withLock {
        // check throws IllegalStateException before transform runs, so a call made after
        // completion changes neither the file nor the version.
        check(!initializationComplete.element) { "InitializerApi.updateData should not be called after initialization is complete." }
        val next = transform(holder.element)
        // A result equal to the held value skips the write and the version bump; for example, a
        // transform that returns the same string leaves version unchanged.
        if (next != holder.element) {
            // Only a String or null can be stored; any other value fails the cast before the file
            // or the version changes.
            store.storageConnectionDelegate.value.writeData(next as String?)
            store.version++
            holder.element = next
        }
        holder.element
    }
}

/** The store's version (the coordinator's getVersion). */
class VersionCounter(val store: FileStore) {
    fun current(completion: Continuation<Any?>): Any? = store.version
}

/**
 * Bridges the continuation-style current into a suspend call; current returns its value directly,
 * so this never suspends.
 */
suspend fun VersionCounter.current(): Int = suspendCoroutineUninterceptedOrReturn { current(it) } as Int

fun FileStore.counter() = VersionCounter(this)

/** readDataOrHandleCorruption(locked): SafeCallContinuation kind 1, at the version before the lock. */
fun FileStore.fetch(locked: Boolean, completion: Continuation<Any?>): Any? =
    SafeCallContinuation(this, version, null, 1).invoke(locked, completion)

/**
 * Compiled, this suspend overload has the same JVM signature as the continuation-passing fetch
 * above, so it needs its own JVM name.
 */
@JvmName("fetchSuspending")
suspend fun FileStore.fetch(locked: Boolean): ValueResult =
    suspendCoroutineUninterceptedOrReturn { fetch(locked, it) } as ValueResult
