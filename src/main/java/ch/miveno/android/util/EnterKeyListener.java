/*
 * Base listener that calls onEnterPressed with the field's text. It fires either when the keyboard
 * reports the configured IME action or when a hardware Enter key goes down. Subclasses supply
 * onEnterPressed; the no-argument constructor listens for the Go action.
 */
package ch.miveno.android.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public abstract class EnterKeyListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the key-down of a hardware Enter counts, so the matching key-up returns false and
        // does not fire a second time.
        if ((actionId == imeAction) ||
                ((event != null)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            onEnterPressed(v, v.getText());
            handled = true;
        }

        return handled;
    }

    private final int imeAction;

    protected EnterKeyListener() {
        this(EditorInfo.IME_ACTION_GO);
    }

    protected EnterKeyListener(int imeAction) {
        this.imeAction = imeAction;
    }

    protected abstract void onEnterPressed(TextView v, CharSequence text);

}
