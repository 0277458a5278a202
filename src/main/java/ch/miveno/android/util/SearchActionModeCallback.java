/*
 * Action-mode callback that puts a search field into the action bar and reports its text. Creating
 * the mode inflates the field, shows the keyboard and starts listening. Every edit is reported to
 * textEntered with enter false, and the search key reports with enter true. Destroying the mode
 * hides the keyboard and calls finished. Subclasses implement both hooks.
 */
package ch.miveno.android.util;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.mediamarkt.android.R;

/**
 * starts an action-mode for searching
 */
public abstract class SearchActionModeCallback implements ActionMode.Callback, TextWatcher {

    private final AppCompatActivity m_activity;
    /**
     * Null until onCreateActionMode runs, and replaced each time a mode is created.
     */
    private EditText m_editText;

    /**
     * Set during creation and used by the enter listener and onDestroyActionMode, so those work
     * only after the mode has been created.
     */
    private MivenoApplication m_app;
    private ActionMode m_actionMode;

    public SearchActionModeCallback(AppCompatActivity activity) {

        m_activity = activity;

    }

    public EditText getEditText() {
        return m_editText;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        View actionContainer =
                m_activity
                        .getLayoutInflater()
                        .inflate(R.layout.action_item_search, null, false);
        m_editText = (EditText) actionContainer.findViewById(R.id.edit_text);
        // Hides the keyboard before reporting the final text, with enter set to true.
        m_editText.setOnEditorActionListener(new EnterKeyListener(EditorInfo.IME_ACTION_SEARCH) {
            @Override
            protected void onEnterPressed(TextView v, CharSequence text) {
                m_app.hideKeyboard(m_editText);
                textEntered(m_actionMode, m_editText.getText(), true);
            }
        });

        // The watcher is added before m_actionMode is set, but afterTextChanged ignores changes
        // while that field is null.
        m_editText.addTextChangedListener(this);

        mode.setCustomView(m_editText);
        m_editText.requestFocus();
        m_app = (MivenoApplication) m_activity.getApplication();
        m_app.showKeyboard(m_editText);
        // Stored last; afterTextChanged reports nothing until this is set.
        m_actionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode that nothing in its menu changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so that text changes while the field is torn down are not reported.
        m_actionMode = null;
        m_app.hideKeyboard(m_editText);
        finished();
    }

    protected abstract void finished();

    /**
     * enter is true only for the search key, false for each typed change.
     */
    protected abstract void textEntered(ActionMode mode, CharSequence text, boolean enter);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if(m_actionMode != null)
            textEntered(m_actionMode, s, false);
    }


}
