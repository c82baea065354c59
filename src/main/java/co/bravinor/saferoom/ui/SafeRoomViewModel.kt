package co.bravinor.saferoom.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.bravinor.saferoom.scan.SafeRoomScanner
import co.bravinor.saferoom.scan.ScanOutcome
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** Survives rotation without re-running the scan. */
class SafeRoomViewModel(app: Application) : AndroidViewModel(app) {

    data class State(val scanning: Boolean, val outcome: ScanOutcome?)

    private val scanner = SafeRoomScanner(app)
    /**
     * One thread, so scan runs execute one after another, never in parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Monotonic per-scan-run id. Each scan() captures a fresh value.
     *  The worker checks "does my captured generation still match
     *  current?" before posting, so a stale worker that shutdownNow()
     *  couldn't stop does not overwrite a newer run's result. */
    private val generation = AtomicLong(0)

    private val _state = MutableLiveData(
        State(scanning = false, outcome = null)
    )
    val state: LiveData<State> = _state

    fun anyPermissionMissing(): Boolean = scanner.anyPermissionMissing()

    fun scan() {
        // Ignores repeat taps while a run is active, so only one scan is ever in flight. setValue
        // below means this must be called on the main thread.
        if (_state.value?.scanning == true) return
        val myGeneration = generation.incrementAndGet()
        // Keeps the previous outcome on screen while the new scan runs.
        _state.value = State(scanning = true, outcome = _state.value?.outcome)
        executor.execute {
            // Pre-check before doing any work: if a newer generation has
            // started or the executor was torn down, bail immediately.
            if (generation.get() != myGeneration
                || Thread.currentThread().isInterrupted
            ) return@execute

            // Catch-all: an unexpected exception inside the scan must
            // still end scanning so the UI isn't left stuck on a spinner.
            val outcome = try {
                scanner.scan()
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the thread still reads as interrupted.
                Thread.currentThread().interrupt()
                return@execute // executor torn down — not an error to show
            } catch (t: Exception) {
                // Double-check before reporting: a stale or interrupted
                // run should exit silently instead of surfacing an error.
                if (generation.get() != myGeneration
                    || Thread.currentThread().isInterrupted
                ) return@execute
                ScanOutcome.Unavailable(
                    listOf(
                        "The scan hit an error and stopped: " +
                            (t.message ?: t.javaClass.simpleName)
                    )
                )
            }
            if (generation.get() == myGeneration
                && !Thread.currentThread().isInterrupted
            ) {
                // postValue because this runs on the executor thread; setValue is only allowed on
                // the main thread.
                _state.postValue(State(scanning = false, outcome = outcome))
            }
        }
    }

    /** Test hook: sets a finished state with the given outcome without a live scan. */
    internal fun setOutcomeForTesting(outcome: ScanOutcome?) {
        _state.value = State(scanning = false, outcome = outcome)
    }

    override fun onCleared() {
        // Bumping the generation before shutdownNow() makes every in-flight worker fail its
        // generation check, so a scan that ignores the interrupt still never posts after the
        // ViewModel is cleared.
        generation.incrementAndGet()
        executor.shutdownNow()
    }
}
