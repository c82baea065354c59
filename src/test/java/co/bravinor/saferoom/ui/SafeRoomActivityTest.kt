/*
 * Launches SafeRoomActivity under Robolectric and reads its whole view tree as text to check each
 * journey: launch and branding, the permission-gated scan, the verdict badge, radio density,
 * Bluetooth company-ID triage, the guided sweep, the lockdown posture and the shared dossier. Most
 * tests push a finished ScanOutcome into the activity's own view model instead of scanning, and
 * drive the sweep through its buttons and the single note field.
 */
package co.bravinor.saferoom.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GnssStatus.CONSTELLATION_GPS
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.bravinor.saferoom.R
import co.bravinor.saferoom.Radios
import co.bravinor.saferoom.Radios.Sat
import co.bravinor.saferoom.Radios.app
import co.bravinor.saferoom.rf.GnssAssessment
import co.bravinor.saferoom.rf.GnssInterferenceLevel
import co.bravinor.saferoom.rf.RadioEmitter
import co.bravinor.saferoom.rf.RadioEmitterKind
import co.bravinor.saferoom.rf.RadioScanSample
import co.bravinor.saferoom.scan.ScanOutcome
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeRoomActivityTest {
    @Before
    fun forgetEarlierApplications() {
        // androidx keeps the first Application it is handed, and Robolectric makes one per test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    private val activity: SafeRoomActivity by lazy {
        // setup() carries the activity through create, start and resume, so the screen is laid out
        // before any view lookup.
        Robolectric.buildActivity(SafeRoomActivity::class.java).setup().get()
    }
    /**
     * With the activity as owner this returns the view model the screen renders from; reading it
     * first also builds the activity.
     */
    private val viewModel by lazy { ViewModelProvider(activity)[SafeRoomViewModel::class.java] }

    /**
     * Depth-first, parent before children, so the list follows the tree order.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Buttons and edit texts are TextViews too, so their labels and contents appear in this dump.
     */
    private fun screen(): String = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * single fails the test when no view, or more than one, matches.
     */
    private fun button(label: String) = views().filterIsInstance<Button>().single { it.text == label }
    private fun textView(prefix: String) = views().filterIsInstance<TextView>().single { it.text.startsWith(prefix) }

    private fun tap(label: String, note: String = "") {
        // Every tap also writes the note, so the empty default clears whatever the field held.
        views().filterIsInstance<EditText>().single().setText(note)
        button(label).performClick()
        // Runs the main-looper work posted by the click before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finished scan, as the view model hands it to the screen. */
    private fun scanned(vararg emitters: RadioEmitter, gnss: GnssAssessment? = null) {
        viewModel.setOutcomeForTesting(
            ScanOutcome.Success(RadioScanSample(SystemClock.elapsedRealtime(), emitters.toList()), emptyList(), gnss)
        )
    }

    private fun badgeColor(verdict: String) = textView(verdict).backgroundTintList!!.defaultColor

    /**
     * Only the jamming flag is set; every other field keeps its default.
     */
    private val jammed = GnssAssessment(at = SystemClock.elapsedRealtime(), isJammingDetected = true)

    @Test
    fun `J1 the launcher opens the branded screen with a Scan button`() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SafeRoomActivity::class.java.name, launch.component!!.className)
        assertEquals(R.style.Theme_SafeRoom, app.applicationInfo.theme)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)

        val text = screen()
        // The brand title, subtitle and Scan label come first in tree order.
        assertTrue(text.startsWith("SafeRoom\n" + app.getString(R.string.brand_subtitle) + "\nScan"))
        listOf("Room verdict", "Radio density", "Bluetooth company IDs", "Guided sweep", "Lockdown posture", "Incident dossier")
            .forEach { assertTrue(it, it in text) }
    }

    @Test
    fun `J2 Scan asks for the radio permissions, shows scanning, then the outcome`() {
        Radios.setWifiResults(Radios.wifi("aa:bb:cc:dd:ee:01", -50))
        Radios.addBle("00:11:22:33:44:55", -45, 0x004C)
        val gps = Radios.gps()
        button("Scan").performClick()
        // Robolectric records the request instead of showing a dialog, so the test grants the
        // permissions itself and delivers the result by calling onRequestPermissionsResult.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        Radios.grant(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        // Right after the grant the scan is running: Scan is disabled and the progress text shows.
        assertFalse(button("Scan").isEnabled)
        assertTrue("Scanning Wi-Fi, Bluetooth and GNSS…" in screen())

        // The worker feeds GNSS status while the test waits for scanning to end; the idle then
        // delivers the outcome to the screen.
        Radios.onWorker({ gps.simulateGnssStatus(Radios.gnssStatus(*Array(4) { Sat(CONSTELLATION_GPS, 40f) })) }) {
            while (viewModel.state.value!!.scanning) Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(button("Scan").isEnabled)
        val text = screen()
        assertTrue("Scan complete." in text)
        // The shadow's Wi-Fi broadcast says nothing of fresh results: that warning reaches the verdict.
        assertTrue("Wi-Fi scan was throttled" in text)
        // Wi-Fi 0 follows from the throttled scan; the one BLE record gives Bluetooth 1.
        assertTrue("Wi-Fi 0 · Bluetooth 1" in text)
        assertTrue("GNSS: NORMAL" in text)
    }

    @Test
    fun `J3 the verdict badge takes the verdict's colour, and unknown before a scan`() {
        assertEquals(app.getColor(R.color.verdict_unknown), badgeColor("UNKNOWN"))

        // Jamming alone drives the verdict to UNSAFE.
        scanned(gnss = jammed)

        assertEquals(app.getColor(R.color.verdict_unsafe), badgeColor("UNSAFE"))
        val text = screen()
        assertTrue("This environment looks hostile — treat it as compromised." in text)
        assertTrue("Do not hold the sensitive conversation here — request a full TSCM sweep first." in text)
        assertTrue("GNSS: HOSTILE" in text)

        viewModel.setOutcomeForTesting(ScanOutcome.Unavailable(listOf("Bluetooth is off")))
        // An Unavailable outcome returns the badge to UNKNOWN and lists each reason as a bullet.
        assertEquals(app.getColor(R.color.verdict_unknown), badgeColor("UNKNOWN"))
        assertTrue("No radio could be scanned:\n• Bluetooth is off" in screen())
    }

    @Test
    fun `J4 density shows counts, rings, level and the strongest emitters`() {
        scanned(
            RadioEmitter("a", RadioEmitterKind.WIFI, -40), RadioEmitter("b", RadioEmitterKind.WIFI, -60),
            RadioEmitter("c", RadioEmitterKind.BLUETOOTH, -80), RadioEmitter("d", RadioEmitterKind.BLUETOOTH, null)
        )

        // By RSSI: −40 is NEAR, −60 MID, −80 FAR and a missing RSSI UNKNOWN; four emitters read
        // SPARSE, and the list runs strongest first with the unreported RSSI last.
        assertEquals(
            "Wi-Fi 2 · Bluetooth 2\nNear 1 · Mid 1 · Far 1 · Unknown 1\nDensity: SPARSE\nStrongest emitters:" +
                "\n• WIFI -40 dBm · NEAR\n• WIFI -60 dBm · MID\n• BLUETOOTH -80 dBm · FAR\n• BLUETOOTH RSSI not reported · UNKNOWN",
            textView("Wi-Fi 2").text.toString()
        )
    }

    @Test
    fun `J5 company-ID triage shows each match's wording and proximity, or that none matched`() {
        scanned(RadioEmitter("a", RadioEmitterKind.BLUETOOTH, -45, setOf(0x1234)))
        // 0x1234 is not listed; 0x004C is, and −45 dBm reads NEAR.
        assertTrue("No listed Bluetooth company ID matched." in screen())

        scanned(RadioEmitter("a", RadioEmitterKind.BLUETOOTH, -45, setOf(0x004C)))
        val match = textView("Advertised company ID").text.toString()
        assertTrue(match.startsWith("Advertised company ID 0x004C: Apple, Inc."))
        assertTrue(match.endsWith("\nProximity: NEAR"))
    }

    @Test
    fun `J6 the sweep marks each step and counts progress`() {
        assertTrue("Room · RF\nCapture RF baseline" in screen())
        assertEquals("0 / 8 done · 0 flagged", textView("0 / 8").text.toString())

        tap("Flag", note = "warm socket")
        // Flagging advances to the next step and empties the note field.
        assertTrue("Fixtures & furniture · RF\nNear-field RF pass" in screen())
        assertEquals("", views().filterIsInstance<EditText>().single().text.toString())
        tap("Clear")
        // One Flag, one Clear and six Skips cover all eight steps; only the flag counts as
        // flagged.
        repeat(6) { tap("Skip") }

        assertEquals("8 / 8 done · 1 flagged · complete", textView("8 / 8").text.toString())
    }

    @Test
    fun `J7 the lockdown posture follows the sweep's flags and the scan`() {
        assertTrue("Level: SECURE_ALL_CLEAR\nFaraday shielding needed: no" in screen())

        // One sweep flag raises the level; a jammed scan then takes it to the top level.
        tap("Flag")
        assertTrue("Level: ELEVATED_COUNTER_MEASURES" in screen())

        scanned(gnss = jammed)
        val text = screen()
        assertTrue("Level: CRITICAL_EMERGENCY_LOCKDOWN\nFaraday shielding needed: yes" in text)
        assertTrue("IMMEDIATE_RADIO_SILENCE" in text)
    }

    @Test
    fun `J8 Generate dossier shows the seal and JSON and shares them`() {
        tap("Flag", note = "wire behind socket")
        tap("Flag", note = "   ")
        scanned(RadioEmitter("a", RadioEmitterKind.WIFI, -40))

        button("Generate dossier").performClick()

        // The started activity is a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the
        // dossier JSON as text.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val json = JSONObject(share.getStringExtra(Intent.EXTRA_TEXT)!!)
        val seal = json.getString("sovereign_seal_sha256")
        // The screen shows the seal first and ends with the same JSON pretty-printed at indent 2.
        assertTrue(textView("Seal (SHA-256): $seal").text.endsWith(json.toString(2)))
        // A blank note is no note: only the first flagged step's note is carried.
        assertEquals("[\"wire behind socket\"]", json.getJSONObject("sweep_summary").getJSONArray("flagged_notes").toString())
        // The one emitter at −40 dBm counts as high power; with no GNSS assessment the carrier
        // health reads NO_READING.
        assertEquals(1, json.getJSONObject("rf_density").getInt("high_power_emitters_count"))
        assertEquals("NO_READING", json.getJSONObject("gnss_rf_health").getString("carrier_health_level"))
    }
}
