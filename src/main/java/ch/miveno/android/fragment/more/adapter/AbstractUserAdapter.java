/*
 * A RecyclerView adapter base for user lists that can insert alphabetical header rows and works as
 * a SectionIndexer for fast scrolling. Subclasses supply getUser to get a User out of their item
 * type. When sectioning is on, setValues copies the collection and rebuildSections inserts a null
 * placeholder before the first user of each initial letter. It records the header positions in two
 * maps, which getItemViewType, the index methods and the header holder read. setSectioned must be
 * called before setValues, because the flag only takes effect when values are set. Clicking a user
 * row opens that user's profile.
 */
package ch.miveno.android.fragment.more.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.brineza.util.Utils;

public abstract class AbstractUserAdapter<T> extends BaseRecyclerAdapter<T> implements SectionIndexer
{
	/**
	 * getViewLayoutId and onCreateViewHolder use these codes to pick the header or the user row.
	 */
	private static int TYPE_HEADER = 0, TYPE_ITEM = 1;

	protected MivenoApplication m_app;
	protected BaseActivity m_act;

	private boolean m_sectioned = false;
	/**
	 * Maps a section number to the adapter position of its header; m_indexToSection holds the
	 * reverse, and rebuildSections rebuilds both together.
	 */
	private HashMap<Integer, Integer> m_sectionToIndex = new HashMap<>();
	private HashMap<Integer, Integer> m_indexToSection = new HashMap<>();
	private String[] m_sections;

	protected AbstractUserAdapter(BaseActivity act)
	{
		this(act, R.layout.listitem_user, android.R.id.text1);
	}

	/**
	 * Keeps the activity and its application for the bind and click code.
	 */
	protected AbstractUserAdapter(BaseActivity act, int viewLayoutId, int titleId)
	{
		super(act, viewLayoutId);

		m_act = act;
		m_app = m_act.getMivenoApplication();
	}

	protected AbstractUserAdapter(BaseListFragment<T, ?> frag)
	{
		this(frag, R.layout.listitem_user, android.R.id.text1);
	}

	protected AbstractUserAdapter(BaseListFragment<T, ?> frag, int viewLayoutId, int titleId)
	{
		super(frag.getBaseActivity(), viewLayoutId);

		m_act = frag.getBaseActivity();
		m_app = m_act.getMivenoApplication();
	}

	/**
	 * Works in place on the list, which setValues always passes as a new ArrayList, and returns
	 * that same list. It does not sort: each letter gets one header, before its first occurrence.
	 * Example: Anna, Adam, Bob becomes [null, Anna, Adam, null, Bob], with headers at 0 and 3 and
	 * sections ["A", "B"].
	 */
	private List<? extends T> rebuildSections(List<? extends T> items)
	{
		m_sectionToIndex.clear();
		m_indexToSection.clear();

		// gather all headers
		Set<String> sections = new LinkedHashSet<>();
		// size() is read on every pass, so the inserted nulls extend the loop, and the user pushed
		// down by an insert is checked again at i+1.
		for (int i = 0; i < items.size(); i++)
		{
			final User user = getUser(items.get(i));

			String id;
			if (user.getName() != null && user.getName().length() > 0)
			{
				// The key is the upper-cased first character; users without a name go under "#"
				// and also trigger a refresh by server id.
				id = user.getName().substring(0, 1).toUpperCase();
			} else
			{
				id = "#";
				m_app.getApiClient().refreshUser(user.getServerId());
			}

			// LinkedHashSet keeps first-seen order, so m_sections lines up with the section
			// numbers stored in the maps.
			if (!sections.contains(id))
			{
				// Insert header in item array
				items.add(i, null);

				// Map header and index and vice versa
				final int sectionIndex = m_sectionToIndex.size();
				// sectionIndex is the number of headers so far, so sections are numbered 0, 1, 2
				// in list order.
				m_indexToSection.put(i, sectionIndex);
				m_sectionToIndex.put(sectionIndex, i);

				// Add section to visited sections list
				sections.add(id);
			}
		}

		// Create Array from section data
		m_sections = sections.toArray(new String[sections.size()]);

		return items;
	}

	@Override
	public int getItemViewType(int position)
	{
		// A row is a header exactly when its position is a key in m_indexToSection.
		if (m_sectioned && m_indexToSection.containsKey(position))
		{
			return TYPE_HEADER;
		} else
		{
			return TYPE_ITEM;
		}
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		if (m_sectioned)
		{
			// In the Anna/Adam/Bob example, section 1 gives position 3.
			return m_sectionToIndex.get(sectionIndex);
		} else
		{
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position)
	{
		if (m_sectioned)
		{
			// Walks back to the nearest header at or before position; e.g. position 4 finds the
			// header at 3 and returns section 1. Position 0 never enters the loop and gets the
			// final 0, which is the first header's section.
			for (int i = position; i > 0; i--)
			{
				if (m_indexToSection.containsKey(i))
				{
					return m_indexToSection.get(i);
				}
			}
		}

		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return m_sections;
	}

	protected abstract User getUser(T item);

	@Override
	protected int getViewLayoutId(int viewType)
	{
		// m_viewLayoutId is the row layout given to the constructor; headers always use the
		// section header layout.
		return viewType == TYPE_ITEM ? m_viewLayoutId : R.layout.listitem_alphabetical_section_header;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, View itemView, int viewType)
	{
		return viewType == TYPE_ITEM ? new ItemHolder(itemView, viewType) : new HeaderHolder(itemView, viewType);
	}

	protected void onUserClicked(User user)
	{
		// The profile opens by local database id, which is why clickListener first resolves users
		// whose id is 0.
		m_act.addFragmentToBackStackWithTitleRes(ProfileFragment.instantiate(user.getDbId()), 0, null).commit();
	}

	public void setSectioned(boolean sectioned)
	{
		m_sectioned = sectioned;
	}

	@Override
	public void setValues(Collection<? extends T> values)
	{
		// A null collection becomes an empty list; copying leaves the caller's collection
		// unchanged when headers are inserted. Unsectioned values pass through as they are.
		super.setValues(m_sectioned ? rebuildSections(values == null ? new ArrayList<T>() : new ArrayList<>(values)) : values);
	}

	private class HeaderHolder extends ItemViewHolder
	{

		public final TextView headerText;

		public HeaderHolder(View itemView, int viewType)
		{
			super(itemView, viewType);
			headerText = (TextView) itemView.findViewById(R.id.text);
		}

		@Override
		public void bind(int position)
		{
			super.bind(position);

			// The header's letter comes from the section that contains its own position.
			headerText.setText(getSections()[getSectionForPosition(position)].toString());
		}
	}

	private class ItemHolder extends ItemViewHolder
	{

		public final TextView textName;
		public final TextView textStatus;
		public final NetworkImageView imageView;

		public ItemHolder(View itemView, int viewType)
		{
			super(itemView, viewType);
			textName = (TextView) itemView.findViewById(android.R.id.text1);
			textStatus = (TextView) itemView.findViewById(android.R.id.text2);
			imageView = (NetworkImageView) itemView.findViewById(R.id.image);
		}

		@Override
		public void bind(int position)
		{
			super.bind(position);

			final User user = getUser(item);

			// A user with no name is shown as "#" followed by the server id.
			textName.setText(user.getName() != null ? user.getName() : "#" + user.getServerId());
			// The status is wrapped in curly quotes, and the row is hidden when the message is
			// empty.
			textStatus.setText("\u201c" + user.getStatusMessage() + "\u201d");
			textStatus.setVisibility(Utils.isEmpty(user.getStatusMessage()) ? View.GONE : View.VISIBLE);

			// Layouts without an R.id.image view skip the picture.
			if (imageView != null)
			{
				imageView.setApp(m_app);
				imageView.setImage(user.getImage());
			}
		}
	}

	public final OnItemClickListener clickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(View v, int position)
		{
			// Header rows hold null items, so they are skipped before getUser is reached.
			if (!m_sectioned || getItemViewType(position) != TYPE_HEADER)
			{
				User user = getUser(getItem(position));
				// A user with local id 0 is swapped for the data store's copy with the same server
				// id; if none exists, the click does nothing.
				if (user.getDbId() == 0)
				{
					user = m_app.getDataStore().getByServerId(User.class, user.getServerId());
				}
				if (user != null)
				{
					onUserClicked(user);
				}
			}
		}
	};

}
