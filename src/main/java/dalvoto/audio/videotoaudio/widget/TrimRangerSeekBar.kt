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

/**
 * Trim range bar with two thumbs. Thumb positions map linearly from pixels between the paddings to
 * time in 0..duration.
 */
class TrimRangerSeekBar : View {
    var listener: Listener? = null
    private var paddingRight: Float = 0.toFloat()
    private var paddingLeft: Float = 0.toFloat()
    private var heightSeekBar: Float = 0.toFloat()
    private var maxThumb: Int = 0

    private var thumb: Bitmap? = null
    private var thumbEnd: Bitmap? = null

    private lateinit var paintTrim: Paint
    private lateinit var painUntTrim: Paint
    private var colorTrim: Int = 0
    private var colorUnTrim: Int = 0

    private var posStart: Float = 0.toFloat()
    private var posEnd: Float = 0.toFloat()
    var duration: Int = 0

    private var xPrevious: Float = 0.toFloat()
    private var isTouchStart: Boolean = false
    private var isTouchEnd: Boolean = false
    var bitmaps: ArrayList<Bitmap>? = null

    private var space: Float = 0.toFloat()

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
        // Attributes are read by index: 0 trim color, 1 untrim color, 2 height, 3 left padding, 4
        // right padding. The other constructors leave the paddings and both colors at 0.
        val styled = context.obtainStyledAttributes(attrs, R.styleable.TrimRangerSeekBar)
        heightSeekBar = styled.getDimension(2, 0f)
        paddingLeft = styled.getDimension(3, 0f)
        paddingRight = styled.getDimension(4, 0f)

        colorTrim = styled.getColor(
            0,
            ContextCompat.getColor(context, R.color.colorAccent)
        )
        colorUnTrim = styled.getColor(
            1,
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
     * Must run after the colors are read, because each Paint takes its color here.
     */
    private fun init() {
        paintTrim = Paint()
        paintTrim.color = colorTrim

        painUntTrim = Paint()
        painUntTrim.color = colorUnTrim

        thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_trim_left)
        thumbEnd = BitmapFactory.decodeResource(getResources(), R.drawable.ic_trim_right)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // Every measure pass resets the selection to the full range.
        posEnd = width - paddingRight
        posStart = paddingLeft
        // A pass with no height (collapsed or unspecified) has nothing to scale the thumbs to.
        if (height == 0) return
        maxThumb = width / height

        if (thumb != null && thumbEnd != null) {
            // Scales both thumbs to the view height and keeps the aspect ratio of the start thumb.
            // A 40x80 source at height 120 becomes 60x120.
            val ratio = thumb!!.getWidth().toFloat() / thumb!!.getHeight()
            val imageWidth = (height * ratio).toInt()

            thumbEnd = Bitmap.createScaledBitmap(thumbEnd!!, imageWidth, height, true)
            thumb = Bitmap.createScaledBitmap(thumb!!, imageWidth, height, true)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (thumb == null) {
            return
        }

        // Frames are laid out from the left, one every space pixels. A frame that would reach the
        // right padding is not drawn.
        if (bitmaps != null) {
            var x = paddingLeft
            for (i in bitmaps!!.indices) {
                if ((x + space) < (getWidth() - paddingRight)) {
                    canvas?.drawBitmap(bitmaps!![i], x, 0f, Paint())
                    x += space
                }
            }
        }

        val left = RectF(
            paddingLeft,
            0f,
            posStart,
            getHeight().toFloat()
        )
        canvas?.drawRoundRect(left, 0f, 0f, painUntTrim)

        val right = RectF(
            posEnd,
            0f,
            getWidth() - paddingRight,
            getHeight().toFloat()
        )
        canvas?.drawRoundRect(right, 0f, 0f, painUntTrim)

        val yPos = Math.abs(getHeight() - thumb!!.getHeight()) / 2f
        canvas?.drawBitmap(thumb!!, posStart, yPos, Paint())
        // The end thumb is drawn so that its right edge sits at posEnd.
        canvas?.drawBitmap(thumbEnd!!, posEnd - thumb!!.getWidth(), yPos, Paint())

        // The top and bottom bars run from the centre of one thumb to the centre of the other and
        // are 1/16 of the view height.
        val thumbLeft = (posStart + thumb!!.getWidth() * 1 / 2f)
        val thumbRight = (posEnd - thumb!!.getWidth() * 1 / 2f)
        val rectTop = RectF(
            thumbLeft,
            0f,
            thumbRight,
            getHeight() / 16f
        )
        canvas?.drawRoundRect(rectTop, 0f, 0f, paintTrim)

        val rectBot = RectF(
            thumbLeft,
            (getHeight() - getHeight() / 16f),
            (posEnd - 1 * thumb!!.getWidth() / 2f),
            getHeight().toFloat()
        )
        canvas?.drawRoundRect(rectBot, 0f, 0f, paintTrim)
    }

    fun updateThumbs(thumb: Bitmap) {
        Log.e("DEBUG", "update")
        if (bitmaps == null) {
            bitmaps = ArrayList()
        }
        bitmaps!!.add(thumb)
        // The step comes from the latest frame, so all frames are taken to be the same width.
        space = thumb.getWidth().toFloat()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val movedSpace = thumb!!.getWidth()
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                listener?.onStart()
                xPrevious = event.x
                // Each thumb responds to a touch within two thumb widths. If both zones match, the
                // start thumb wins in ACTION_MOVE.
                val utilDistance = 2 * movedSpace.toFloat()
                isTouchStart = (xPrevious >= posStart - utilDistance
                        && xPrevious <= posStart + utilDistance)
                isTouchEnd = (xPrevious >= posEnd - utilDistance
                        && xPrevious <= posEnd + utilDistance)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val xCurrent = event.x
                val xMoved = xCurrent - xPrevious
                xPrevious = xCurrent
                // xPrevious is still updated, so the drag stays in sync even though nothing moves.
                if (duration <= 2000) {
                    // only support trim clip > 2s
                    return true
                }
                if (isTouchStart) {
                    posStart += xMoved
                    if (posStart < paddingLeft) {
                        posStart = paddingLeft
                    }

                    // Undoing the move keeps at least one thumb width between start and end.
                    if (posStart >= posEnd - movedSpace) {
                        posStart = (posStart - xMoved)
                    }

                    // Example: no padding, width 1000, duration 60000 and posStart 250 give 15000.
                    listener?.onChangeTimeStart(
                        (posStart - paddingLeft) * duration / (getWidth() - paddingLeft - paddingRight)
                    )
                    invalidate()
                } else if (isTouchEnd) {
                    posEnd += xMoved
                    if (posEnd >= getWidth() - paddingRight) {
                        posEnd = (getWidth() - paddingRight)
                    }

                    if (posStart >= posEnd - movedSpace) {
                        posEnd = (posEnd - xMoved)
                    }
                    listener?.onChangeTimeEnd(
                        (posEnd - paddingLeft) * duration / (getWidth() - paddingLeft - paddingRight)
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
        // Other actions, such as ACTION_CANCEL, are not consumed and do not call onStop.
        return false
    }
}
