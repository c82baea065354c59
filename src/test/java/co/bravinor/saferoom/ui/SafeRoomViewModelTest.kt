/*
 * Drives SafeRoomViewModel outside any activity through its own ViewModelStore, recording every
 * state it emits, to check that scans never overlap and that clearing the store stops later posts.
 */
package co.bravinor.saferoom.ui

import android.Manifest
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import co.bravinor.saferoom.Radios
import co.bravinor.saferoom.Radios.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeRoomViewModelTest {
    private val store = ViewModelStore()
    private val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SafeRoomViewModel::class.java]
    /**
     * observeForever delivers the current value at once, so the first recorded state is the idle
     * start.
     */
    private val states = mutableListOf<SafeRoomViewModel.State>().also { seen -> viewModel.state.observeForever { seen += it } }

    @Test
    fun `a second scan while one runs is ignored`() {
        viewModel.scan()
        viewModel.scan()
        Radios.onWorker { while (viewModel.state.value!!.scanning) Thread.sleep(20) }

        // Exactly three states: the second scan() added none.
        assertEquals(listOf(false, true, false), states.map { it.scanning })
    }

    @Test
    fun `after onCleared a finished worker posts nothing`() {
        // With location granted, the Wi-Fi scan waits for a broadcast that the idle main looper never delivers.
        Radios.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        viewModel.scan()
        // Gives the worker time to start before store.clear() runs onCleared; the later sleep and
        // idle would let any post through.
        Thread.sleep(200)
        store.clear()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(false, true), states.map { it.scanning })
    }
}
