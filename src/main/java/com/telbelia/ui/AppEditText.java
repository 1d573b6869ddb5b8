/*
 * An EditText that offers key events to a listener before the input method handles them, for
 * example to catch the back key while the soft keyboard is open.
 */
package com.telbelia.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class AppEditText extends EditText {

    private KeyEventListener listener;

    public AppEditText(Context context) {
        super(context);
    }

    public AppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface KeyEventListener {
        boolean onKey(int keyCode, KeyEvent event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // If the listener returns true, the event counts as consumed and the superclass is not
        // called. With no listener, or a false result, default pre-IME handling decides.
        return (listener != null && listener.onKey(keyCode, event)) || super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null removes the listener and restores default behaviour.
     */
    public void setEventListener(KeyEventListener listener) {
        this.listener = listener;
    }
}
