/*
 * Draws a trim range over a strip of frame bitmaps and lets the user drag a start handle and an
 * end handle, reporting each handle's position as a time within duration. Handle positions are
 * kept in pixels between the left and right paddings. onMeasure resets them to the two ends and
 * scales the handle bitmaps to the view height. onDraw paints the frames, the dimmed outside
 * areas, the handles and the top and bottom borders, while onTouchEvent moves whichever handle was
 * grabbed on ACTION_DOWN. Frames arrive one at a time through updateThumbs, and the listener gets
 * onStart on down, onStop on up and a time callback on each move.
 */
package dalvoto.audio.videotoaudio.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import dalvoto.audio.videotoaudio.R

class TrimRangerSeekBar : View {
    var listener: Listener? = null
    private var paddingRight: Float = 0f
    private var paddingLeft: Float = 0f
    private var heightSeekBar: Float = 0f
    private var maxThumb: Int = 0

    private var thumb: Bitmap? = null
    private var thumbEnd: Bitmap? = null

    private lateinit var paintTrim: Paint
    private lateinit var paintUnTrim: Paint
    private var colorTrim: Int = 0
    private var colorUnTrim: Int = 0

    /**
     * Pixel positions from the view's left edge: posStart is the start handle's left side and
     * posEnd is the end handle's right side.
     */
    private var posStart: Float = 0f
    private var posEnd: Float = 0f
    /**
     * Clip length, in the same unit the time callbacks report; at 2000 or less the handles cannot
     * be dragged.
     */
    var duration: Int = 0

    private var xPrevious: Float = 0f
    private var isTouchStart: Boolean = false
    private var isTouchEnd: Boolean = false
    /**
     * Frames appended by updateThumbs and drawn left to right as the background strip.
     */
    var bitmaps: ArrayList<Bitmap>? = null

    private var space: Float = 0f

    interface Listener {
        fun onChangeTimeStart(time: Float)
        fun onChangeTimeEnd(time: Float)
        fun onStart()
        fun onStop()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The other constructors leave the paddings and both colors at 0.
        val styled = context.obtainStyledAttributes(attrs, R.styleable.TrimRangerSeekBar)
        heightSeekBar = styled.getDimension(R.styleable.TrimRangerSeekBar_heightSeekBar, 0f)
        paddingLeft = styled.getDimension(R.styleable.TrimRangerSeekBar_paddingLeftSeekBar, 0f)
        paddingRight = styled.getDimension(R.styleable.TrimRangerSeekBar_paddingRightSeekBar, 0f)

        colorTrim = styled.getColor(
            R.styleable.TrimRangerSeekBar_colorTrim,
            ContextCompat.getColor(context, R.color.colorAccent)
        )
        colorUnTrim = styled.getColor(
            R.styleable.TrimRangerSeekBar_colorUnTrim,
            ContextCompat.getColor(context, R.color.color_black)
        )

        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * The paint colors are copied from the fields here, so the colors must be read before init
     * runs.
     */
    private fun init() {
        paintTrim = Paint()
        paintTrim.color = colorTrim

        paintUnTrim = Paint()
        paintUnTrim.color = colorUnTrim

        thumb = BitmapFactory.decodeResource(resources, R.drawable.ic_trim_left)
        thumbEnd = BitmapFactory.decodeResource(resources, R.drawable.ic_trim_right)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // Every measure pass resets the selection to the full track, from paddingLeft to width -
        // paddingRight.
        posEnd = width - paddingRight
        posStart = paddingLeft
        // A pass with no height (collapsed or unspecified) has nothing to scale the thumbs to.
        if (height == 0) return
        maxThumb = width / height

        if (thumb != null && thumbEnd != null) {
            // Example: a 40x100 thumb in a 60 px high view gives ratio 0.4 and a 24x60 scaled
            // bitmap; both handles use the start thumb's ratio.
            val ratio = thumb!!.width.toFloat() / thumb!!.height
            val imageWidth = (height * ratio).toInt()

            thumbEnd = Bitmap.createScaledBitmap(thumbEnd!!, imageWidth, height, true)
            thumb = Bitmap.createScaledBitmap(thumb!!, imageWidth, height, true)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (thumb == null) {
            return
        }

        if (bitmaps != null) {
            var x = paddingLeft
            for (i in bitmaps!!.indices) {
                // A frame that would cross the right padding is not drawn and x stops advancing,
                // so every later frame is skipped as well.
                if ((x + space) < (width - paddingRight)) {
                    canvas?.drawBitmap(bitmaps!![i], x, 0f, Paint())
                    x += space
                }
            }
        }

        val left = RectF(
            paddingLeft,
            0f,
            posStart,
            height.toFloat()
        )
        // Dims the track outside the selection, here from the left padding up to the start handle.
        canvas?.drawRoundRect(left, 0f, 0f, paintUnTrim)

        val right = RectF(
            posEnd,
            0f,
            width - paddingRight,
            height.toFloat()
        )
        canvas?.drawRoundRect(right, 0f, 0f, paintUnTrim)

        // Once onMeasure has scaled the thumbs to the view height, this offset is 0.
        val yPos = Math.abs(height - thumb!!.height) / 2f
        canvas?.drawBitmap(thumb!!, posStart, yPos, Paint())
        canvas?.drawBitmap(thumbEnd!!, posEnd - thumb!!.width, yPos, Paint())

        // The top and bottom border bars run between the two handle centers, and each is one
        // sixteenth of the view height thick.
        val thumbLeft = (posStart + thumb!!.width / 2f)
        val thumbRight = (posEnd - thumb!!.width / 2f)
        val rectTop = RectF(
            thumbLeft,
            0f,
            thumbRight,
            height / 16f
        )
        canvas?.drawRoundRect(rectTop, 0f, 0f, paintTrim)

        val rectBot = RectF(
            thumbLeft,
            (height - height / 16f),
            thumbRight,
            height.toFloat()
        )
        canvas?.drawRoundRect(rectBot, 0f, 0f, paintTrim)
    }

    /**
     * Each call appends one frame and redraws; the strip spacing follows the width of the frame
     * just added.
     */
    fun updateThumbs(thumb: Bitmap) {
        Log.e("DEBUG", "update")
        if (bitmaps == null) {
            bitmaps = ArrayList()
        }
        bitmaps!!.add(thumb)
        space = thumb.width.toFloat()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val thumbWidth = thumb!!.width
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                listener?.onStart()
                xPrevious = event.x
                // The grab zone reaches two thumb widths to either side of each handle. When the
                // handles are close, both flags can be set, and the start handle then wins in
                // ACTION_MOVE.
                val touchDistance = 2 * thumbWidth.toFloat()
                isTouchStart = (xPrevious >= posStart - touchDistance
                        && xPrevious <= posStart + touchDistance)
                isTouchEnd = (xPrevious >= posEnd - touchDistance
                        && xPrevious <= posEnd + touchDistance)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val xCurrent = event.x
                // Moves are applied as the delta from the previous event.
                val xMoved = xCurrent - xPrevious
                xPrevious = xCurrent
                if (duration <= 2000) {
                    // only support trim clip > 2s
                    return true
                }
                if (isTouchStart) {
                    posStart += xMoved
                    if (posStart < paddingLeft) {
                        posStart = paddingLeft
                    }

                    // A step that would bring the handles closer than one thumb width is undone,
                    // keeping the start handle to the left of the end handle.
                    if (posStart >= posEnd - thumbWidth) {
                        posStart = (posStart - xMoved)
                    }

                    // Maps pixels to time along the track: width 1000, paddings of 50 each,
                    // posStart 275 and duration 60000 give 225 / 900 * 60000 = 15000.
                    listener?.onChangeTimeStart(
                        (posStart - paddingLeft) * duration / (width - paddingLeft - paddingRight)
                    )
                    invalidate()
                } else if (isTouchEnd) {
                    posEnd += xMoved
                    if (posEnd >= width - paddingRight) {
                        posEnd = (width - paddingRight)
                    }

                    // Same minimum-gap rule as for the start handle, undoing this step.
                    if (posStart >= posEnd - thumbWidth) {
                        posEnd = (posEnd - xMoved)
                    }
                    listener?.onChangeTimeEnd(
                        (posEnd - paddingLeft) * duration / (width - paddingLeft - paddingRight)
                    )

                    invalidate()
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                listener?.onStop()
                return true
            }
        }
        // Other actions are not consumed and call no listener method.
        return false
    }
}
