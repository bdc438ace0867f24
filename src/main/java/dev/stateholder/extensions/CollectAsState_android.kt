package dev.stateholder.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.arkivanov.essenty.lifecycle.Lifecycle
import dev.stateholder.StateOwner
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import androidx.lifecycle.Lifecycle as AndroidLifecycle

/**
 * Collects the latest value of this [StateOwner]'s state as Compose [State].
 *
 * The collection starts when the Composition enters a state of at least [minActiveState] lifecycle
 * state, and stops when the Composition leaves that state and resumes when it re-enters it again.
 * The state is collected on [context].
 *
 * Check the docs of [collectAsStateWithLifecycle] for more information.
 */
@Composable
public fun <T> StateOwner<T>.collectAsState(
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    context: CoroutineContext = EmptyCoroutineContext,
): State<T> {
    val androidMinActiveState: AndroidLifecycle.State =
        minActiveState.toAndroidLifecycleState()

    val state: StateFlow<T> = this.state

    // Only the threshold comes from Essenty. Collection follows the Android lifecycle of the
    // current `LocalLifecycleOwner`, and the StateFlow's current value serves as the initial
    // state.
    val androidState: State<T> =
        state.collectAsStateWithLifecycle(
            minActiveState = androidMinActiveState,
            context = context,
        )
    return androidState
}

/**
 * Maps each Essenty state to the AndroidX state of the same name. The `when` has no `else`, so a
 * new Essenty state fails compilation instead of silently mapping to a wrong threshold.
 */
private fun Lifecycle.State.toAndroidLifecycleState(): AndroidLifecycle.State =
    when (this) {
        Lifecycle.State.INITIALIZED -> AndroidLifecycle.State.INITIALIZED
        Lifecycle.State.CREATED -> AndroidLifecycle.State.CREATED
        Lifecycle.State.STARTED -> AndroidLifecycle.State.STARTED
        Lifecycle.State.RESUMED -> AndroidLifecycle.State.RESUMED
        Lifecycle.State.DESTROYED -> AndroidLifecycle.State.DESTROYED
    }
