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
        public static final int black = R.color.black;
        public static final int dm_color_text_blue = R.color.dm_color_text_blue;
        public static final int emphatic_text_on_dark = R.color.emphatic_text_on_dark;
        public static final int text_reminder = R.color.text_reminder;
        public static final int text_safe = R.color.text_safe;
    }

    public static final class DimenRes {
    }

    public static final class DrawableRes {
    }

    public static final class IdRes {
    }

    public static final class IntegerRes {
        public static final int dm_ntf_id_data_used = R.integer.dm_ntf_id_data_used;
        public static final int dm_ntf_priority_data_used = R.integer.dm_ntf_priority_data_used;
    }

    public static final class LayoutRes {
    }

    public static final class PluralsRes {
    }

    public static final class StringRes {
        public static final int auto_extend_threshold_summary = R.string.auto_extend_threshold_summary;
        public static final int ba_item_name_brightness = R.string.ba_item_name_brightness;
        public static final int ba_item_name_bt = R.string.ba_item_name_bt;
        public static final int ba_item_name_data = R.string.ba_item_name_data;
        public static final int ba_item_name_sync = R.string.ba_item_name_sync;
        public static final int ba_item_name_timeout = R.string.ba_item_name_timeout;
        public static final int ba_item_name_vibrate = R.string.ba_item_name_vibrate;
        public static final int ba_item_name_wifi = R.string.ba_item_name_wifi;
        public static final int battery_fully_charged_desc = R.string.battery_fully_charged_desc;
        public static final int bo_settings_title = R.string.bo_settings_title;
        public static final int charge_your_device = R.string.charge_your_device;
        public static final int default_value = R.string.default_value;
        public static final int dm_notify_data_used = R.string.dm_notify_data_used;
        public static final int dm_notify_title = R.string.dm_notify_title;
        public static final int dm_settings_limit_summary = R.string.dm_settings_limit_summary;
        public static final int dm_settings_limit_summary_not_set = R.string.dm_settings_limit_summary_not_set;
        public static final int dm_settings_never = R.string.dm_settings_never;
        public static final int dm_settings_notify_summary = R.string.dm_settings_notify_summary;
        public static final int dm_unit_GB = R.string.dm_unit_GB;
        public static final int dm_unit_MB = R.string.dm_unit_MB;
        public static final int estimating_notification_text = R.string.estimating_notification_text;
        public static final int feature_bo = R.string.feature_bo;
        public static final int feature_dm = R.string.feature_dm;
        public static final int feature_mc = R.string.feature_mc;
        public static final int feature_sc = R.string.feature_sc;
        public static final int feature_so = R.string.feature_so;
        public static final int last_date_memory_clear = R.string.last_date_memory_clear;
        public static final int mc_item_name_memory = R.string.mc_item_name_memory;
        public static final int mc_memory_clean_result = R.string.mc_memory_clean_result;
        public static final int mc_title = R.string.mc_title;
        public static final int one_hour = R.string.one_hour;
        public static final int permission_toast_write_setting = R.string.permission_toast_write_setting;
        public static final int permission_tutorial_description_ba_one = R.string.permission_tutorial_description_ba_one;
        public static final int permission_tutorial_description_battery_one = R.string.permission_tutorial_description_battery_one;
        public static final int permission_tutorial_description_optimize = R.string.permission_tutorial_description_optimize;
        public static final int permission_tutorial_title_ba = R.string.permission_tutorial_title_ba;
        public static final int permission_tutorial_title_battery = R.string.permission_tutorial_title_battery;
        public static final int permission_tutorial_title_optimize = R.string.permission_tutorial_title_optimize;
        public static final int report_state_days_1 = R.string.report_state_days_1;
        public static final int report_state_days_other = R.string.report_state_days_other;
        public static final int report_state_hours_ago = R.string.report_state_hours_ago;
        public static final int report_state_lessthan_an_hour_ago = R.string.report_state_lessthan_an_hour_ago;
        public static final int report_state_over_six_months = R.string.report_state_over_six_months;
        public static final int report_state_uptodate = R.string.report_state_uptodate;
        public static final int sc_item_name_storage = R.string.sc_item_name_storage;
        public static final int sc_settings_storage_low_summary = R.string.sc_settings_storage_low_summary;
        public static final int so_acitivty_report_last_date_battery_extended = R.string.so_acitivty_report_last_date_battery_extended;
        public static final int so_ba_entry_hour_left = R.string.so_ba_entry_hour_left;
        public static final int so_main_entry_summary = R.string.so_main_entry_summary;
        public static final int so_memory_in_use = R.string.so_memory_in_use;
        public static final int so_remind_not_optimize = R.string.so_remind_not_optimize;
        public static final int so_remind_optimized = R.string.so_remind_optimized;
        public static final int so_sc_entry_summary = R.string.so_sc_entry_summary;
        public static final int so_title = R.string.so_title;
        public static final int sync_data_threshold_summary = R.string.sync_data_threshold_summary;
        public static final int thirty_mins = R.string.thirty_mins;
        public static final int time_hour = R.string.time_hour;
        public static final int time_hour_minute = R.string.time_hour_minute;
        public static final int time_hours = R.string.time_hours;
        public static final int time_minute = R.string.time_minute;
        public static final int time_minutes = R.string.time_minutes;
        public static final int two_hours = R.string.two_hours;
        public static final int uncompleted = R.string.uncompleted;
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
