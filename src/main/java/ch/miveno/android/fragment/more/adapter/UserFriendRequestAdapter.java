/*
 * Friend-request adapters add an accept button, and in one case also a decline button, to
 * AbstractUserAdapter's user rows. The base class shows or hides the accept button by
 * m_hasAcceptButton and passes its clicks, with the row's item, to onAcceptClick. CreateAdapter
 * lists users and turns the button into a send-request action whose icon shows whether a request
 * exists in either direction. AcceptAdapter lists incoming requests, shows the requester, and
 * wires accept and decline to API calls.
 */
package ch.miveno.android.fragment.more.adapter;

import android.view.View;
import android.widget.ImageView;

import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.mediamarkt.android.R;

public abstract class UserFriendRequestAdapter<T> extends AbstractUserAdapter<T>
{
	/**
	 * False by default; only AcceptAdapter turns it on, and CreateAdapter makes its button visible
	 * in its own bindView instead.
	 */
	private boolean m_hasAcceptButton;

	public UserFriendRequestAdapter(BaseActivity act)
	{
		this(act, R.layout.listitem_user_friend_request, android.R.id.text1);
	}

	protected UserFriendRequestAdapter(BaseActivity act, int viewLayoutId, int titleId)
	{
		super(act, viewLayoutId, titleId);
	}

	public UserFriendRequestAdapter(BaseListFragment<T, ?> frag)
	{
		this(frag, R.layout.listitem_user_friend_request, android.R.id.text1);
	}

	protected UserFriendRequestAdapter(BaseListFragment<T, ?> frag, int viewLayoutId, int titleId)
	{
		super(frag, viewLayoutId, titleId);
	}

	@Override
	public void bindView(ItemViewHolder holder, int position)
	{
		super.bindView(holder, position);

		// The item is captured at bind time; a recycled view gets a new listener, with its new
		// item, on its next bind.
		final T item = getItem(position);

		View view = holder.itemView.findViewById(R.id.action_add);
		view.setVisibility(m_hasAcceptButton ? View.VISIBLE : View.GONE);
		view.setFocusable(false);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAcceptClick(item);
			}
		});
	}

	protected abstract void onAcceptClick(T item);

	public void setHasAcceptButton(boolean hasAcceptButton)
	{
		m_hasAcceptButton = hasAcceptButton;
	}

	public static class CreateAdapter extends UserFriendRequestAdapter<User>
	{

		public CreateAdapter(BaseActivity act)
		{
			super(act);
		}

		public CreateAdapter(BaseListFragment<User, ?> frag)
		{
			super(frag);
		}

		@Override
		public void bindView(ItemViewHolder holder, int position)
		{
			super.bindView(holder, position);

			User user = getItem(position);

			ImageView button = (ImageView) holder.itemView.findViewById(R.id.action_add);
			// Disabled while the application reports pending work, and checked again on each bind.
			button.setEnabled(!m_app.hasPendingWork());

			// Both directions are checked, current user to this user and the reverse; either one
			// shows friend_added, and only when neither exists does add_friend appear.
			boolean alreadyRequestedFriendShip = m_app.getDataStore().hasFriendRequest(m_app.getDataStore().getCurrentUser(), user);
			boolean sentFriendShipOffer = m_app.getDataStore().hasFriendRequest(user, m_app.getDataStore().getCurrentUser());

			// Overrides the GONE set by the base bindView, since this adapter leaves
			// m_hasAcceptButton false.
			button.setVisibility(View.VISIBLE);
			button.setImageResource(alreadyRequestedFriendShip || sentFriendShipOffer ? R.drawable.friend_added :
					R.drawable.add_friend);
		}

		@Override
		protected User getUser(User item)
		{
			return item;
		}

		@Override
		protected void onAcceptClick(User item)
		{
			m_app.getTracker().sendEvent("friends", "SendFriendRequest", null);
			m_app.getApiClient().sendFriendRequest(getUser(item));
		}
	}

	public static class AcceptAdapter extends UserFriendRequestAdapter<UserFriendRequest>
	{

		public AcceptAdapter(BaseActivity act)
		{
			super(act, R.layout.listitem_user_friend_request_accept, android.R.id.text1);
			// Set in the constructor, so the flag is in place before the first bind.
			setHasAcceptButton(true);
		}

		public AcceptAdapter(BaseListFragment<UserFriendRequest, ?> frag)
		{
			super(frag, R.layout.listitem_user_friend_request_accept, android.R.id.text1);
			setHasAcceptButton(true);
		}

		@Override
		public void bindView(ItemViewHolder holder, int position)
		{
			super.bindView(holder, position);

			final UserFriendRequest item = getItem(position);

			View view = holder.itemView.findViewById(R.id.action_decline);
			view.setFocusable(false);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onDeclineClick(item);
				}
			});
		}

		@Override
		protected User getUser(UserFriendRequest item)
		{
			// Rows show the requester, so the name, picture and profile click all refer to the
			// person who sent the request.
			return item.getRequester();
		}

		@Override
		protected void onAcceptClick(UserFriendRequest item)
		{
			m_app.getApiClient().acceptFriendRequest(item);
			m_app.getTracker().sendEvent("friends", "AcceptFriendRequest", null);
		}

		protected void onDeclineClick(UserFriendRequest item)
		{
			// Declining deletes the request through the API client instead of marking it rejected
			// locally.
			m_app.getApiClient().deleteFriendRequest(item);
			m_app.getTracker().sendEvent("friends", "RejectFriendRequest", null);
		}
	}
}
