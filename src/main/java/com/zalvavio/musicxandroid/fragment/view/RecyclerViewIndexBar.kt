package com.zalvavio.musicxandroid.fragment.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Side index bar over a listing. It shows each distinct first character of the rows, in list
 * order; touching or dragging over a letter scrolls the list to the first row that starts with it.
 */
class RecyclerViewIndexBar : View {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    )

    private var recyclerView: RecyclerView? = null

    // The letters shown on the bar and, at the same index, the first row starting with each.
    private val letters = ArrayList<Char>()
    private val firstPositions = ArrayList<Int>()

    private val maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = maxTextSize
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * One char per row, at the same positions as the list. A blank (' ') row is not indexed.
     */
    fun setBackDataForIndices(indices: CharArray) {
        letters.clear()
        firstPositions.clear()
        indices.forEachIndexed { pos, c ->
            val letter = c.uppercaseChar()
            if (letter != ' ' && !letters.contains(letter)) {
                letters.add(letter)
                firstPositions.add(pos)
            }
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize((24 * resources.displayMetrics.density).toInt(), widthMeasureSpec)
        setMeasuredDimension(width, getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (letters.isEmpty())
            return

        val slot = height.toFloat() / letters.size
        paint.textSize = minOf(maxTextSize, slot * 0.9f)
        val x = width / 2f
        val baseline = slot / 2 - (paint.ascent() + paint.descent()) / 2
        letters.forEachIndexed { i, letter ->
            canvas.drawText(letter.toString(), x, slot * i + baseline, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (letters.isEmpty())
            return super.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val i = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
                scrollToRow(firstPositions[i])
            }
        }
        return true
    }

    private fun scrollToRow(pos: Int) {
        val layoutManager = recyclerView?.layoutManager
        if (layoutManager is LinearLayoutManager)
            layoutManager.scrollToPositionWithOffset(pos, 0)
        else
            recyclerView?.scrollToPosition(pos)
    }
}
