/*
 * Screen with four buttons: Facebook login, registration, login, and close. Each button sends its
 * click to this fragment, and onClick picks the action by view id. Register and login both go to
 * WelcomeActivity.showLogin, with true for registration and false for login.
 */
package ch.miveno.android.fragment.welcome;

import android.os.Bundle;
import android.view.View;

import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.FacebookSessionUtil;
import ch.miveno.mediamarkt.android.R;

public class AnonymousUpgradeFragment extends BaseFragment implements View.OnClickListener {

    public AnonymousUpgradeFragment() {
        super(R.layout.fragment_anon_upgrade);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_fb_login:
                // The true argument is the same flag LoginFragment passes to openSession in
                // registration mode.
                FacebookSessionUtil.openSession(getBaseActivity(), true);
                break;
            case R.id.action_register:
                getActivityAs(WelcomeActivity.class).showLogin(true);
                break;
            case R.id.action_login:
                getActivityAs(WelcomeActivity.class).showLogin(false);
                break;
            case R.id.action_close:
                // Closing finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.action_close).setOnClickListener(this);
        view.findViewById(R.id.action_fb_login).setOnClickListener(this);
        view.findViewById(R.id.action_register).setOnClickListener(this);
        view.findViewById(R.id.action_login).setOnClickListener(this);

        // The screen view is sent each time the view is created, including after recreation.
        application.getTracker().sendScreenView("/userupgrade");
    }
}
