/*
 * Robolectric tests that drive the MonitoringView from MainActivity's layout through button
 * states, Settings start times and traffic samples, then check what a single draw records. The
 * Choreographer is paused, so animations advance only as run() steps the main looper clock. Each
 * check draws the view onto a fresh bitmap canvas and reads its ShadowCanvas history of texts,
 * circles, lines and bitmap descriptions. Settings is global state, so setUp clears it before
 * every test.
 */
package com.welrovik.neovpn.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.welrovik.neovpn.MainActivity
import com.welrovik.neovpn.R
import com.welrovik.neovpn.data.model.ConnectionData
import com.welrovik.neovpn.util.ButtonState
import com.welrovik.neovpn.util.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MonitoringViewTest {

    /**
     * Line colour expected while idle, once connected and after a reset.
     */
    private val grey = Color.parseColor("#5e5e5e")

    private lateinit var view: MonitoringView
    /**
     * Horizontal centre of the view, in pixels.
     */
    private var centre = 0f
    /**
     * Distance from the centre to each resting side circle, three-eighths of the width; for a
     * width of 400, circles rest at x 50 and 350.
     */
    private var rest = 0f
    /**
     * A getter, because view is lateinit and only set in setUp; dp sizes are multiplied by it.
     */
    private val density get() = view.resources.displayMetrics.density

    @Before
    fun setUp() {
        // A start time left by an earlier test would otherwise turn on the timer in this one.
        Settings.connectionStartTime = 0
        // Frames wait for the clock, so the animations take their real time.
        ShadowChoreographer.setPaused(true)
        view = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<MonitoringView>(R.id.monitoring_view)!!
        // Lets queued frames run so the view has a size before centre and rest are derived from
        // it.
        run(20)
        centre = view.width / 2f
        rest = view.width * 0.75f / 2
    }

    /**
     * Advances ms / 10 steps of 10 ms, dropping any remainder: run(25) moves 20 ms and run(5) does
     * nothing.
     */
    private fun run(ms: Int) = repeat(ms / 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    /**
     * A new canvas on every call, so its history holds this draw alone and indexes start at 0.
     */
    private fun frame(): ShadowCanvas {
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return Shadow.extract(canvas)
    }

    private fun ShadowCanvas.texts() = (0 until textHistoryCount).map { getDrawnTextEvent(it).text }

    /**
     * Radius is matched exactly, in pixels: 4 dp picks the side circles and 2.5 dp the bar ends.
     */
    private fun ShadowCanvas.circles(radiusDp: Float) = (0 until circlePaintHistoryCount).map { getDrawnCircle(it) }
        .filter { it.radius == radiusDp * density }

    /**
     * Only the first drawn line is read.
     */
    private fun ShadowCanvas.lineColour() = getDrawnLine(0).paint.color

    private fun color(res: Int) = view.context.getColor(res)

    /**
     * Expects both left circles, then both right ones, in that order.
     */
    private fun assertCirclesAtRest(canvas: ShadowCanvas) =
        assertEquals(listOf(centre - rest, centre - rest, centre + rest, centre + rest), canvas.circles(4f).map { it.centerX })

    /**
     * Compares red, green and blue (shifts 16, 8, 0) within 32 each, ignoring alpha, because
     * animated colours are caught mid-transition: 0xFFFF0000 and 0xFFE01010 differ by 31, 16 and
     * 16, so they count as near.
     */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 0xff) - (b shr it and 0xff)) <= 32 }

    @Test
    fun idleScreenShowsGreyLineRestingCirclesAndBackground() {
        val canvas = frame()

        assertCirclesAtRest(canvas)
        assertEquals(grey, canvas.lineColour())
        // The description names each drawn bitmap with its position, which must match exactly.
        assertTrue(canvas.description.contains("drawable/connect_to_start_bg at (100,147)"))
    }

    @Test
    fun connectingCyclesColourPulsesCirclesThenConnectsAndHidesThem() {
        // Makes the timer read 0 seconds once the view connects.
        Settings.connectionStartTime = System.currentTimeMillis()
        // Width less two 4 dp radii; a pulsing circle must pass beyond it. At density 1 and width
        // 400 this is 392.
        val edge = view.width - 2 * 4 * density
        view.setButtonStat(ButtonState.CONNECTING)

        // Fifty frames 20 ms apart sample one second, pairing the line colour with the rightmost
        // side circle.
        val connecting = (1..50).map { run(20); frame().let { it.lineColour() to it.circles(4f).maxOf { c -> c.centerX } } }
        // Each key colour only has to appear in some frame; the order is not checked.
        for (key in listOf(Color.WHITE, Color.parseColor("#DDA0DD"), Color.RED, color(R.color.primary_color))) {
            assertTrue(connecting.any { near(it.first, key) })
        }
        assertTrue(connecting.maxOf { it.second } > edge)
        assertTrue(frame().texts().isEmpty())

        // At 1.1 s the view must be connected, showing the 0-second timer.
        run(100)
        assertEquals(listOf("0", "0", "TIME", "SEC"), frame().texts())
        assertEquals(grey, frame().lineColour())
        // Circles keep pulsing for another second; a frame without 4 dp circles counts as 0.
        assertTrue((1..50).map { run(20); frame().circles(4f).maxOfOrNull { it.centerX } ?: 0f }.max() > edge)
        run(200)
        assertTrue(frame().circles(4f).isEmpty())
    }

    @Test
    fun connectedTimerShowsElapsedValueWithStrictThresholds() {
        view.setButtonStat(ButtonState.CONNECTED)

        // Unit changes only above 60, 3600 and 86400 seconds, and values truncate: 3700 s reads 1
        // HOUR.
        for ((seconds, value, unit) in listOf(
            Triple(60, "60", "SEC"), Triple(61, "1", "MIN"), Triple(3600, "60", "MIN"),
            Triple(3700, "1", "HOUR"), Triple(86400, "24", "HOUR"), Triple(86401, "1", "DAY")
        )) {
            // The milliseconds that pass before the draw must not cross a threshold; 60 s plus a
            // few ms still reads 60 SEC.
            Settings.connectionStartTime = System.currentTimeMillis() - seconds * 1000L
            val canvas = frame()
            assertEquals(listOf("0", value, "TIME", unit), canvas.texts())
            // Expected x positions are raw pixels, not scaled by density.
            assertEquals(listOf(20f, 300f, 20f, 300f), (0..3).map { canvas.getDrawnTextEvent(it).x })
        }
    }

    @Test
    fun noTimerWithoutStartTimeOrOutsideConnected() {
        view.setButtonStat(ButtonState.CONNECTED)
        // A start time of 0 counts as unset, so no timer is drawn.
        assertTrue(frame().texts().isEmpty())

        Settings.connectionStartTime = System.currentTimeMillis() - 61_000
        view.setButtonStat(ButtonState.DISCONNECTING)
        assertTrue(frame().texts().isEmpty())
    }

    @Test
    fun trafficSamplesDrawScaledBarsWithSpeedAndVolume() {
        view.addConnectionData(ConnectionData(1000, 4000, 5000, 6000))
        view.addConnectionData(ConnectionData(3000, 2000, 7000, 9000))
        val canvas = frame()

        // Values use 1000 bytes per kB with two decimals from the latest sample: upload total 7000
        // gives 7.00 kB. Upload lists volume before speed, download speed before volume.
        val texts = listOf("VOLUME", "SPEED", "7.00 kB", "3.00 kB/s", "VOLUME", "SPEED", "2.00 kB/s", "9.00 kB")
        assertEquals(texts, canvas.texts())
        val upload = color(R.color.primary_dark_color)
        val download = color(R.color.primary_color)
        assertEquals(List(4) { upload } + List(4) { download }, (0..7).map { canvas.getDrawnTextEvent(it).paint.color })
        assertTrue(canvas.description.contains("upload_label"))
        assertTrue(canvas.description.contains("download_label"))
        assertFalse(canvas.description.contains("connect_to_start_bg"))
        // No side circle is drawn at the left rest position while samples are shown.
        assertTrue(canvas.circles(4f).none { it.centerX == centre - rest })

        // The largest rate, the older download, reaches the half-height less the circle radius.
        val reach = view.height / 2 - 4 * density
        val ends = canvas.circles(2.5f)
        // Newest sample first, at the right rest position; the older one is 15 px to its left.
        assertEquals(listOf(centre + rest, centre + rest, centre + rest - 15, centre + rest - 15), ends.map { it.centerX })
        assertEquals(listOf(download, upload, download, upload), ends.map { it.paint.color })
        val half = view.height / 2f
        // Each rate is scaled against the largest rate, 4000, with download below the middle and
        // upload above: download 2000 reaches reach/2 and upload 1000 reaches reach/4.
        assertEquals(listOf(half + reach / 2, half - reach * 3 / 4, half + reach, half - reach / 4), ends.map { it.centerY })

        run(750)
        // After 750 ms the newest bar must have scrolled more than 5 px left.
        assertTrue(frame().circles(2.5f).first().centerX < centre + rest - 5)
    }

    @Test
    fun samplesScrolledPast65dpLeftOfCentreAreDropped() {
        repeat(20) { view.addConnectionData(ConnectionData(1, 1, 1, 1)) }
        repeat(5) { frame() }

        val bars = frame().circles(2.5f).map { it.centerX }
        // 26 end circles means 13 of the 20 samples remain, two ends each.
        assertEquals(26, bars.size)
        assertTrue(bars.min() >= centre - 65 * density)
    }

    @Test
    fun disconnectCoversKeptSamplesIdleDropsThemAndResetRestsCircles() {
        // Disconnecting before the connecting pulse ends does not switch the view to CONNECTED.
        view.setButtonStat(ButtonState.CONNECTING)
        run(250)
        view.setButtonStat(ButtonState.DISCONNECTING)
        // 1.2 s is longer than the 1.1 s that connecting needs in the earlier test, so connecting
        // had time to finish.
        run(1200)
        assertCirclesAtRest(frame())

        view.setButtonStat(ButtonState.CONNECTING)
        run(2500)
        view.addConnectionData(ConnectionData(1000, 2000, 3000, 4000))
        view.setButtonStat(ButtonState.DISCONNECTING)
        var canvas = frame()

        // Each of the first two lines stops at one of the side rest positions.
        assertEquals(listOf(centre - rest, centre + rest), (0..1).map { canvas.getDrawnLine(it).stopX })
        assertTrue(canvas.texts().contains("SPEED"))
        // Description order follows draw order, so the background is drawn after the download
        // label.
        assertTrue(canvas.description.substringAfter("download_label").contains("connect_to_start_bg"))

        view.setButtonStat(ButtonState.IDLE)
        canvas = frame()
        assertTrue(canvas.texts().isEmpty())
        assertCirclesAtRest(canvas)
        assertTrue(canvas.description.contains("connect_to_start_bg"))

        view.setButtonStat(ButtonState.CONNECTING)
        run(250)
        // Called mid-pulse, it must bring back the grey line and resting circles at once.
        view.resetSideCircles()
        canvas = frame()
        assertEquals(grey, canvas.lineColour())
        assertCirclesAtRest(canvas)
    }
}
