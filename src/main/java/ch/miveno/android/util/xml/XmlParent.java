package ch.miveno.android.util.xml;

/**
 * Marks an item for the {@link GenericXmlInflater} as parent, that means
 * it can hold child items. The generic inflater checks that the type of each child matches
 * {@link #getChildrenClass()} and throws an exception if not.
 */
public interface XmlParent<T> {

	public void addChild(T child);

	/**
	 * Must not return null, because the inflater calls isAssignableFrom on it for every child.
	 */
	public Class<T> getChildrenClass();
}
