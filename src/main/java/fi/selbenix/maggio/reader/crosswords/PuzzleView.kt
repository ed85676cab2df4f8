/*
 * Draws a crossword grid and captures typing for it. Boxes are painted directly from the view
 * model in onDraw, while a single borderless edit text takes keyboard input for whichever box is
 * active. Taps, typed text, tab and backspace are passed as box ids and strings to a weakly held
 * PuzzleViewListener, which answers by handing a new view model to update. Box rects are in the
 * parent's coordinates, so the touch and drawing code shift by this view's left and top.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

class PuzzleView(context: Context, viewModel: PuzzleViewModel) : ViewGroup(context) {
    internal var isFlashing: Boolean = false

    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null

    private var viewModel: PuzzleViewModel
    private val paint: Paint
    private val textBoxBounds: Rect = Rect()
    private val typeFace: Typeface
    private val textWatcher: PuzzleViewTextWatcher
    private val editText: PuzzleBoxTextView

    init {
        this.viewModel = viewModel
        this.paint = Paint()

        typeFace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 500, false)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        setBackgroundColor(this.viewModel.backgroundColor)

        editText = PuzzleBoxTextView(context, object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun switchOrientation() {
                puzzleViewListener?.get()?.switchOrientation()
            }

            override fun goBack() {
                puzzleViewListener?.get()?.goBack()
            }
        }).apply {
            background = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }

            // Input is upper-cased, limited to two characters and passed through
            // AlphaNumericInputFilter before the text watcher reports it.
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(2),
                AlphaNumericInputFilter()
            )

            setTextColor(Color.BLACK)
            isFocusable = true
            setPadding(0, 0, 0, 0)
        }

        // Typed text is forwarded with the active box's id; with no active box, it is dropped.
        val changeListener: (String) -> Unit = {
            this.viewModel.activeBoxView?.let { box ->
                box.id?.let { boxId ->
                    puzzleViewListener?.get()?.charChanged(boxId, it)
                }
            }
        }
        textWatcher = PuzzleViewTextWatcher(editText, changeListener)
        editText.addTextChangedListener(textWatcher)

        addView(editText)

        // Only ACTION_UP selects a box, and the first box whose rect holds the point wins.
        // Example: with this view at left 100, a tap at x 20 is tested as x 120. Every event is
        // consumed.
        setOnTouchListener({ _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val boxViewModels = this.viewModel.boxViewModels.values
                for (puzzleBox in boxViewModels) {
                    if (puzzleBox.rect.contains((event.x + this.left).toInt(), (event.y + this.top).toInt())) {
                        puzzleViewListener?.get()?.boxTapped(puzzleBox.id)
                        showKeyboard()
                        break
                    }
                }
            }
            true
        })
    }

    /**
     * Places no children, so the edit text gets no bounds from this view.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas?.let {
            viewModel.boxViewModels.values.forEach { puzzleBox ->
                if (isFlashing) {
                    // While flashing, every box is filled with the one flash color instead of its
                    // own.
                    paint.color = 0x80ffff00.toInt()
                } else {
                    paint.color = puzzleBox.backgroundColor
                }

                val rect = puzzleBox.rect
                it.drawRect(
                    (rect.left - left).toFloat(),
                    (rect.top - top).toFloat(),
                    (rect.right - left).toFloat(), (rect.bottom - top).toFloat(), paint
                )
                val w = rect.right - rect.left
                val h = rect.bottom - rect.top
                paint.color = Color.BLACK
                // Text is sized to 70% of the box height and centred using its measured bounds:
                // for h 40 and a glyph 20 high, dy is 10 and the baseline sits 30 below the box
                // top.
                paint.textSize = 0.7f * h
                paint.typeface = typeFace

                val c = puzzleBox.char
                paint.getTextBounds(c, 0, c.length, textBoxBounds)
                val dx = (w - textBoxBounds.width()) / 2.0
                val dy = (h - textBoxBounds.height()) / 2.0
                it.drawText(
                    c, (rect.left - left + dx).toFloat(),
                    (rect.top - top + h - dy).toFloat(),
                    paint
                )
            }
        }
    }

    fun setListener(listener: PuzzleViewListener) {
        this.puzzleViewListener = WeakReference(listener)
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        var text: String
        this.viewModel.activeBoxView?.let { currentBoxView ->
            editText.removeTextChangedListener(textWatcher)
            editText.setText(currentBoxView.char)
            editText.addTextChangedListener(textWatcher)

            showKeyboard()
            text = editText.text.toString()
            // The caret goes to the end so the next key follows the current character.
            editText.setSelection(text.length)
        }
        invalidate()
    }

    fun flash() {
        // Set at once so any redraw in the next 300 ms already uses the flash color; the alpha
        // animation then runs 300 ms in and 300 ms back out, and its end clears the flag and
        // redraws.
        isFlashing = true

        AndroidVersionUtils.currentLooperHandler().postDelayed(Runnable {
            val scaleAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 300
                repeatMode = Animation.REVERSE
                repeatCount = 1
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    // Stop drawing the flash highlight once the animation is over
                    override fun onAnimationEnd(animation: Animation?) {
                        isFlashing = false
                        this@PuzzleView.invalidate()
                    }
                })
            }
            startAnimation(scaleAnimation)
        }, 300)
    }

    private fun showKeyboard() {
        // Focus goes to the edit text first so the forced soft keyboard types into it.
        editText.requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }
}
