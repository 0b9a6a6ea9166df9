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
        public static final int no_ads_notification = R.drawable.no_ads_notification;
    }

    public static final class IdRes {
        public static final int monetization_root_view = R.id.monetization_root_view;
    }

    public static final class IntegerRes {
        public static final int menu_no_ad = R.integer.menu_no_ad;
        public static final int ntf_monitization_ad = R.integer.ntf_monitization_ad;
        public static final int ntf_monitization_ad_prior = R.integer.ntf_monitization_ad_prior;
        public static final int ntf_monitization_no_ad = R.integer.ntf_monitization_no_ad;
        public static final int ntf_monitization_no_ad_prior = R.integer.ntf_monitization_no_ad_prior;
        public static final int ws_ntf_buy_id = R.integer.ws_ntf_buy_id;
    }

    public static final class LayoutRes {
        public static final int ad_inapp_home_screen_layout = R.layout.ad_inapp_home_screen_layout;
        public static final int monetization_custom_layout = R.layout.monetization_custom_layout;
        public static final int internalEmpty = R.id.internalEmpty;
        public static final int listContainer = R.id.listContainer;
        public static final int mainTask = R.id.mainTask;
        public static final int pageTitle = R.id.pageTitle;
        public static final int paneEntries = R.id.paneEntries;
        public static final int paneMenus = R.id.paneMenus;
        public static final int progressContainer = R.id.progressContainer;
        public static final int subPane = R.id.subPane;
        public static final int taskFragment = R.id.taskFragment;
    }

    public static final class IntegerRes {
        public static final int screenOrientation = R.integer.screenOrientation;
    }

    public static final class LayoutRes {
        public static final int activity_decor = R.layout.activity_decor;
        public static final int activity_decor_floating = R.layout.activity_decor_floating;
        public static final int list_content = R.layout.list_content;
        public static final int progress_overlay = R.layout.progress_overlay;
        public static final int splash_screen = R.layout.splash_screen;
    }

    public static final class PluralsRes {
    }

    public static final class StringRes {
        public static final int ad_placement_id_inapp_home_screen = R.string.ad_placement_id_inapp_home_screen;
        public static final int ad_placement_id_notification = R.string.ad_placement_id_notification;
        public static final int monetization_no_ad_menu_title = R.string.monetization_no_ad_menu_title;
        public static final int monetization_no_ad_message = R.string.monetization_no_ad_message;
        public static final int monetization_no_ad_title = R.string.monetization_no_ad_title;
        public static final int ok_string = R.string.ok_string;
        public static final int ws_payment_buy_now_interim = R.string.ws_payment_buy_now_interim;
        public static final int ws_payment_go_to_pc = R.string.ws_payment_go_to_pc;
    }

    public static final class StyleRes {
    }

    public static final class Styleable {
        public static final int[] Fragment = R.styleable.Fragment;
        public static final int Fragment_android_id = R.styleable.Fragment_android_id;
        public static final int Fragment_android_name = R.styleable.Fragment_android_name;
        public static final int Fragment_android_tag = R.styleable.Fragment_android_tag;
        public static final int[] ListGroupFragment = R.styleable.ListGroupFragment;
        public static final int ListGroupFragment_adjustItemBackground = R.styleable.ListGroupFragment_adjustItemBackground;
        public static final int[] MenuFragment = R.styleable.MenuFragment;
        public static final int MenuFragment_menuGroup = R.styleable.MenuFragment_menuGroup;
        public static final int MenuFragment_menuIcon = R.styleable.MenuFragment_menuIcon;
        public static final int MenuFragment_menuId = R.styleable.MenuFragment_menuId;
        public static final int MenuFragment_menuOrder = R.styleable.MenuFragment_menuOrder;
        public static final int MenuFragment_menuRes = R.styleable.MenuFragment_menuRes;
        public static final int MenuFragment_menuTitle = R.styleable.MenuFragment_menuTitle;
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
