/*
 * One screen that either logs in or registers, depending on the registration flag. updateUi shows
 * or hides the name and newsletter groups and swaps the texts for the current mode. The login
 * button and the Enter key on the password field both lead to doLoginWithNewsletterOption, which
 * checks the inputs and then calls register or login on the application's API client. Two update
 * codes show and hide a progress view, which also locks the back button and the login button. The
 * mode is saved under "registration" and read back when the view is recreated.
 */
package ch.miveno.android.fragment.welcome;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.EnterKeyListener;
import ch.miveno.android.util.FacebookSessionUtil;
import ch.miveno.mediamarkt.android.R;

public class LoginFragment extends BaseFragment {

    private EditText m_email;
    private TextView m_emailLabel;
    private TextView m_fbButton;
    private View m_forgotPasswordButton;
    private TextView m_loginButton;
    private TextView m_loginHintView;
    private EditText m_name;
    private TextView m_nameLabel;
    private View m_nameView;
    private SwitchCompat m_newsletter;
    private View m_newsletterView;
    private EditText m_password;
    private TextView m_passwordLabel;
    private View m_progress;
    /**
     * When true, the name and newsletter groups are shown and submitting registers; when false,
     * submitting logs in. It is set by setRegistration or restored from saved state.
     */
    private boolean registration;

    public LoginFragment() {
        super(R.layout.fragment_login);
    }

    /**
     * One listener serves all three inputs. It colors the matching label with app_main_color while
     * its input has focus and with black_50 otherwise; views with other ids are ignored.
     */
    private final View.OnFocusChangeListener m_focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            int color = getResources().getColor(hasFocus ? R.color.app_main_color : R.color.black_50);

            if (view.getId() == R.id.input_name) {
                m_nameLabel.setTextColor(color);
            } else if (view.getId() == R.id.input_email) {
                m_emailLabel.setTextColor(color);
            } else if (view.getId() == R.id.input_password) {
                m_passwordLabel.setTextColor(color);
            }
        }
    };

    /**
     * The switch is read at submit time. Its value reaches the API only in registration mode.
     */
    private void doLogin() {
        doLoginWithNewsletterOption(m_newsletter.isChecked());
    }

    /**
     * Email and password must not be empty, and the name is checked only in registration mode. For
     * example, in login mode with email "a@b", password "x" and an empty name, the check passes
     * and login is called. Any failed check shows a toast and sends no request. This method does
     * not handle the outcome of the request.
     */
    private void doLoginWithNewsletterOption(boolean newsletter) {
        CharSequence email = m_email.getText();
        CharSequence password = m_password.getText();
        CharSequence name = m_name.getText();

        if (isBlank(email) || isBlank(password) || (registration && isBlank(name))) {
            Toast.makeText(getBaseActivity(), R.string.login_data_invalid, Toast.LENGTH_SHORT).show();
        } else {
            if (registration) {
                application.getApiClient().register(
                    name.toString(),
                    email.toString(),
                    password.toString(),
                    newsletter
                );
            } else {
                application.getApiClient().login(
                    email.toString(),
                    password.toString()
                );
            }
        }
    }

    /**
     * The activity may be detached when this runs, so it is null-checked. The button and progress
     * view are updated regardless.
     */
    private void hideProgress() {
        if (getBaseActivity() != null) {
            getBaseActivity().setBackPressEnabled(true);
        }
        m_loginButton.setEnabled(true);
        m_progress.setVisibility(View.GONE);
    }

    /**
     * Only null or zero length counts as blank, so "  " passes as a value.
     */
    private static boolean isBlank(CharSequence text) {
        return text == null || text.length() == 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button returns to the previous back stack entry.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listeners and view fields below are set only when a view exists.
        if (view == null) {
            return;
        }

        m_fbButton = (TextView) view.findViewById(R.id.action_fb_login);
        m_fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current mode is passed along, so Facebook is opened as a registration while
                // in registration mode.
                FacebookSessionUtil.openSession(getBaseActivity(), registration);
            }
        });

        m_loginButton = (TextView) view.findViewById(R.id.action_login);
        m_loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        m_forgotPasswordButton = view.findViewById(R.id.action_forgot_password);
        m_forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.openUrl(getString(R.string.forgot_password_url));
            }
        });

        m_nameLabel = (TextView) view.findViewById(R.id.name_label);
        m_emailLabel = (TextView) view.findViewById(R.id.email_label);
        m_passwordLabel = (TextView) view.findViewById(R.id.password_label);

        m_name = (EditText) view.findViewById(R.id.input_name);
        m_name.setOnFocusChangeListener(m_focusListener);

        m_email = (EditText) view.findViewById(R.id.input_email);
        m_email.setOnFocusChangeListener(m_focusListener);

        m_password = (EditText) view.findViewById(R.id.input_password);
        m_password.setOnFocusChangeListener(m_focusListener);
        // Enter on the password field submits exactly as the login button does.
        m_password.setOnEditorActionListener(new EnterKeyListener() {
            @Override
            protected void onEnterPressed(TextView v, CharSequence text) {
                doLogin();
            }
        });

        m_nameView = view.findViewById(R.id.name_group);

        m_newsletter = (SwitchCompat) view.findViewById(R.id.switch_newsletter);
        m_newsletterView = view.findViewById(R.id.nwesletter_group);

        m_loginHintView = (TextView) view.findViewById(R.id.login_hint_fanworld);
        m_progress = view.findViewById(android.R.id.progress);

        // A recreated screen keeps the mode it had.
        if (savedInstanceState != null) {
            registration = savedInstanceState.getBoolean("registration");
        }

        // Code 0 matches neither progress code, so this applies the current mode to the views
        // found above. It must come after every findViewById, or the mode branch would touch null
        // fields.
        updateUi(0);

        // The tracked screen name follows the mode restored above.
        application.getTracker().sendScreenView(registration ? "/register" : "/login");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("registration", registration);
    }

    public void setRegistration(boolean registerOption) {
        registration = registerOption;
        // Re-applies the texts and visibilities for the new mode at once.
        updateUi(0);
    }

    @Override
    public void updateUi(int code, Object... args) {
        // 46848 shows the progress view and 46849 hides it. Any other code re-applies the mode,
        // but only while the fragment is added. super.updateUi is called for every code.
        if (code == 46848) {
            showProgress();
        } else if (code == 46849) {
            hideProgress();
        } else if (isAdded()) {
            m_nameView.setVisibility(registration ? View.VISIBLE : View.GONE);
            m_forgotPasswordButton.setVisibility(registration ? View.GONE : View.VISIBLE);
            m_loginHintView.setText(registration ? R.string.welcome_hint_registration : R.string.welcome_hint_login_fanworld);
            m_newsletterView.setVisibility(registration ? View.VISIBLE : View.GONE);
            m_loginButton.setText(registration ? R.string.action_register : R.string.action_login);
            m_fbButton.setText(registration ? R.string.action_fb_register : R.string.action_fb_login);
        }

        super.updateUi(code, args);
    }

    /**
     * Disabling the login button and back press while progress shows keeps a second tap from
     * sending another request or leaving the screen.
     */
    private void showProgress() {
        if (getBaseActivity() != null) {
            getBaseActivity().setBackPressEnabled(false);
        }
        m_loginButton.setEnabled(false);
        m_progress.setVisibility(View.VISIBLE);
    }
}
