/*
 * An ImageButton that stores its checked state as the view's selected state and flips it on each
 * click. Every setChecked call is reported to one optional listener. The initial state is the
 * first attribute of the ToggleImageButton styleable, default false.
 */
package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import jp.velvaro.mdviewer.R;

public class ToggleImageButton extends ImageButton implements Checkable {

    /**
     * Runs from the constructor, before any listener can be set, so the initial state fires no
     * callback.
     */
    private void setChecked(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        setChecked(a.getBoolean(0, false));
        a.recycle();
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton image, boolean isChecked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    /**
     * The listener fires even when checked equals the current state.
     */
    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
        if(checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Toggles before super.performClick so click listeners already see the new state.
     */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return checkedChangeListener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.checkedChangeListener = onCheckedChangeListener;
    }

    protected ToggleImageButton() {
        super(null);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(attrs);
    }
    private OnCheckedChangeListener checkedChangeListener;
}
