package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import res.R

/**
 * Draws a filled triangle. onMeasure sizes the view to the triangle plus padding.
 */
class TriangleView : View {
    private var triangleWidth = 0
    private var triangleHeight = 0
    private var pointDirection = Direction.UP
    private var flipped = true
    private var alignment = Alignment.CENTER
    /**
     * -1 marks the direction as not yet recorded. onDraw compares against it to detect changes.
     */
    private var layoutDirection = -1

    /**
     * Paint object to control the color of the triangle
     */
    private val paint = Paint().apply {
        style = Paint.Style.FILL
    }

    /**
     * Path object holding the actual drawing operations
     */
    private val path = Path()

    /**
     * Minimum required constructor
     */
    constructor(context: Context) : super(context) {
        // With no attributes, width and height are 0, so nothing is drawn until setSize.
        updatePath()
    }

    /**
     * Main constructor, parse XML attributes to apply
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        loadAttributes(context, attributeSet)
        updatePath()
    }

    /**
     * Loads all the attributes from the source XML
     */
    private fun loadAttributes(context: Context, attributeSet: AttributeSet) {
        val styleable = R.styleable.TriangleView
        val attrs = context.obtainStyledAttributes(attributeSet, styleable, 0, 0)
        paint.color = attrs.getColor(R.styleable.TriangleView_triangle_color, paint.color)
        triangleWidth = attrs.getDimensionPixelSize(R.styleable.TriangleView_triangle_width, triangleWidth)
        triangleHeight = attrs.getDimensionPixelSize(R.styleable.TriangleView_triangle_height, triangleHeight)
        // XML ints map to enum ordinals, so reordering the enum changes meaning. Missing or
        // out-of-range values fall back to UP.
        pointDirection = Direction.values().getOrNull(attrs.getInt(R.styleable.TriangleView_point_direction, -1)) ?: Direction.UP
        alignment = Alignment.values().getOrNull(attrs.getInt(R.styleable.TriangleView_triangle_alignment, -1)) ?: Alignment.CENTER
        attrs.recycle()
    }

    /**
     * Updates the triangle drawing path and any necessary properties for draw
     */
    private fun updatePath() {
        // Recorded so onDraw can rebuild the path if the resolved direction changes later, for
        // example after attaching to an RTL parent.
        layoutDirection = getLayoutDirection()
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val absolutePointDirection = pointDirection.toAbsoluteDirection(isRtl)
        val absoluteAlignment = alignment.toAbsoluteAlignment(isRtl)
        val unsignedTriangleWidth = triangleWidth.toFloat()
        val unsignedTriangleHeight = triangleHeight.toFloat()

        // Reset the path to clear any lines we might've drawn before
        path.reset()
        // DOWN and LEFT are built as the UP and RIGHT shapes and then rotated 180° in onDraw.
        // Alignments are mirrored here so they land on the intended side after rotation.
        flipped = absolutePointDirection == Direction.DOWN || absolutePointDirection == Direction.LEFT

        // Move the pen to the part of the triangle that points the same way it's meant to
        when (absolutePointDirection) {
            // Base runs along the bottom edge and the apex sits on the top edge.
            Direction.UP, Direction.DOWN -> {
                // Start from the bottom left corner
                path.moveTo(0f, unsignedTriangleHeight)
                // Move pen to the bottom right corner
                path.lineTo(unsignedTriangleWidth, unsignedTriangleHeight)
                // Check for horizontal alignment:
                // If it's left, it's set to 0 (width when flipped)
                // If it's right, it's set to width (0 when flipped)
                // Default case aligns it in the center with width / 2
                val xAxisAlignedCoordinate = when (absoluteAlignment) {
                    Alignment.LEFT -> if (flipped) unsignedTriangleWidth else 0f
                    Alignment.RIGHT -> if (flipped) 0f else unsignedTriangleWidth
                    else -> unsignedTriangleWidth / 2
                }
                // Move pen to the horizontally aligned point
                path.lineTo(xAxisAlignedCoordinate, 0f)
            }
            else -> {
                // Start from the top left corner
                path.moveTo(0f, 0f)
                // Move pen to the bottom left corner
                path.lineTo(0f, unsignedTriangleWidth)
                // Check for vertical alignment:
                // If it's top, it's set to 0 (width when flipped)
                // If it's bottom, it's set to width (0 when flipped)
                // Default case aligns it in the center with width / 2
                val yAxisAlignedCoordinate = when (absoluteAlignment) {
                    // Here triangleWidth spans the y axis and triangleHeight the x axis, matching
                    // the swap in onMeasure.
                    Alignment.BOTTOM -> if (flipped) 0f else unsignedTriangleWidth
                    Alignment.TOP -> if (flipped) unsignedTriangleWidth else 0f
                    else -> unsignedTriangleWidth / 2
                }
                // Move pen to the vertically aligned point
                path.lineTo(unsignedTriangleHeight, yAxisAlignedCoordinate)
            }
        }

        // Close up the triangle by drawing from the pen's position to the starting position
        path.close()

        // Calculate x and y offsets, arrows currently point from top left corner
        // This means we have to add padding to the opposite side based on triangle direction
        val xTranslation = if (flipped) paddingRight.toFloat() else paddingLeft.toFloat()
        // The rotation swaps sides, so flipped paths are offset by the opposite padding. Example:
        // width 20, left padding 4, right padding 8. The view is 32 wide and the path spans 8..28;
        // after rotating it spans 4..24.
        val yTranslation = if (flipped) paddingBottom.toFloat() else paddingTop.toFloat()

        // Translate the arrow by the padding
        path.offset(xTranslation, yTranslation)
    }

    /**
     * Sets the paint color of the triangle
     */
    fun setPaintColor(color: Int) {
        // Takes effect on the next draw.
        paint.color = color
    }

    /**
     * Sets both width and height of the triangle and updates the path
     */
    fun setSize(newWidth: Int, newHeight: Int) {
        // The measured size follows on the next measure pass.
        if (triangleWidth != newWidth || triangleHeight != newHeight) {
            triangleWidth = newWidth
            triangleHeight = newHeight
            updatePath()
        }
    }

    fun setPointDirection(direction: Direction) {
        if (pointDirection != direction) {
            pointDirection = direction
            updatePath()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Relative direction or alignment means we need to check for layout direction changes
        if ((pointDirection.isRelative() || alignment.isRelative()) && layoutDirection != getLayoutDirection()) {
            updatePath()
        }

        val width: Int = measuredWidth
        val height: Int = measuredHeight
        if (flipped) {
            canvas.save()
            // Rotates about the view's center, which includes padding. This is what the
            // opposite-side offset in updatePath relies on.
            canvas.rotate(180f, width / 2f, height / 2f)
        }

        // Draw the onscreen actual path onto the canvas
        canvas.drawPath(path, paint)

        if (flipped) {
            canvas.restore()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding: Int
        val verticalPadding: Int
        horizontalPadding = paddingLeft + paddingRight
        verticalPadding = paddingTop + paddingBottom
        // Measure specs are ignored. Horizontal pointers, including START and END, swap width and
        // height.
        when (pointDirection) {
            Direction.UP, Direction.DOWN -> setMeasuredDimension(triangleWidth + horizontalPadding, triangleHeight + verticalPadding)
            else -> setMeasuredDimension(triangleHeight + horizontalPadding, triangleWidth + verticalPadding)
        }
    }

    /**
     * Ordinal order must match the integer values of the point_direction XML attribute.
     */
    enum class Direction(private val isRelative: Boolean = false) {
        UP, DOWN, LEFT, RIGHT, START(true), END(true);

        fun isRelative() = isRelative
        fun toAbsoluteDirection(isRtl: Boolean) = when (this) {
            START -> if (isRtl) RIGHT else LEFT
            END -> if (isRtl) LEFT else RIGHT
            else -> this
        }
    }

    /**
     * TOP and BOTTOM only apply to horizontal pointers, and LEFT, RIGHT, START and END only to
     * vertical ones. Any other pairing centers the apex.
     */
    private enum class Alignment(private val isRelative: Boolean = false) {
        CENTER, TOP, BOTTOM, LEFT, RIGHT, START(true), END(true);

        fun isRelative() = isRelative
        fun toAbsoluteAlignment(isRtl: Boolean) = when (this) {
            START -> if (isRtl) RIGHT else LEFT
            END -> if (isRtl) LEFT else RIGHT
            else -> this
        }
    }
}
