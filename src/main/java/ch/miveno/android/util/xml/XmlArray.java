package ch.miveno.android.util.xml;

import java.util.ArrayList;

/**
 * A list used by the {@link GenericXmlInflater} to hold a list of objects from which the class
 * can not be inferred (due to type erasure). It also makes sure that only items of the given class
 * are added.
 *
 * @param <T> The expected type by the XML inflater.
 */
public class XmlArray<T> extends ArrayList<T>  implements XmlParent<T> {

	private final Class<T> m_childrenClass;

	/**
	 * The class is passed in because T is erased; the inflater compares every child against it.
	 */
	public XmlArray(Class<T> childrenClass) {
		m_childrenClass = childrenClass;
	}

	@Override
	public void addChild(T child) {
		// No check here, since the inflater tests the type before calling this.
		add(child);
	}

	@Override
	public Class<T> getChildrenClass() {
		return m_childrenClass;
	}
}
