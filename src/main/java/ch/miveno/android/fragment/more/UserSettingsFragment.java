/*
 * A base settings screen puts a save item in the options menu and sends its selection to the
 * subclass's save(). Two concrete screens follow. The password screen sets the new password on the
 * current user and sends it through the API client, but only when both inputs are filled and
 * equal. The personal-data screen fills its inputs from the current user and links to the password
 * screen and the image picker. On save it writes name and status at once, but asks for
 * confirmation first when the e-mail was changed; updateUi then turns event codes into messages or
 * a refreshed profile picture.
 */
package ch.miveno.android.fragment.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import net.brineza.util.ValueConsumer;

public abstract class UserSettingsFragment extends BaseFragment
{

	/**
	 * The layout id goes straight to BaseFragment, so each subclass chooses its own screen layout.
	 */
	protected UserSettingsFragment(@LayoutRes int layoutResId)
	{
		super(layoutResId);
	}

	/**
	 * Every subclass gets the same save menu without writing menu code of its own.
	 */
	@Override
	protected boolean createOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.save_option, menu);
		return true;
	}

	/**
	 * Only the save item is handled here; any other item falls through to the superclass so its
	 * handling stays as it was.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_save)
		{
			save();
			return true;
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called from the save menu item; implementations check their own input and show a message
	 * instead of saving when it is not valid.
	 */
	protected abstract void save();

	public static class ChangePasswordFragment extends UserSettingsFragment
	{

		/**
		 * Both fields are set in onViewCreated and read by save(), so saving relies on the view
		 * having been created first.
		 */
		private EditText m_passwordInput;
		private EditText m_passwordRepeatInput;

		public ChangePasswordFragment()
		{
			super(R.layout.fragment_password_settings);
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState)
		{
			super.onViewCreated(v, savedInstanceState);

			m_passwordInput = (EditText) v.findViewById(R.id.settings_pwd_input);
			m_passwordRepeatInput = (EditText) v.findViewById(R.id.settings_pwd_repeat_input);

			application.getTracker().sendScreenView("/user/changePassword");
		}

		@Override
		protected void save()
		{
			// The event goes out before validation, so it counts every save attempt, including
			// those rejected below.
			application.getTracker().sendEvent("users", "ChangePassword", null);

			final String pwd1 = m_passwordInput.getText().toString();
			final String pwd2 = m_passwordRepeatInput.getText().toString();

			// The empty check must come first: two empty fields are also equal and would otherwise
			// pass the equality test.
			if (pwd1.length() == 0 || pwd2.length() == 0)
			{
				application.showMessage(R.string.msg_fill_all_fields);
			} else if (!pwd1.equals(pwd2))
			{
				application.showMessage(R.string.msg_passwords_not_equal);
			} else
			{
				// The data store's current user object is changed in place, and that same object
				// is passed to updateUser.
				final User user = application.getDataStore().getCurrentUser();
				user.setPassword(pwd1);
				application.getApiClient().updateUser(user);
			}
		}
	}

	public static class ChangeNameFragment extends UserSettingsFragment
	{

		/**
		 * These four views are bound in onViewCreated; save() and updateProfileImage() read them
		 * afterwards.
		 */
		private EditText m_nameInput;
		private EditText m_emailInput;
		private EditText m_statusInput;
		private NetworkImageView m_profileImage;

		public ChangeNameFragment()
		{
			super(R.layout.fragment_user_settings);
		}

		/**
		 * This fragment is handed to the application's picker, so the result comes back through
		 * onActivityResult below.
		 */
		private void changeProfilePicture()
		{
			application.pickImage(this);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// result of the image picker started by changeProfilePicture()
			if (requestCode == 29553)
			{
				application.onImagePicked(resultCode, data);
			}
			// super is called for every request code, so other results keep their normal handling.
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState)
		{
			super.onViewCreated(v, savedInstanceState);

			final User user = application.getDataStore().getCurrentUser();

			m_nameInput = (EditText) v.findViewById(R.id.settings_name_input);
			m_emailInput = (EditText) v.findViewById(R.id.settings_email_input);
			m_statusInput = (EditText) v.findViewById(R.id.settings_status_input);
			m_profileImage = (NetworkImageView) v.findViewById(R.id.settings_user_image);

			// The inputs start from the stored values, which lets save() detect an e-mail change
			// by comparing with user.getEmail().
			m_nameInput.setText(user.getName());
			m_emailInput.setText(user.getEmail());
			m_statusInput.setText(user.getStatusMessage());
			// The image view gets the application before updateProfileImage makes the first
			// setImage call.
			m_profileImage.setApp(application);
			updateProfileImage();

			v.findViewById(R.id.change_password_action).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The password screen goes onto the back stack, so going back returns to this
					// screen.
					getBaseActivity()
							.addFragmentToBackStackWithTitleRes(new ChangePasswordFragment(), R.string.title_change_password, null)
							.commit();
				}
			});

			v.findViewById(R.id.change_avatar_action).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					changeProfilePicture();
				}
			});

			application.getTracker().sendScreenView("/user/settings/email");
		}

		@Override
		protected void save()
		{
			application.getTracker().sendEvent("users", "ChangePersonalData", null);

			// The Editable objects are kept rather than their strings; the confirm callback calls
			// toString() only when it runs.
			final Editable name = m_nameInput.getText();
			final Editable email = m_emailInput.getText();
			final Editable status = m_statusInput.getText();

			// Only name and e-mail are required; an empty status is saved as it is.
			if (name.length() == 0 || email.length() == 0)
			{
				application.showMessage(R.string.msg_fill_all_fields);
			} else
			{
				final User user = application.getDataStore().getCurrentUser();

				if (!email.toString().equals(user.getEmail()))
				{
					application.showDialog(getString(R.string.msg_confirm_change_email), true, new ValueConsumer<Boolean>()
					{
						@Override
						public void consume(Boolean confirmed)
						{
							// A negative answer drops all three edits, name and status included,
							// not just the e-mail.
							if (confirmed)
							{
								user.setName(name.toString());
								user.setEmail(email.toString());
								user.setStatusMessage(status.toString());
								application.getApiClient().updateUser(user);
							}
						}
					});
				} else
				{
					user.setName(name.toString());
					user.setStatusMessage(status.toString());
					application.getApiClient().updateUser(user);
				}
			}
		}

		/**
		 * The current user is fetched again on each call, so the picture shows whatever the data
		 * store holds at that moment.
		 */
		protected void updateProfileImage()
		{
			final User user = application.getDataStore().getCurrentUser();
			m_profileImage.setImage(user.getImage());
		}

		@Override
		public void updateUi(int type, Object... data)
		{
			// Each branch handles one kind of update; the last one redraws the picture on either
			// of two codes or on any update DataModel.isUpdateFor assigns to User.
			if (type == 50690)
			{
				// user data was saved
				application.showMessage(R.string.msg_user_updated);
			} else if (type == 50691)
			{
				// the entered e-mail address was rejected
				application.showConfirmWithCancel(R.string.msg_invalid_email, false, null);
			} else if (type == 46862 || DataModel.isUpdateFor(type, data, User.class) ||
					type == 46880)
			{
				updateProfileImage();
			}

			// The superclass still sees every update type after the local handling.
			super.updateUi(type, data);
		}
	}
}
