/*
 * Builds the list of receiver entries described by the XML resource broadcast_receivers, walking
 * it with an XmlPullParser. Each receiver element's name attribute is loaded by reflection through
 * its no-argument constructor. Each intent-filter child becomes an IntentFilter with its actions,
 * categories, data schemes, MIME types and priority. Receivers that cannot be instantiated, and
 * receivers without an intent-filter, are left out, and XML or I/O errors never reach the caller:
 * getReceivers returns the entries read before the failure, or an empty list.
 */
package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.zenrivio.resources.ResourceIds;

public class ReceiverConfigReader  {

    /**
     * Expects the parser on the root receivers start tag. Each pass of the loop reads one event,
     * and the loop stops at the next end tag read at this level, which is the root's end tag once
     * every child has been consumed through its own end tag.
     */
    private List parseReceivers(XmlResourceParser res) {
        List<ReceiverEntry> receivers = new ArrayList<>();
        try {
            res.require(XmlPullParser.START_TAG, null, "receivers");
            while (XmlPullParser.END_TAG != res.next()) {
                if (res.getEventType() == XmlPullParser.START_TAG) {
                    if (res.getName().equals("receiver")) {
                        BroadcastReceiver receiver = instantiateReceiver(res);
                        if (receiver != null) {
                            List<IntentFilter> filters = parseReceiverFilters(res);
                            // A receiver with no intent-filter children is dropped, since it would
                            // have nothing to register for.
                            if (!filters.isEmpty()) {
                                receivers.add(new ReceiverEntry(receiver, filters));
                            }
                        } else {
                            // A receiver that could not be created is skipped together with its
                            // children, so the parser stays aligned with the next sibling.
                            skipElement(res);
                        }
                    } else {
                        skipElement(res);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receivers;
    }

    /**
     * Reads only the priority attribute of the intent-filter start tag. A value that is not an
     * integer is ignored, and the filter keeps its default priority.
     */
    private void parsePriority(XmlResourceParser res, IntentFilter intent)
            throws IOException, XmlPullParserException {
        res.require(XmlPullParser.START_TAG, null, "intent-filter");
        final int size = res.getAttributeCount();
        for (int i = 0; i < size; ++i) {
            String name = res.getAttributeName(i);
            if ("priority".equals(name)) {
                String priority = res.getAttributeValue(i);
                try {
                    intent.setPriority(Integer.parseInt(priority));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must be called on a start tag and counts nesting. For example, a start tag followed by a
     * child start tag, the child's end tag and its own end tag takes depth through 1, 2, 1, 0, so
     * the parser stops on the skipped element's own end tag.
     */
    private void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Uses the last name attribute found. Returns null if there is none or the class cannot be
     * found, instantiated or accessed; the class needs an accessible no-argument constructor.
     */
    private BroadcastReceiver instantiateReceiver(XmlResourceParser parser) {
        BroadcastReceiver receiver = null;
        final int size = parser.getAttributeCount();
        for (int i = 0; i < size; ++i) {
            final String name = parser.getAttributeName(i);
            if ("name".equals(name)) {
                String receiverClass = parser.getAttributeValue(i);
                try {
                    receiver = (BroadcastReceiver) Class.forName(receiverClass).newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return receiver;
    }

    private List readReceiverConfig(Context context) {
        List configuredReceivers = null;
        try {
            XmlResourceParser xmlParser = context.getResources().getXml(ResourceIds.XmlRes.broadcast_receivers);
            int event = xmlParser.getEventType();
            // Moves past the document start and any leading events to the root element's start
            // tag, where parseReceivers expects to begin.
            while (event != XmlPullParser.START_TAG) {
                event = xmlParser.next();
            }
            configuredReceivers = parseReceivers(xmlParser);
        } catch (XmlPullParserException e) {
            // Errors before parsing starts yield an empty list rather than null.
            configuredReceivers = new ArrayList();
        } catch (IOException e) {
            configuredReceivers = new ArrayList();
        }
        return configuredReceivers;
    }

    /**
     * Adds each scheme and mimeType attribute to the filter and ignores a malformed MIME type. The
     * element must have no content, because nextTag has to land on its end tag or an exception is
     * thrown.
     */
    private void parseData(XmlResourceParser res, IntentFilter intent)
            throws IOException, XmlPullParserException {
        res.require(XmlPullParser.START_TAG, null, "data");
        String scheme = null;
        String dataType = null;
        final int size = res.getAttributeCount();
        for (int i = 0; i < size; ++i) {
            String name = res.getAttributeName(i);
            if ("scheme".equals(name)) {
                scheme = res.getAttributeValue(i);
                intent.addDataScheme(scheme);
            } else if ("mimeType".equals(name)) {
                dataType = res.getAttributeValue(i);
                try {
                    intent.addDataType(dataType);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    e.printStackTrace();
                }
            }

        }
        res.nextTag();
        res.require(XmlPullParser.END_TAG, null, "data");
    }

    /**
     * Collects one IntentFilter per intent-filter child and skips other children. The parser ends
     * on the receiver's end tag, which the loop in parseReceivers then steps past.
     */
    private List parseReceiverFilters(XmlResourceParser parser) throws IOException, XmlPullParserException {
        List intentFilters = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, "receiver");
        while (XmlPullParser.END_TAG != parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("intent-filter")) {
                    intentFilters.add(parseIntentFilter(parser));
                } else {
                    skipElement(parser);
                }
            }
        }
        return intentFilters;
    }

    private IntentFilter parseIntentFilter(XmlResourceParser parser) throws IOException, XmlPullParserException {
        IntentFilter intentFilter = new IntentFilter();
        parser.require(XmlPullParser.START_TAG, null, "intent-filter");
        // Priority is read while the parser is still on the start tag, before the loop moves past
        // it.
        parsePriority(parser, intentFilter);
        // Only action, category and data children are read. parseAction, parseCategory and
        // parseData each leave the parser on the child's end tag, so the next call continues after
        // it.
        while (XmlPullParser.END_TAG != parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("action")) {
                    intentFilter.addAction(parseAction(parser));
                } else if (tag.equals("category")) {
                    intentFilter.addCategory(parseCategory(parser));
                } else if (tag.equals("data")) {
                    parseData(parser, intentFilter);
                }
            }
        }
        return intentFilter;
    }

    /**
     * Returns the last name attribute's value, or null if there is none. The element must have no
     * content, since nextTag has to reach its end tag.
     */
    private String parseCategory(XmlResourceParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "category");
        String category = null;
        final int size = parser.getAttributeCount();
        for (int i = 0; i < size; ++i) {
            String name = parser.getAttributeName(i);
            if ("name".equals(name)) {
                category = parser.getAttributeValue(i);
            }
        }
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "category");
        return category;
    }

    /**
     * Returns the last name attribute's value, or null if there is none. The element must be
     * empty, for the same nextTag check as in parseCategory.
     */
    private String parseAction(XmlResourceParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "action");
        String action = null;
        final int size = parser.getAttributeCount();
        for (int i = 0; i < size; ++i) {
            String name = parser.getAttributeName(i);
            if ("name".equals(name)) {
                action = parser.getAttributeValue(i);
            }
        }
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "action");
        return action;
    }

    /**
     * Reads the resource anew on every call, and the result is never null.
     */
    public List getReceivers(Context context) {
        return readReceiverConfig(context);
    }
}
