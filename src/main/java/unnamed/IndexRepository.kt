package unnamed

// The least of the app's index repository that DelegatingCoroutine needs (issue 3 writes the
// repository itself): its state, which runs the repository's actions as their scope.
open class IndexRepository {
    var state: Any? = null
}

open class IndexState(override val coroutineContext: kotlin.coroutines.CoroutineContext) : kotlinx.coroutines.CoroutineScope
