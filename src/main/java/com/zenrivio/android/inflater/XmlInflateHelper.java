package com.zenrivio.android.inflater;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helper to create objects from Xml resources.
 * @category Helper class to create objects from XML resource.
 */
public final class XmlInflateHelper {
    /**
     * Find the {@link AttributeSet} of given resource which matches all given nested element names.
     * 
     * @param parser The parser to parse/walk the XML tree.
     * @param names Names of the element tree to find the {@code AttributeSet}.
     * @return The {@code AttributeSet} or {@code null} if not found.
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static AttributeSet findAttributeSet(XmlPullParser parser, String... names)
            throws IOException, XmlPullParserException {
        // depth is the 1-based level of the next name to match, so names[depth - 1] is compared
        // with start tags at that parser depth. With no names, the first start tag (the root)
        // matches at once.
        int depth = 1;
        int type;
        while (true) {
            type = parser.next();

            // Stop if end of document reached
            if (XmlPullParser.END_DOCUMENT == type)
                return null;

            // We only care about the elements
            if (XmlPullParser.START_TAG != type)
                continue;

            // Ignore the deeper elements
            if (parser.getDepth() > depth)
                continue;
            // Climbing back above the current level means the matched ancestor's subtree ended
            // without a full match, so the search restarts at that level. For names {"a","b","c"}
            // in <a><b><d/></b><b><c/></b></a>, the first b gives depth 3 and d fails. The second
            // b resets depth to 2 and matches, then c ends the search.
            if (parser.getDepth() < depth)
                depth = parser.getDepth();

            // Find the matched element for current level
            if (names.length != 0 && !parser.getName().equals(names[depth - 1]))
                continue;
            // Only a match at this level lets the search descend to the next name.
            depth++;

            // Stop if the current element matches the full nested element list.
            if (depth > names.length)
                break;
        }
        // The returned set reads attributes from the parser, so it describes the matched tag only
        // until the parser advances.
        return Xml.asAttributeSet(parser);
    }

    /**
     * Create an object from the XML resource specified by
     * {@code resId} using a parser from {@code context}.
     *
     * @param context The context to obtain the parser.
     * @param resId The resource id of the XML.
     * @param classAttr The qualified class name as attribute.
     * @param elements Names of the element tree to find the {@code AttributeSet}.
     * @return The created object. Null if not found.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public static Object createFromResource(Context context, int resId, String classAttr,
            String... elements)
            throws IOException, XmlPullParserException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {

        Object object = null;
        // Closed in the finally block even when the lookup or construction throws.
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            object = createFromParser(context, parser, classAttr, elements);
        } finally {
            parser.close();
        }
        return object;
    }

    /**
     * Create an object from the element specified by
     * {@code elements} using {@code parser}.
     *
     * @param context Used to obtain class loader.
     * @param parser The parser to parse the resource.
     * @param classAttr The qualified class name as attribute.
     * @param elements Names of the element tree to find the {@code AttributeSet}.
     * @return The created object. {@code Null} if not found.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws ClassNotFoundException If {@code classAttr} specifies a class name not found.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public static Object createFromParser(Context context, XmlPullParser parser, String classAttr,
            String... elements)
            throws IOException, XmlPullParserException, ClassNotFoundException, 
            IllegalAccessException, InstantiationException, NoSuchMethodException, 
            InvocationTargetException {

        Object object = null;

        // Find the attributes of the matching element.
        AttributeSet attrs = findAttributeSet(parser, elements);

        if (attrs != null) {
            // With a null namespace, only an attribute without a namespace prefix matches
            // classAttr.
            String className = attrs.getAttributeValue(null, classAttr);
            // A missing class attribute yields null rather than an exception.
            if (className != null) {
                // The class needs a public (Context, AttributeSet) constructor. Exceptions thrown
                // by that constructor arrive wrapped in InvocationTargetException.
                object = context.getClassLoader().loadClass(className)
                        .getConstructor(Context.class, AttributeSet.class)
                        .newInstance(context, attrs);
            }
        }
        return object;
    }

}
