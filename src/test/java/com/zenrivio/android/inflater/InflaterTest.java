package com.zenrivio.android.inflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class InflaterTest {
    private static XmlPullParser parse(String xml) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        return p;
    }

    @Test
    public void nestedTagsBecomeChildrenByRelativeName() throws Exception {
        Inflater<Object, Box> inflater = new Inflater<>(RuntimeEnvironment.getApplication(),
                "com.zenrivio.android.inflater", null);
        Box root = new Box();
        Object result = inflater.inflateFromParser(
                parse("<framework><group><Box><Box/></Box></group></framework>"), root, true, "framework", "group");
        assertSame(root, result);
        assertEquals(1, root.children.size());
        Box child = (Box) root.children.get(0);
        assertEquals(1, child.children.size());
        assertEquals(1, child.finished);
    }
}

class Box implements Inflater.Container<Object> {
    final List<Object> children = new ArrayList<>();
    int finished;
    public Box() { }
    public void addChild(Object t) { children.add(t); }
    public void onFinishInflate() { finished++; }
}
