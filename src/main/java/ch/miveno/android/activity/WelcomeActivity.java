/*
 * Hosts the sign-in entry screens in the content view. On a fresh start it shows the anonymous
 * upgrade screen when the intent sets is_anon_upgrade, or the welcome screen otherwise; showLogin
 * swaps in a login fragment for login or registration.
 */
package ch.miveno.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ch.miveno.android.fragment.welcome.AnonymousUpgradeFragment;
import ch.miveno.android.fragment.welcome.LoginFragment;
import ch.miveno.android.fragment.welcome.WelcomeFragment;
import ch.miveno.mediamarkt.android.R;

public class WelcomeActivity extends BaseActivity
{
    private Fragment currentFragment;

    private LoginFragment loginFragment;

    public static String ANON_UPGRADE_EXTRA = "is_anon_upgrade";

    /**
     * One login fragment is kept and reused with only its registration flag switched, and each
     * call pushes a back stack entry so back returns to the previous screen.
     */
    public void showLogin(boolean register)
    {
        if (loginFragment == null) loginFragment = new LoginFragment();
        loginFragment.setRegistration(register);
        replaceFragmentWithTitleRes(loginFragment, register ? R.string.title_register : R.string.title_login, null).addToBackStack(null).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean isAnonUpgrade = getIntent().getBooleanExtra(ANON_UPGRADE_EXTRA, false);

        containerId = android.R.id.content;
        setContentView(R.layout.activity_empty);

        // After a recreation the restored fragments and back stack are shown instead.
        if (savedInstanceState == null)
        {
            currentFragment = isAnonUpgrade ? new AnonymousUpgradeFragment() : new WelcomeFragment();
            replaceFragmentWithTitleRes(currentFragment, R.string.app_name, null).commit();
        }
    }
}
