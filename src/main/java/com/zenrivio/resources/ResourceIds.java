package com.zenrivio.resources;

/**
 * The resource ids that the code reads by name: each constant equals the R constant of the same
 * name (aapt makes R from src/main/res). Parts add the names they use, in alphabetical order.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class AnimRes {
    }

    public static final class ArrayRes {
    }

    public static final class AttrRes {
    }

    public static final class ColorRes {
    }

    public static final class DimenRes {
    }

    public static final class DrawableRes {
    }

    public static final class IdRes {
    }

    public static final class IntegerRes {
    }

    public static final class LayoutRes {
    }

    public static final class PluralsRes {
    }

    public static final class StringRes {
    }

    public static final class StyleRes {
    }

    public static final class Styleable {
    }

    public static final class XmlRes {
    }

    public static final class anim {
    }

    public static final class color {
    }

    public static final class drawable {
    }

    public static final class id {
    }

    public static final class layout {
    }

    public static final class raw {
    }

    public static final class string {
    }
}
