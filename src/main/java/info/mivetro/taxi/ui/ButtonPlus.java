/*
 * A Button that adds nothing: its three constructors pass straight to Button's, so layouts can
 * inflate it with or without attributes and a style.
 */
package info.mivetro.taxi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button of the app's layouts.
 */
public class ButtonPlus extends Button {

    public ButtonPlus(Context context) {
        super(context);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
