package ch.miveno.android.util.xml;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generic XML inflater that creates objects from the tags of an XML file.
 *
 * If the XML tag name is 'item', the class name is read from the 'class' attribute. If the tag name
 * is another string, the name is interpreted as the full qualified class name.
 *
 * <p>
 * The class must be public and have a visible empty constructor. Inflating an item will
 * create an instance of that class and call the {@code init(Context, AttributeSet)} method of the
 * inflated object if it implements the XmlItem interface. Children of a tag are added to the
 * parent's object, which must implement {@link XmlParent}.
 * </p><p>
 * If an object is passed to {@code inflate(Context, XmlResourceParser, T)}, it is used as the root
 * item instead of creating a new instance.
 * </p>
 */
public class GenericXmlInflater {

	private static final String NAME_ITEM = "item";
	private static final String ATTRIBUTE_CLASS = "class";

	/**
	 * Takes the class from the tag name, or from the "class" attribute for an item tag. It
	 * instantiates that class unless arg is given, then lets an XmlItem read the tag's attributes.
	 * An unknown class or missing public no-arg constructor throws IllegalArgumentException.
	 */
	private static Object createItem(Context context, XmlResourceParser parser, Object arg) {

		String className;
		if (parser.getName().equals(NAME_ITEM))
			className = parser.getAttributeValue(null, ATTRIBUTE_CLASS);
		else
			className = parser.getName();


		Class clazz;

		try {
			// Resolved even when arg is supplied, so the root tag must still name a loadable
			// class.
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class not found for xml tag: " + className);
		}

		Object item = null;

		if (arg != null) {
			item = arg;
		} else {
			try {
				item = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("class " + clazz.getName()
						+ " has no public empty constructor or instance could not be created");
			}
		}

		if (item instanceof XmlItem) {
			((XmlItem)item).init(context, parser);
		}

		return item;

	}

	/**
	 * Walks from the parser's current event to the end of the document. The stack holds the open
	 * ancestors, so peek() is the parent of each new tag.
	 */
	private static <T> T doRead(Context context, XmlResourceParser parser, T rootItem)
			throws XmlPullParserException, IOException, ClassCastException
	{
		int eventType = parser.getEventType();
		Stack<Object> objectStack = new Stack<>();
		T result = rootItem;
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if(eventType == XmlPullParser.START_TAG) {

				Object parentItem = null;
				// Only the outermost tag, seen while the stack is empty, receives rootItem.
				if (objectStack.empty())
					parentItem = rootItem;

				Object item = createItem(context, parser, parentItem);

				// the first created item is the root of the document
				if (objectStack.empty())
					result = (T) item;

				if (!objectStack.empty()) {
					Object parent = objectStack.peek();
					if (parent instanceof XmlParent) {
						XmlParent xmlParent = (XmlParent) parent;
						// Checked at runtime because the generic child type is erased. A mismatch
						// aborts the whole inflate.
						if (xmlParent.getChildrenClass().isAssignableFrom(item.getClass())) {
							((XmlParent) parent).addChild(item);
						} else {
							throw new IllegalArgumentException("child of XmlParent was not of expected type "
							+ ((XmlParent) parent).getChildrenClass().getName() +
							" (type was: " + item.getClass().getName() +")");
						}

					} else {
						throw new IllegalArgumentException("item had children, but was not instance of"
								+ " XmlArray");
					}
				}
				objectStack.push(item);
			} else if (eventType == XmlPullParser.END_TAG) {
				// Each END_TAG closes the item pushed by its START_TAG; text and other events are
				// skipped.
				objectStack.pop();
			}
			eventType = parser.next();
		}

		return result;
	}

	public static <T> T inflate(Context context, XmlResourceParser parser, T arg) throws IllegalArgumentException {
		return readXmlItem(context, parser, arg);
	}

	public static <T> List<T> inflate(Context context, XmlResourceParser parser)
			throws IllegalArgumentException
	{
		return inflate(context, parser, null);
	}

	/**
	 * The parser is closed whether parsing succeeds or throws. IO, XML and cast failures all
	 * become IllegalArgumentException.
	 */
	private static <T> T readXmlItem(Context context, XmlResourceParser parser, T arg) throws IllegalArgumentException {
		try {
			return doRead(context, parser, arg);
		} catch (IOException | XmlPullParserException | ClassCastException e) {
			throw new IllegalArgumentException("parsing failed", e);
		} finally {
			parser.close();
		}
	}
}
