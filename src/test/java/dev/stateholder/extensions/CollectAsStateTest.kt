/*
 * Checks that collectAsState on an owner that is both StateOwner and LifecycleOwner forwards new
 * values only while the lifecycle is at or above a threshold. A minimal composition supplies the
 * owner through LocalLifecycleOwner, and the loop then sends each lifecycle event, writes a new
 * value and compares both collected States.
 */
package dev.stateholder.extensions

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.arkivanov.essenty.lifecycle.Lifecycle
import dev.stateholder.StateOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Test

class CollectAsStateTest {
    @Test
    fun collectsOnlyWhileLifecycleIsAtLeastThreshold() {
        // Unconfined lets collection run at once on the test thread, so each write is visible to
        // the assertion right away.
        Dispatchers.setMain(Dispatchers.Unconfined)
        val owner = object : StateOwner<Int>, LifecycleOwner {
            override val state = MutableStateFlow(0)
            // createUnsafe skips main-thread checks, so the test thread can send events.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        // Nothing emits nodes, so every applier operation does nothing.
        val applier = object : AbstractApplier<Unit>(Unit) {
            override fun insertTopDown(index: Int, instance: Unit) {}
            override fun insertBottomUp(index: Int, instance: Unit) {}
            override fun remove(index: Int, count: Int) {}
            override fun move(from: Int, to: Int, count: Int) {}
            override fun onClear() {}
        }
        lateinit var started: State<Int>
        lateinit var resumed: State<Int>
        Composition(applier, Recomposer(Dispatchers.Unconfined)).setContent {
            CompositionLocalProvider(LocalLifecycleOwner provides owner) {
                started = owner.collectAsState()
                resumed = owner.collectAsState(Lifecycle.State.RESUMED)
            }
        }
        // (started, resumed) after each event and then a new value
        for ((event, expected) in listOf(
            Event.ON_CREATE to (0 to 0), Event.ON_START to (2 to 0), Event.ON_RESUME to (3 to 3),
            Event.ON_PAUSE to (4 to 3), Event.ON_STOP to (4 to 3),
        )) {
            owner.lifecycle.handleLifecycleEvent(event)
            // Each write is ordinal plus one: ON_PAUSE writes 4, which started still sees while
            // resumed keeps 3. ON_STOP writes 5, which neither sees.
            owner.state.value = event.ordinal + 1
            assertEquals(expected, started.value to resumed.value)
        }
    }
}
