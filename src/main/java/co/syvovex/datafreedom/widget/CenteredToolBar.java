/*
 * Shows the title in its own child TextView, laid out with centre gravity, instead of in Toolbar's
 * built-in title.
 */
package co.syvovex.datafreedom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;

/**
 * A Toolbar whose title stands in its centre.
 */
public class CenteredToolBar extends Toolbar {

    private final TextView mTitle;

    public CenteredToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitle = new TextView(getContext());
        // Styled with the same text appearance as the stock AppCompat toolbar title.
        TextViewCompat.setTextAppearance(mTitle, androidx.appcompat.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Super is not called, so Toolbar's own title view stays empty and getTitle reads back
        // this view.
        mTitle.setText(title);
    }

    @Override
    public CharSequence getTitle() {
        return mTitle.getText();
    }
}
