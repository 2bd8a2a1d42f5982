/*
 * Draws a connection monitor: a horizontal line with a circle at each end, upload and download
 * bars scrolling leftward, the newest sample's totals and rates, a background bitmap while not
 * connected, and an elapsed-time readout once connected. Callers drive it through setButtonStat,
 * which starts or cancels ValueAnimators, and addConnectionData, which appends a sample and
 * restarts the scroll. Each animator writes one shared field (offset, colour or scale) from its
 * update listener and calls invalidate, and draw reads those fields. The position animator's end
 * listener advances CONNECTING to CONNECTED, whose own animator ends by hiding the side circles
 * and restarting the scroll.
 */
package com.welrovik.neovpn.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd

import com.welrovik.neovpn.R
import com.welrovik.neovpn.data.model.ConnectionData
import com.welrovik.neovpn.util.ButtonState
import com.welrovik.neovpn.util.ContextColors
import com.welrovik.neovpn.util.Settings
import com.welrovik.neovpn.util.log

class MonitoringView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Samples in arrival order, newest last; draw scales bar heights by the largest rate here,
     * reads the newest sample for the text, and removes samples whose bars have scrolled past the
     * cut-off.
     */
    private val connectionDataList = arrayListOf<ConnectionData>()

    private val density = resources.displayMetrics.density

    private val circleRadius = 4 * density
    private val barWidth = 5 * density
    private var textSize = 14 * density
    /**
     * Horizontal gap between neighbouring bars, and also the full distance the scroll animator
     * moves them in one cycle.
     */
    private val dataSpacing = 15 * density

    private val connectToStartBg = BitmapFactory.decodeResource(resources, R.drawable.connect_to_start_bg)

    /**
     * Scale applied around the view centre to the background bitmap; reset to 1 on IDLE and
     * DISCONNECTING.
     */
    private var connectBgScale = 1f

    /**
     * Distance from the centre to each side circle, and so the length of each half of the line; at
     * rest it is three eighths of the width, e.g. 150 for a 400px view.
     */
    private var sideCircleOffset = 0f
    /**
     * Extra leftward shift of every bar, running from 0 to dataSpacing each scroll cycle.
     */
    private var dataOffset = 0f

    private var buttonState = ButtonState.IDLE
    private var showConnectBg = true
    private var showSideCircles = true

    private val blackPaint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }

    /**
     * Stroke for both halves of the line and every circle outline; the colour animator overwrites
     * its colour and resetSideCircles restores the grey.
     */
    private val linePaint = Paint().apply {
        color = Color.parseColor("#5e5e5e")
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
    }

    private val primaryPaint = Paint().apply {
        color = ContextColors.getColor(context, R.color.primary_color)
        style = Paint.Style.FILL
        isAntiAlias = true
        textSize = this@MonitoringView.textSize
    }
    private val primaryDarkPaint = Paint().apply {
        color = ContextColors.getColor(context, R.color.primary_dark_color)
        style = Paint.Style.FILL
        isAntiAlias = true
        textSize = this@MonitoringView.textSize
    }

    /**
     * Centred alignment makes the timer text sit centred on the x positions passed in draw.
     */
    private val whiteTextPaint = Paint().apply {
        color = ContextColors.getColor(context, R.color.white)
        style = Paint.Style.FILL
        isAntiAlias = true
        textSize = this@MonitoringView.textSize
        textAlign = Paint.Align.CENTER
        typeface = Typeface.createFromAsset(context.assets, "fonts/RussoOne-Regular.ttf")
    }

    private val uploadLabel = BitmapFactory.decodeResource(resources, R.drawable.upload_label)
    private val downloadLabel = BitmapFactory.decodeResource(resources, R.drawable.download_label)

    /**
     * Hides the idle decorations, appends the sample and restarts the scroll from offset 0, so the
     * new bar first appears at the right-hand start position and then slides left by one spacing.
     */
    fun addConnectionData(connectionData: ConnectionData) {
        showSideCircles = false
        showConnectBg = false
        dataOffsetAnimator.cancel()

        connectionDataList.add(connectionData)
        dataOffset = 0f
        dataOffsetAnimator.start()

        invalidate()
    }

    /**
     * Stops the position, colour and background animators, puts the side circles back at rest and
     * restores the grey stroke. It does not call invalidate, so the change shows on the next
     * redraw.
     */
    fun resetSideCircles() {
        // Cancelling a running ValueAnimator also fires its end listener. So cancelling this one
        // mid-run while the state is still CONNECTING triggers the switch to CONNECTED in its
        // doOnEnd.
        sideCirclePositionAnimator.cancel()
        sideCircleOffset = width * 0.75f / 2

        sideCircleColorAnimator.cancel()
        linePaint.color = Color.parseColor("#5e5e5e")


        connectToStartBgAnimator.cancel()
        // Set again after every cancel, so the offset is at rest when the method returns.
        sideCircleOffset = width * 0.75f / 2
    }

    /**
     * The state is stored before acting on it, so an end listener fired by a cancel below already
     * sees the new state: when a caller sets CONNECTED while the position animator still runs, its
     * end listener finds the state is no longer CONNECTING and does not switch again.
     */
    fun setButtonStat(state: ButtonState) {
        buttonState = state

        when (state) {
            // Starts the colour pulse, the background animator and the outward-and-back circle
            // move; the last one's end listener advances to CONNECTED.
            ButtonState.CONNECTING -> {
                sideCircleColorAnimator.start()
                connectToStartBgAnimator.start()
                sideCirclePositionAnimator.start()
            }
            // Snaps the circles back to rest and plays one outward-and-back move, after which the
            // side circles are hidden and the bars start scrolling.
            ButtonState.CONNECTED -> {
                resetSideCircles()
                sideCirclesOnConnectAnimator.start()
            }
            ButtonState.IDLE -> {
                resetSideCircles()
                // Cancelling a running animator fires its end listener, which hides the side
                // circles and restarts the scroll, so the list, scroll and flags are reset only
                // after this call.
                sideCirclesOnConnectAnimator.cancel()

                connectionDataList.clear()
                dataOffsetAnimator.cancel()
                showSideCircles = true
                showConnectBg = true
                connectBgScale = 1f
                invalidate()
            }
            // Shows the background again at normal size but keeps the samples, and does not call
            // invalidate.
            ButtonState.DISCONNECTING -> {
                resetSideCircles()
                showConnectBg = true
                connectBgScale = 1f
            }
        }
    }

    /**
     * Each frame writes connectBgScale and redraws; at 1500 ms per cycle with 1000 restarts it
     * runs about 25 minutes unless cancelled.
     */
    private val connectToStartBgAnimator by lazy {

        ValueAnimator.ofFloat(1f, 1f).apply {
            duration = 1500
            repeatCount = 1000
            repeatMode = ValueAnimator.RESTART
            interpolator = AccelerateInterpolator()

            addUpdateListener {
                connectBgScale = it.animatedValue as Float
                invalidate()
            }
        }
    }

    /**
     * The colour list runs out to the primary colour and back in mirror order, so each restart
     * begins on the colour the previous cycle ended on and the pulse has no jump.
     */
    private val sideCircleColorAnimator by lazy {

        ValueAnimator.ofArgb(
            Color.parseColor("#5e5e5e"),
            Color.WHITE,
            Color.parseColor("#DDA0DD"),
            Color.RED,
            ContextColors.getColor(context, R.color.primary_color),
            Color.RED,
            Color.parseColor("#DDA0DD"),
            Color.WHITE,
            Color.parseColor("#5e5e5e")
        ).apply {
            duration = 1500
            repeatCount = 1000
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()

            addUpdateListener {
                linePaint.color = it.animatedValue as Int
                invalidate()
            }
        }
    }


    /**
     * Moves each side circle from rest out until it touches the view edge and back once, 500 ms
     * each way. The range comes from width on first use and is then kept, as the lazy value is
     * cached; a 400px view with circleRadius 8 gives 150 to 192.
     */
    private val sideCirclePositionAnimator by lazy {

        ValueAnimator.ofFloat(width * 0.75f / 2, width / 2 - circleRadius).apply {
            duration = 500
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()

            addUpdateListener {
                sideCircleOffset = it.animatedValue as Float
                invalidate()
            }

            // A cancel from IDLE or DISCONNECTING leaves that state in place, because only
            // CONNECTING advances.
            doOnEnd {
                if (buttonState == ButtonState.CONNECTING) setButtonStat(ButtonState.CONNECTED)
            }
        }
    }

    /**
     * Slides all bars one dataSpacing left over 1500 ms, then jumps back to 0 on restart.
     */
    private val dataOffsetAnimator by lazy {

        ValueAnimator.ofFloat(0f, dataSpacing).apply {
            duration = 1500
            repeatCount = 1000
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()

            addUpdateListener {
                dataOffset = it.animatedValue as Float
                invalidate()
            }
        }
    }

    /**
     * Same range as the position animator, played once on CONNECTED; its range is likewise fixed
     * on first use.
     */
    private val sideCirclesOnConnectAnimator by lazy {

        ValueAnimator.ofFloat(width * 0.75f / 2, width / 2 - circleRadius).apply {
            duration = 500
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()

            addUpdateListener {
                sideCircleOffset = it.animatedValue as Float
                invalidate()
            }

            // The scroll restarts from offset 0 even if no sample has arrived yet.
            doOnEnd {
                showSideCircles = false
                dataOffsetAnimator.cancel()
                dataOffsetAnimator.start()
            }
        }
    }

    /**
     * Stops the three animators set to repeat 1000 times, so they stop invalidating a detached
     * view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        connectToStartBgAnimator.cancel()
        sideCircleColorAnimator.cancel()
        dataOffsetAnimator.cancel()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        //draw line
        canvas.drawLine(width / 2f, height / 2f, width / 2 - sideCircleOffset, height / 2f, linePaint)

        // Each circle is a black fill with the line-coloured outline over it, hiding the line's
        // end inside it.
        if (showSideCircles) {
            //draw left circles
            canvas.drawCircle(width / 2 - sideCircleOffset, height / 2f, circleRadius, blackPaint)
            canvas.drawCircle(width / 2 - sideCircleOffset, height / 2f, circleRadius, linePaint)
        }

        //draw line
        canvas.drawLine(width / 2f, height / 2f, width / 2 + sideCircleOffset, height / 2f, linePaint)

        if (showSideCircles) {
            //draw right circles
            canvas.drawCircle(width / 2 + sideCircleOffset, height / 2f, circleRadius, blackPaint)
            canvas.drawCircle(width / 2 + sideCircleOffset, height / 2f, circleRadius, linePaint)
        }

        //draw rate bars

        if (connectionDataList.isNotEmpty()) {
            canvas.save()

            // Bars start at the right side circle's rest position, e.g. 200 + 150 = 350 for a
            // 400px view.
            val startX = width / 2 + (width * 0.75f / 2)

            val maxDownloadSample = connectionDataList.maxBy { it.downloadRate }
            val maxUploadSample = connectionDataList.maxBy { it.uploadRate }

            // One scale serves both directions so upload and download bars are comparable.
            val maxValue = if (maxDownloadSample.downloadRate > maxUploadSample.uploadRate)
                maxDownloadSample.downloadRate
            else maxUploadSample.uploadRate

            // Pixels per rate unit, so the largest rate reaches circleRadius short of the edge:
            // height 200, circleRadius 8 and maxValue 46 give 92 / 46 = 2 px per unit.
            val maxSpeedHeight = (height / 2 - circleRadius)  / maxValue

            // Iterates a reversed copy: index 0 is the newest sample at startX, each older one a
            // dataSpacing further left, and removals inside the loop do not disturb iteration, so
            // a removed bar still draws this frame.
            connectionDataList.reversed().forEachIndexed { index, data ->

                val dataLineX = startX - (index * dataSpacing) - dataOffset

                // A sample is dropped once its bar has moved more than 65dp left of the centre.
                if (dataLineX < width / 2 - 65*density) {
                    // Maps the reversed index back to a list position. With width 400 and density
                    // 2 the cut-off is 70px, so from startX 350 at 30px spacing about ten bars
                    // fit.
                    val dataIndex = connectionDataList.size - 1 - index
                    if (dataIndex >= 0 && dataIndex < connectionDataList.size) {
                        connectionDataList.removeAt(dataIndex)
                    }
                }

                // Download bars grow downward from the centre line and upload bars upward, each
                // with a round end of barWidth diameter and a centre circle drawn like the side
                // circles.
                val downloadRect = RectF(
                    dataLineX - barWidth / 2,
                    height / 2f,
                    dataLineX + barWidth / 2,
                    height / 2f + data.downloadRate * maxSpeedHeight
                )

                val uploadRect = RectF(
                    dataLineX - barWidth / 2,
                    height / 2f - data.uploadRate * maxSpeedHeight,
                    dataLineX + barWidth / 2,
                    height / 2f
                )

                canvas.drawRect(downloadRect, primaryPaint)
                canvas.drawRect(uploadRect, primaryDarkPaint)

                canvas.drawCircle(dataLineX, (height / 2f) + data.downloadRate * maxSpeedHeight, barWidth / 2, primaryPaint)
                canvas.drawCircle(dataLineX, (height / 2f) - data.uploadRate * maxSpeedHeight, barWidth / 2, primaryDarkPaint)
                canvas.drawCircle(dataLineX, height / 2f, circleRadius, blackPaint)
                canvas.drawCircle(dataLineX, height / 2f, circleRadius, linePaint)
            }

            canvas.restore()
        }

        //draw upload speed

        if (connectionDataList.isNotEmpty()) {
            // Upload figures go above the line and download figures below, all from the newest
            // sample, with 9dp labels and values 50dp to their right.
            val leftStartX = 40 * density
            primaryDarkPaint.textSize = 9 * density
            canvas.drawText("VOLUME", leftStartX, (height / 2) - 12 * density, primaryDarkPaint)
            canvas.drawText("SPEED", leftStartX, (height / 2) - 25 * density, primaryDarkPaint)

            // Sizes go through the platform file-size formatter; rates are formatted the same way
            // and then wrapped in the speed string resource.
            val formattedUploadTotal = Formatter.formatFileSize(context, connectionDataList.last().uploadTotal)
            canvas.drawText(formattedUploadTotal, leftStartX + 50 * density, (height / 2) - 12 * density, primaryDarkPaint)

            val formattedUploadSpeed = Formatter.formatFileSize(context, connectionDataList.last().uploadRate)
            canvas.drawText(context.getString(R.string.speed, formattedUploadSpeed), leftStartX + 50 * density, (height / 2) - 25 * density, primaryDarkPaint)

            // The label's bottom edge sits 37dp above the centre line, just above the SPEED row.
            canvas.drawBitmap(uploadLabel, leftStartX, (height / 2) - 37 * density - uploadLabel.height, null)

            //draw download speed

            primaryDarkPaint.textSize = textSize

            primaryPaint.textSize = 9 * density

            canvas.drawText("VOLUME", leftStartX, (height / 2) + 58 * density, primaryPaint)
            canvas.drawText("SPEED", leftStartX, (height / 2) + 45 * density, primaryPaint)

            val formattedDownloadSpeed = Formatter.formatFileSize(context, connectionDataList.last().downloadRate)
            canvas.drawText(context.getString(R.string.speed, formattedDownloadSpeed), leftStartX + 50 * density, (height / 2) + 45 * density, primaryPaint)

            val formattedDownloadTotal = Formatter.formatFileSize(context, connectionDataList.last().downloadTotal)
            canvas.drawText(formattedDownloadTotal, leftStartX + 50 * density, (height / 2) + 58 * density, primaryPaint)

            // The download label's top edge sits 12dp below the centre, above the SPEED row at
            // 45dp.
            canvas.drawBitmap(downloadLabel, leftStartX, (height / 2) + 12 * density, null)

            // Both paints return to the 14dp base size after their temporary 9dp use.
            primaryPaint.textSize = textSize
        }

        // Drawn over the line and bars, scaled about the view centre and positioned centred.
        if (showConnectBg) {
            canvas.save()

            canvas.scale(connectBgScale, connectBgScale, width / 2f, height / 2f)

            canvas.drawBitmap(
                connectToStartBg,
                (width - connectToStartBg.width) / 2f,
                (height - connectToStartBg.height) / 2f,
                null
            )

            canvas.restore()
        }

        // Read and logged on every draw; the timer shows only when CONNECTED and the start time is
        // non-zero.
        val startTime =  Settings.connectionStartTime


        log("connectionStartTime: $startTime")

        if (buttonState == ButtonState.CONNECTED && startTime != 0L) {
            // The two columns sit one sixteenth of the width from each edge, e.g. 25 and 375 for a
            // 400px view.
            val leftTime = width * .25f / 2 / 2
            val rightTime = width - width * .25f / 2 / 2
            val topTime = height / 2f
            val bottomTime = 5 * density

            whiteTextPaint.textSize = textSize

            val time = (System.currentTimeMillis() - startTime)/1000

            // Picks the largest unit strictly exceeded and truncates: 4000 s gives 1 HOUR, while
            // exactly 3600 s is not over the threshold and shows 60 MIN.
            val (timeValue, timeValueCaption) = when {
                time > 86400 -> {
                    (time/86400) to "DAY"
                }
                time > 3600 -> {
                    (time/3600) to "HOUR"
                }
                time > 60 -> {
                    (time/60) to "MIN"
                }
                else -> {
                    time to "SEC"
                }
            }
            
            // The left column always shows 0 over TIME; values sit 5dp above the centre and
            // captions 5dp below in 10dp text.
            canvas.drawText("0", leftTime, topTime - bottomTime, whiteTextPaint)
            canvas.drawText(timeValue.toString(), rightTime, topTime - bottomTime, whiteTextPaint)

            whiteTextPaint.textSize = 10 * density

            canvas.drawText("TIME", leftTime, topTime + bottomTime, whiteTextPaint)
            canvas.drawText(timeValueCaption, rightTime, topTime + bottomTime, whiteTextPaint)
        }
    }

    /**
     * Puts the side circles at rest once the width is known.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        sideCircleOffset = width * 0.75f / 2
    }
}
