/*
 * Builds a row of one-character numeric boxes for entering a code, one per digit given by the
 * digitsNumber attribute. Typing, focusing and clicking all go through moveForward, which focuses
 * the first empty box. Once no box is empty, it hides the soft keyboard, clears focus and passes
 * the joined code to the OnCompletedListener. The delete key goes the other way through
 * moveBackward, clearing the last filled box. Because every focus change is redirected to the
 * first empty box, boxes fill strictly left to right.
 */
package com.normerel.sdk.presentation.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.normerel.sdk.R;

import org.jetbrains.annotations.Nullable;

public class CodeInputView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener{

    /**
     * Shared by every box. A non-empty edit advances, while an edit that empties a box (clear or
     * moveBackward) leaves focus where it is.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length()!=0) moveForward();
        }
    };
    /**
     * Set through setOnCompletedListener. While it is null, filling the last box still hides the
     * keyboard and clears focus but reports nothing.
     */
    private OnCompletedListener completedListener;

    public CodeInputView(Context context) {
        this(context, null);
    }

    public CodeInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CodeInputView);

        // Without a digitsNumber attribute the default 0 creates no boxes. The dimension defaults
        // 15 and 25 are used directly as pixel values.
        int digitsNumber = typedArray.getInt(R.styleable.CodeInputView_digitsNumber, 0);
        int bottomLineWidth = (int) typedArray.getDimension(R.styleable.CodeInputView_bottomLineWidth, 15);
        int textSize = (int) typedArray.getDimension(R.styleable.CodeInputView_textSize, 25);

        typedArray.recycle();

        init(context, digitsNumber, bottomLineWidth, textSize);
    }

    /**
     * Builds the underline background once and adds one box per digit. The final index is flagged
     * so that box alone gets no right margin.
     */
    private void init(Context context, int digitsNumber, int bottomLineWidth, int textSize){
        setOrientation(HORIZONTAL);

        setWillNotDraw(false);

        setOnClickListener(this);

        int underlineColor = context.getResources().getColor(R.color.darkGrey);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        Paint paint = shapeDrawable.getPaint();
        paint.setColor(underlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(bottomLineWidth);

        // Negative insets hide the top and side strokes, leaving only the bottom line visible
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable});
        layerDrawable.setLayerInset(0, -bottomLineWidth, -bottomLineWidth, -bottomLineWidth, 0);

        for (int i = 0; i < digitsNumber; i++) {
            attachEditText(context, layerDrawable, textSize, i, i == (digitsNumber-1));
        }
    }

    /**
     * Sets up one box: centred, single line, no cursor or long press, at most one character
     * through LengthFilter, a numeric keyboard, and this view's text, key and focus handlers.
     */
    private void attachEditText(Context context, Drawable background, int digitSize, int index, boolean lastOne){
        EditText editText = new EditText(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int m = (int) context.getResources().getDimension(R.dimen.dialog_section_margin_half);

        if (!lastOne)
            layoutParams.rightMargin = m;

        editText.setGravity(Gravity.CENTER);
        editText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        editText.setSingleLine();
        editText.setLongClickable(false);
        editText.setCursorVisible(false);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize);
        editText.setBackground(background);
        // Minimum width scales with text size; for example, a 25 px text size gives boxes at least
        // 75 px wide.
        editText.setMinimumWidth(digitSize * 3);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1)});
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.addTextChangedListener(textWatcher);
        editText.setOnKeyListener(this);
        editText.setOnFocusChangeListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            editText.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);

        // Inserts the box at position index among this layout's children. getChildAt(i) elsewhere
        // casts every child to EditText, so only these boxes may be children.
        super.attachViewToParent(editText, index, layoutParams);
    }

    /**
     * Dispatches a synthetic down-then-up event at (0,0) to the box, so it handles a tap just
     * after gaining focus.
     */
    private void fakeUserTouchEvent(View view){
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
    }

    /**
     * Example with four boxes holding 1,2,_,_: the third box gets focus. Once all four hold
     * digits, complete() runs instead.
     */
    private void moveForward(){
        EditText editText = getFirstEmptyEdit();

        if (editText != null) {
            editText.requestFocus();
            fakeUserTouchEvent(editText);

        } else complete();
    }

    /**
     * Example with boxes 1,2,_,_: the second box is cleared and focused, giving 1,_,_,_. Clearing
     * fires the text watcher with empty text, which does not advance. When every box is empty,
     * nothing happens.
     */
    private void moveBackward(){
        EditText editText = getLastFilledEdit();

        if (editText != null){
            editText.getText().clear();
            editText.requestFocus();
        }
    }

    /**
     * Scans left to right. It returns null when every box holds a character, which moveForward
     * takes as the signal to complete.
     */
    @Nullable
    private EditText getFirstEmptyEdit(){
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            EditText editText = (EditText) getChildAt(i);
            if (editText.getText().length() ==0)
                return editText;
        }

        return null;
    }

    /**
     * Scans right to left and returns null when all boxes are empty.
     */
    @Nullable
    private EditText getLastFilledEdit(){
        for (int i = getChildCount() - 1; i >= 0; i--) {
            EditText editText = (EditText) getChildAt(i);
            if (editText.getText().length() != 0)
                return editText;
        }

        return null;
    }

    /**
     * Empties every box. The emptied text does not trigger moveForward, so focus stays where it
     * is.
     */
    public void clear(){
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++)
            ((EditText)getChildAt(i)).getText().clear();
    }

    /**
     * Joins the boxes in order; for example, 4,0,7,1 gives 4071. It returns null as soon as any
     * box is empty, and an empty string when there are no boxes.
     */
    @Nullable
    public String getCode(){
        StringBuilder builder = new StringBuilder();

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++){
            Editable text = ((EditText) getChildAt(i)).getText();
            if (text.length() == 0) return null;
            else builder.append(text.toString());
        }

        return builder.toString();
    }

    /**
     * Hides the keyboard and drops focus before reporting. The listener is called only when
     * getCode finds every box filled.
     */
    private void complete(){
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindowToken(), 0);

        clearFocus();

        if (completedListener != null){
            String s = getCode();

            if (s != null) completedListener.onCompleted(s);
        }
    }


    //region callbacks
    @Override
    public void onClick(View v) {
        // A click on this layout moves to the first empty box, or completes if all boxes are
        // filled.
        moveForward();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing any box redirects to the first empty one. When all are filled, focusing a box
        // runs complete again and re-reports the code.
        if (hasFocus) moveForward();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of a delete press steps back, so one press clears one box.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                moveBackward();
        }
        // Returning false leaves the key event to the box's own handling.
        return false;
    }

    //endregion

    //region getters/setters


    public void setOnCompletedListener(OnCompletedListener completedListener) {
        this.completedListener = completedListener;
    }


    //endregion

    //region interfaces

    public interface OnCompletedListener{
        void onCompleted(String text);
    }

    //endregion
}
