package com.zenrivio.android.inflater;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.zenrivio.android.diagnostics.Log2;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The inflater finds the element within the resource that matches the given list of
 * nested element names (or the first element if no names are given), creates an object
 * from it and then creates objects from each of its child elements recursively.<br>
 * If the element is a "merge" element, or the result should be attached to the given root,
 * no object is created for the element itself and its children are added to the root.<br>
 * The class only makes sense if {@link Container} of {@code T} type objects.
 * 
 * @param <T> The type to create object.
 * @param <P> The type of parent object.
 * 
 * @category Helper class to implement your own
 * {@code VIEW} and {@code VIEWGROUP}.
 */
public class Inflater<T, P extends Inflater.Container<T>> {

    /**
     * The {@link Container} provides callback/event to return the created object.
     * 
     * @param <T> The type of children.
     */
    public static interface Container<T> {
        /**
         * Called when a child {@code T} is create from XML resource.
         * 
         * @param t The created child.
         */
        public void addChild(T t);

        /**
         * Called when finished parsing this {@code T} object from XML resource.
         */
        public void onFinishInflate();
    }

    // The constructor cache
    private final HashMap<String, Constructor<? extends T>> constructors = new HashMap<String, Constructor<? extends T>>();

    /**
     * Optional to allow creation of customized view.
     */
    public static interface ViewFactory<T> {
        /**
         * Create a custom object.
         *
         * @param name The name of the object to create.
         * @param context The context of the inflater.
         * @param attrs The set of attributes.
         * @return Returns the object created, or {@code null}.
         */
        T createView(String name, Context context, AttributeSet attrs);
    }

    private final Context context;
    private ViewFactory<T> factory;
    private String defaultPackage;

    /**
     * Without a default package, unqualified tag names are loaded as written. Without a factory,
     * every item is created by reflection.
     */
    public Inflater(Context context) {
        this(context, null, null);
    }

    public Inflater(Context context, String defaultPackage, ViewFactory<T> factory) {
        this.context = context;
        this.defaultPackage = defaultPackage;
        this.factory = factory;
    }


    /**
     * Create an instance of {@code T} using the context and attributes.
     *
     * @param klass The class name.
     * @param prefix The package name to prepend, or {@code null}.
     * @param attrs The attributes used to instantiate the object.
     * @return An instance of {@code T}.
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException 
     */
    private T createViewByName(String klass, String prefix, AttributeSet attrs)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {

        // Keyed by the tag name as written, not by the resolved class name.
        Constructor<? extends T> constructor = constructors.get(klass);
        if (constructor == null) {
            // Create the class name, concatenate default package name
            // if specified
            String className = (null != prefix) ? (prefix + "." + klass) : klass;
            // The cast is unchecked. A loaded class that is not a T is not rejected here; it fails
            // only where the result is used as a T.
            Class<? extends T> clazz = (Class<? extends T>) context.getClassLoader().loadClass(
                    className);

            constructor = findConstructor(clazz);
            // Only successful lookups are cached, so a missing class or constructor is searched
            // again on each use.
            constructors.put(klass, constructor);
        }

        return instantiate(constructor, attrs);
    }

  
  /**
   * Instantiate the object with the constructor and attribute set.
   *
   * @param constructor The constructor to instantiate.
   * @param attrs The attributes used to instantiate the object.
   * @return An instance of {@code T}.
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws InvocationTargetException
   */
    private T instantiate(Constructor<? extends T> constructor, AttributeSet attrs)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {

        T obj = null;

        // The parameter count tells which of the three constructors findConstructor chose. A
        // no-arg constructor falls to the default branch.
        switch (constructor.getParameterTypes().length) {
            case 1:
                obj = constructor.newInstance(context);
                break;
            case 2:
                obj = constructor.newInstance(context, attrs);
                break;
            default:
                obj = constructor.newInstance();
                break;
        }
        return obj;
    }

    /**
     * Find the constructor of the class in following order:
     * <p>
     * 1. {@link Context} and {@link AttributeSet} parameters <br>
     * 2. {@link Context} parameter<br>
     * 3. No parameter<br>
     * <p>
     * 
     * @param clazz The {@code Class} of {@code T} to find the constructor.
     * @return The public constructor found.
     * @throws NoSuchMethodException
     */
    private Constructor<? extends T> findConstructor(Class<? extends T> clazz)
            throws NoSuchMethodException {

        Constructor<? extends T> constructor = null;

        // Only public constructors are found. If none of the three shapes exists, the
        // NoSuchMethodException from the no-arg lookup propagates.
        try {
            /** the constructor must be public */
            constructor = clazz.getConstructor(new Class[] {
                    Context.class, AttributeSet.class
            });
        } catch (Exception e) {
            try {
                /** fall back to constructor with one parameter */
                constructor = clazz.getConstructor(Context.class);
            } catch (Exception e2) {
                /** fall back to constructor with no parameters */
                constructor = clazz.getConstructor();
            }
        }

        return constructor;

    }

    public Context getContext() {
        return context;
    }

    public T inflate(int layoutResId, P root, boolean attachToRoot, String... names)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        // The parser is closed even when inflation throws.
        XmlResourceParser parser = getContext().getResources().getXml(layoutResId);
        try {
            return inflateFromParser(parser, root, attachToRoot, names);
        } finally {
            parser.close();
        }
    }


    /**
     * Create an object of {@code T} using the context and tag and attributes.
     * 
     * @param fullName Full class name or just class name within the default package name.
     * @param attrs The attributes used to instantiate the object.
     * @return An instance of {@code T}.
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException 
     */
    protected final T createItemFromTag(String fullName, AttributeSet attrs) 
    		throws ClassNotFoundException, IllegalAccessException, 
    		InstantiationException, NoSuchMethodException, InvocationTargetException {
        T obj = null;
        // A factory gets the first try. If it returns null, creation falls back to reflection.
        try {
            // When custom object is set by inheritance, it takes it instead of
            // delegate
            if (factory != null) {
                obj = factory.createView(fullName, context, attrs);
            }
            // When object name not found on delegates, try with standard object
            // factories
            if (obj == null) {
                // A name without a dot is taken relative to defaultPackage, so "Item" with "a.b"
                // loads "a.b.Item". A dotted name is used as the full class name.
                if (-1 == fullName.indexOf('.')) {
                    obj = createViewByName(fullName, defaultPackage, attrs);
                } else {
                    obj = createViewByName(fullName, null, attrs);
                }
            }
        } catch (Exception e) {
            // Failures are logged under this tag and then rethrown unchanged, so callers still see
            // the original exception.
            if (Log2.isLoggable("Inflater", Log.WARN)) {
                Log2.warn("Inflater", "createItemFromTag(" + fullName + ")", e);
            }
            throw e;
        }
        return obj;
    }

    /**
     * Can be overridden to inflate the resource with custom mechanism.
     * 
     * @param parser The {@code XmlPullParser} to parse the resource.
     * @param attrs The attributes used to instantiate the object.
     * @return An instance of {@code T}.
     * @throws ClassNotFoundException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws InvocationTargetException 
     * @throws NoSuchMethodException 
     * @throws InstantiationException 
     * @throws IllegalAccessException 
     */
    protected T createItem(final XmlPullParser parser, final AttributeSet attrs)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XmlPullParserException {

        // Children are built and added before the item is returned, so the parent receives a fully
        // inflated child.
        T instance = createItemFromTag(parser.getName(), attrs);
        
        // Parse its children items
        parseChildren(parser, instance, attrs);
        return instance;
    }

    public T inflateFromParser(XmlPullParser parser, P instance, boolean attachToInstance, String... names)
            throws IOException, ClassNotFoundException, 
            IllegalAccessException, InstantiationException, NoSuchMethodException, 
            InvocationTargetException, XmlPullParserException {

        T child = null;
        // If no element matches, the given instance is returned as is, possibly null.
        T result = (T)instance;
        int depth = 1;
        int type;
        AttributeSet attrs;
        String name;
        
        // Moves to the element matching the given nested element names
        while (true) {
            type = parser.next();

            // Stop if end of document reached
            if (XmlPullParser.END_DOCUMENT == type) {
                return result; // We parsed the entire document but didn't instantiate an element
            }

            // We only care about the elements
            if (XmlPullParser.START_TAG != type) {
                continue;
            }

            // Ignore the deeper elements
            if (parser.getDepth() > depth) {
                continue;
            }
            if (parser.getDepth() < depth) {
                depth = parser.getDepth();
            }

            // Find the matched element for current level
        	name = parser.getName();
            // Same level matching as XmlInflateHelper.findAttributeSet. With no names, the root
            // element is taken.
            if (names.length != 0 && !name.equals(names[depth - 1])) {
                continue;
            }
            depth++;

            // Stop if the current element matches the full nested element list
            if (depth > names.length) {
                break;
            }
        }

        // Read attributes. Some elements have specific attributes
        attrs = Xml.asAttributeSet(parser);

        // Create ITEM with attributes
        if (attachToInstance || "merge".equals(name)) {
            // The matched element itself is not instantiated; its children go straight into
            // instance. attachToInstance without an instance also throws, with the same message.
            if (instance != null) {
            	// If we're attaching to an existing element
            	// the child will not be created. We only
            	// use the parent parsed to parse children
            	child = (T)instance;
            	result = (T)instance; // nothing was created
            } else {
            	throw new InflateException("<merge /> can be used only with a valid root");
            }
        } else {
        	// Default case, create the item
            child = createItemFromTag(name, attrs); 
            
            // If we have a parent item we add the item
            if (instance != null) {
	            // Adds the ITEM created from XML resource
                instance.addChild(child);
                // With a parent, the caller gets the parent back, not the new child.
                result = (T)instance;
            } else {
                // Instance is null, use the created object as parent
                result = child;
            }
        }

        // Parse its children items
        parseChildren(parser, child, attrs);

        // parseChildren has already called onFinishInflate on child when it is a Container.
        return result;
    }

    public void setFactory(ViewFactory<T> factory) {
        this.factory = factory;
    }

    /**
     * Parses and creates child items
     */
    protected final void parseChildren(final XmlPullParser parser, final T root, final AttributeSet attrs) 
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        // Get the list depth before start parsing children elements
        int depth = parser.getDepth();

        // depth is the depth of the parent's start tag. The parent's own end tag reports the same
        // depth, which ends the loop. Nested end tags are deeper, or are consumed by the recursive
        // createItem calls.
        do {
            int type = parser.next();

            // Stop if end of document reached
            if (XmlPullParser.END_DOCUMENT == type) {
                // A document that ends before the parent's end tag still leaves the loop, and
                // onFinishInflate is still called.
                break;
            }

            int curDepth = parser.getDepth();

            // End found when current depth in shallower than list depth
            if ((XmlPullParser.END_TAG == type) && (curDepth <= depth)) {
                break;
            }

            // Only start tags create children. The cast to Container happens only when a child tag
            // exists, so leaf items need not implement it; a non-Container with children throws
            // ClassCastException. The attrs object reads whatever tag the parser is on, so passing
            // the parent's set still gives each child its own attributes.
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            
            // Create child item
            ((Container<T>) root).addChild(createItem(parser, attrs));
            
        } while (true);
        
        // Notifies the parent that the parsing process finished
        if (root instanceof Container<?>) {
            ((Container<T>) root).onFinishInflate();
        }
        
    }

}
