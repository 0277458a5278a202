package ch.miveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;

import net.brineza.util.UiUpdateListener;
import net.brineza.util.Utils;

/**
 * Text of an empty list. While the app has pending work it shows the loading text, if one is set;
 * otherwise it shows its own text, or the loading text when it has none. It follows the app's
 * state through UI updates while attached.
 */
public class EmptyStatusTextView extends TextView implements UiUpdateListener {
    private MivenoApplication app;
    private int loadingTextId;
    /** The text given through setText, kept while the loading text is shown. */
    private CharSequence text;
    private boolean showingStatus;

    public EmptyStatusTextView(Context context) {
        super(context);
    }

    public EmptyStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyStatusTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setApp(MivenoApplication app) {
        this.app = app;
        app.addUpdateListener(this);
        refresh();
    }

    public void setLoadingText(int resId) {
        loadingTextId = resId;
        refresh();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every setText variant ends here, also the one of the TextView constructor.
        if (!showingStatus) {
            this.text = text;
        }
        super.setText(text, type);
    }

    private void refresh() {
        boolean loading = app != null && app.hasPendingWork();
        CharSequence shown = loadingTextId != 0 && (loading || Utils.isEmpty(text))
                ? getContext().getText(loadingTextId) : text;
        showingStatus = true;
        super.setText(shown, BufferType.NORMAL);
        showingStatus = false;
    }

    @Override
    public void updateUi(int code, Object... data) {
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (app != null) {
            app.addUpdateListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (app != null) {
            app.removeUpdateListener(this);
        }
    }
}
