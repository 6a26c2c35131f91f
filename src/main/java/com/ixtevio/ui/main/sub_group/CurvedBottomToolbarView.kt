/*
 * A LinearLayout that paints its own background as a filled, shadowed shape whose bottom edge
 * bulges downward at the horizontal centre. init converts the dp sizes to pixels and creates the
 * paint and path. onSizeChanged rebuilds the outline for each new size. onDraw fills that stored
 * path, so the shape always follows the last size the view received.
 */
package com.ixtevio.ui.main.sub_group

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.widget.LinearLayout

import com.ixtevio.sample.R
import com.ixtevio.utils.convertDpToPixel

class CurvedBottomToolbarView : LinearLayout {

    /**
     * These hold dp values until init rescales them to pixels. curveCircleRadius is half the width
     * of the bulge, and heightCurved is how far above the bottom the flat lower edge sits.
     */
    private var curveCircleRadius: Int = 60
    private var heightCurved: Int = 25
    private var curveCircleControlRadius: Int = 20

    private var mNavigationBarWidth: Int = 0
    private var mNavigationBarHeight: Int = 0

    private var mPath: Path? = null
    private val mFirstCurveStartPoint = Point()
    private val mFirstCurveEndPoint = Point()
    private val mFirstCurveControlPoint = Point()

    private var mSecondCurveStartPoint = Point()
    private val mSecondCurveEndPoint = Point()
    private val mSecondCurveControlPoint = Point()

    private var mPaint: Paint? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        // This overwrites the dp fields in place, so init must run only once, or the sizes would
        // be scaled twice.
        curveCircleRadius = convertDpToPixel(curveCircleRadius.toFloat(), context).toInt()
        heightCurved = convertDpToPixel(heightCurved.toFloat(), context).toInt()
        curveCircleControlRadius =
            convertDpToPixel(curveCircleControlRadius.toFloat(), context).toInt()
        mPath = Path()
        mPaint = Paint()
        mPaint?.let {
            it.style = Paint.Style.FILL_AND_STROKE
            it.color = context.resources.getColor(R.color.color_bg_toolbar)
            it.setAntiAlias(true)
            it.setShadowLayer(8f, 0f, 0f, Color.argb(128, 0, 0, 0))
        }
        // A transparent background lets only the filled path show.
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        mNavigationBarWidth = width
        mNavigationBarHeight = height

        // the coordinates of the first curve
        mFirstCurveStartPoint.set(
            mNavigationBarWidth / 2 + curveCircleRadius,
            mNavigationBarHeight - heightCurved
        )
        mFirstCurveEndPoint.set(mNavigationBarWidth / 2, mNavigationBarHeight)
        // same thing for the second curve
        mSecondCurveStartPoint = mFirstCurveEndPoint
        mSecondCurveEndPoint.set(
            mNavigationBarWidth / 2 - curveCircleRadius,
            mNavigationBarHeight - heightCurved
        )
        // Both control points lie on the bottom edge, curveCircleControlRadius to either side of
        // centre, and they pull the curve downward. For example, with w=400, h=100, r=120,
        // heightCurved=50 and cr=40, the curve runs from (320,50) through controls (240,100) and
        // (160,100) to (80,50).
        mFirstCurveControlPoint.set(mFirstCurveEndPoint.x + curveCircleControlRadius, mFirstCurveEndPoint.y)
        mSecondCurveControlPoint.set(mSecondCurveStartPoint.x - curveCircleControlRadius, mSecondCurveStartPoint.y)

        mPath?.let {
            it.reset()
            // start drawing the bar from the top left corner
            it.moveTo(0f, 0f)
            // along the top edge, then down the right side to the start point of the first curve
            it.lineTo(mNavigationBarWidth.toFloat(), 0f)
            it.lineTo(mNavigationBarWidth.toFloat(), mNavigationBarHeight.toFloat() - heightCurved)
            // This traces the flat bottom edge from the right side in to where the bulge begins.
            it.lineTo(mFirstCurveStartPoint.x.toFloat(), mFirstCurveStartPoint.y.toFloat())
            // draw the curve
            it.cubicTo(
                mFirstCurveControlPoint.x.toFloat(), mFirstCurveControlPoint.y.toFloat(),
                mSecondCurveControlPoint.x.toFloat(), mSecondCurveControlPoint.y.toFloat(),
                mSecondCurveEndPoint.x.toFloat(), mSecondCurveEndPoint.y.toFloat()
            )
            // complete the rectangle
            it.lineTo(0f, mNavigationBarHeight.toFloat() - heightCurved)
            // Closing the path adds the left side back up to (0,0).
            it.close()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The non-null assertions rely on every constructor calling init.
        canvas.drawPath(mPath!!, mPaint!!)
    }

}
