/*
 * A plain user list adapter whose items are the users themselves, so getUser returns its argument
 * unchanged.
 */
package ch.miveno.android.fragment.more.adapter;

import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.entities.User;

public class UserAdapter extends AbstractUserAdapter<User>
{

	public UserAdapter(BaseActivity act)
	{
		super(act);
	}

	public UserAdapter(BaseListFragment<User, ?> frag)
	{
		super(frag);
	}

	@Override
	protected User getUser(User item)
	{
		return item;
	}
}
