/*
 * Describes one navigation drawer entry as inflated from XML. init reads the title, text, icon,
 * layout, fragment class, type, clickability and anonymous availability from styled attributes.
 * addChild collects nested XML children, and the NavigationItem ones among them become sub-items.
 * The drawer fragment assigns id and calls onSelected on click, where a true result means the item
 * handled itself. Subclasses override setBadge to show counts or onSelected to run an action.
 */
package ch.miveno.android.fragment.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.AppResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.util.xml.XmlItem;
import ch.miveno.android.util.xml.XmlParent;
import ch.miveno.entities.Notification.MessageCode;

import java.util.ArrayList;
import java.util.List;

public class NavigationItem implements XmlItem, XmlParent<Object> {
	/**
	 * Cached on the first getSubItems call, so children added after that call are not included.
	 */
	private List<NavigationItem> m_subItems; //the NavigationItem children, derived on first access
	private List<Object> m_children = new ArrayList<>();
	
	private int m_titleId, m_textId, m_iconId, m_layoutId;
	/**
	 * Kept from init so getApp can reach the application; it is null until init runs.
	 */
	private Context m_context;
	private String m_fragmentClassName;
	private Type m_type = Type.MAIN;
	private boolean m_clickable = true;
	private AnonymousAvailability m_anonymousAvailability = AnonymousAvailability.AVAILABLE;
	
	/**
	 * Assigned by the drawer fragment from group and child positions after inflation, not read in
	 * init.
	 */
	public transient long id;
	
	private static void setCardsBadge(TextView badgeView, boolean instantCards, MivenoApplication app) {
		// A null app gives a count of 0, which hides the badge.
		setNumberBadge(badgeView, (app != null) ? app.getCardCount(instantCards) : 0);
	}
	
	private static void setNumberBadge(TextView badgeView, int number) {
		// Zero or negative counts hide the badge; the text is still set so it is current when the
		// badge is shown again.
		badgeView.setVisibility((number > 0) ? View.VISIBLE : View.GONE);
		badgeView.setText(String.valueOf(number));
	}
	
	@Override
	public void addChild(Object child) {
		m_children.add(child);
	}
		
	public <T> List<T> getAllChildren(Class<T> clazz) {
		List<T> result = new ArrayList<>();
		for (Object child : getChildren()) {
			if (clazz.isInstance(child)) {
				result.add(clazz.cast(child));
			}
		}
		
		return result;
	}
	
	public AnonymousAvailability getAnonymousAvailability() {
		return m_anonymousAvailability;
	}
	
	public MivenoApplication getApp() {
		// Resolves the application from either an application context or an AppCompatActivity
		// context; any other context, or a call before init, yields null.
		return (MivenoApplication)((m_context instanceof MivenoApplication) ? m_context :
			((m_context instanceof AppCompatActivity) ? ((AppCompatActivity)m_context).getApplication() : null));
	}
	
	public List<Object> getChildren() {
		return m_children;
	}
	
	@Override
	public Class<Object> getChildrenClass() {
		return Object.class;
	}
	
	public <T> T getFirstChild(Class<T> clazz) {
		for (Object child : getChildren()) {
			if (clazz.isInstance(child)) {
				return clazz.cast(child);
			}
		}
		return null;
	}
	
	public String getFragmentClassName() {
		return m_fragmentClassName;
	}
	
	@DrawableRes
	public int getIconId() {
		return m_iconId;
	}
	
	@LayoutRes
	public int getLayoutId() {
		return m_layoutId;
	}
	
	public List<NavigationItem> getSubItems() {
		if (m_subItems == null) {
			// Keeps only NavigationItem children, in insertion order: children [item A, other B,
			// item C] give [A, C].
			m_subItems = getAllChildren(NavigationItem.class);
		}
		return m_subItems;
	}
	
	public String getText(MivenoApplication app) {
		return app.getString(getTextId());
	}
	
	@StringRes
	public int getTextId() {
		return m_textId;
	}
	
	public String getTitle(MivenoApplication app) {
		return app.getString(getTitleId());
	}
	
	@StringRes
	public int getTitleId() {
		return m_titleId;
	}
	
	public Type getType() {
		return m_type;
	}
	
	@Override
	public void init(Context context, AttributeSet attrs) {
		m_context = context;

		// Attribute indices follow the NavigationItem styleable order: 0 clickable, 1 fragment
		// class, 2 text, 3 title, 4 icon, 5 type, 6 anonymous availability, 7 layout.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.NavigationItem);
		if (a != null) {
			m_fragmentClassName = a.getString(1);
			m_titleId = a.getResourceId(3, 0);
			m_textId = a.getResourceId(2, 0);
			m_iconId = a.getResourceId(4, 0);
			m_layoutId = a.getResourceId(7, 0);
			// Defaults reuse the current field values, so absent attributes leave MAIN, clickable
			// and AVAILABLE.
			m_type = Type.get(a.getInt(5, m_type.m_value));
			m_clickable = a.getBoolean(0, m_clickable);
			m_anonymousAvailability = AnonymousAvailability.get(a.getInt(6, m_anonymousAvailability.m_value));
			a.recycle();
		}
	}
	
	public boolean isClickable() {
		return m_clickable;
	}
	
	public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
		boolean result = false;
		// Anonymous users get the upgrade prompt for LOGIN_REQUIRED or INVISIBLE items, and true
		// stops navigation. Otherwise false lets the drawer open the item's fragment.
		if (app.isAnonymous() && m_anonymousAvailability != AnonymousAvailability.AVAILABLE) {
			app.showAnonymousUpgrade();
			result = true;
		}
		return result;
	}
	
	public void setBadge(TextView badgeView) {
		// Base items show no badge.
		badgeView.setVisibility(View.GONE);
	}
	
	public interface NavigationFragment {
		void initFrom(NavigationItem item);
	}
	
	public enum Type {
		MAIN(0),
		MORE(1),
		SECTION(2);
		
		private final int m_value;
		
		Type(int value) {
			m_value = value;
		}
		
		public static Type get(int value) {
			// Any value other than 0 or 1 maps to SECTION, so 7 gives SECTION.
			return (value == MAIN.m_value) ? MAIN : (value == MORE.m_value) ? MORE : SECTION;
		}
	}
	
	public enum AnonymousAvailability {
		AVAILABLE(0),
		LOGIN_REQUIRED(1),
		INVISIBLE(2);
		
		private final int m_value;
		
		AnonymousAvailability(int value) {
			m_value = value;
		}
		
		public static AnonymousAvailability get(int value) {
			// Values other than 1 or 2 map to AVAILABLE, so 5 gives AVAILABLE.
			return (value == LOGIN_REQUIRED.m_value) ? LOGIN_REQUIRED : (value == INVISIBLE.m_value) ? INVISIBLE : AVAILABLE;
		}
	}
	
	public static class InstantCardsItem extends NavigationItem {
		@Override
		public void setBadge(TextView badgeView) {
			setCardsBadge(badgeView, true, getApp());
		}
	}
	
	public static class CardsItem extends NavigationItem {
		@Override
		public void setBadge(TextView badgeView) {
			setCardsBadge(badgeView, false, getApp());
		}
	}
	
	public static class NotificationItem extends NavigationItem {
		@Override
		public void setBadge(TextView badgeView) {
			// Requires getApp to be non-null, so init must have received an application or
			// AppCompatActivity context.
			setNumberBadge(badgeView, getApp().getDataStore().countUnseenNotifications());
		}
	}
	
	public static class TradesItem extends UnconsumedItem {
		public TradesItem() {
			super(MessageCode.TRADE_ACCEPTED, MessageCode.TRADE_DECLINED, MessageCode.NEW_TRADE_OFFER);
		}
	}
	
	public static class FriendsItem extends UnconsumedItem {
		public FriendsItem() {
			super(MessageCode.NEW_FRIEND_REQUEST, MessageCode.FRIEND_REQUEST_ACCEPTED);
		}
	}
	
	private static abstract class UnconsumedItem extends NavigationItem {
		/**
		 * Message codes whose unconsumed notifications the badge counts; each subclass fixes them
		 * in its constructor.
		 */
		private final MessageCode[] m_messageCodes;
		
		protected UnconsumedItem(MessageCode ...messageCodes) {
			m_messageCodes = messageCodes;
		}
		
		@Override
		public void setBadge(TextView badgeView) {
			setNumberBadge(badgeView, getApp().getDataStore().countUnconsumedNotifications(m_messageCodes));
		}
	}
	
	public static class SupportItem extends NavigationItem {
		@Override
		public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
			// Returning true keeps the drawer from opening a fragment for this entry.
			app.showSupport();
			return true; //handled
		}
	}
	
	public static class LogoutItem extends NavigationItem {
		@Override
		public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
			app.confirmLogout();
			return true; //handled
		}
	}
}
