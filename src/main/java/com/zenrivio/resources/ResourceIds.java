package com.zenrivio.resources;

/**
 * The resource ids that the code reads by name: each constant equals the R constant of the same
 * name (aapt makes R from src/main/res). Parts add the names they use, in alphabetical order.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class AnimRes {
        public static final int popup_bottom_in = R.anim.popup_bottom_in;
        public static final int popup_bottom_out = R.anim.popup_bottom_out;
    }

    public static final class ArrayRes {
        public static final int mms_registration_reminders = R.array.mms_registration_reminders;
        public static final int wifi_attack_question_answer_ids = R.array.wifi_attack_question_answer_ids;
    }

    public static final class AttrRes {
        public static final int onOffPreferenceStyle = R.attr.onOffPreferenceStyle;
    }

    public static final class ColorRes {
        public static final int black = R.color.black;
        public static final int dm_color_text_blue = R.color.dm_color_text_blue;
        public static final int emphatic_text_on_dark = R.color.emphatic_text_on_dark;
        public static final int emphatic_text_on_dark_btn = R.color.emphatic_text_on_dark_btn;
        public static final int red = R.color.red;
        public static final int renewal_green = R.color.renewal_green;
        public static final int text_emphatic_on_light = R.color.text_emphatic_on_light;
        public static final int text_reminder = R.color.text_reminder;
        public static final int text_risk = R.color.text_risk;
        public static final int text_safe = R.color.text_safe;
        public static final int white = R.color.white;
        public static final int wifi_top_color_orange = R.color.wifi_top_color_orange;
        public static final int wifi_top_color_red = R.color.wifi_top_color_red;
    }

    public static final class DimenRes {
    }

    public static final class DrawableRes {
        public static final int accessibility_icon_web_protect = R.drawable.accessibility_icon_web_protect;
        public static final int action_bar_app_icon_white = R.drawable.action_bar_app_icon_white;
        public static final int app_banner = R.drawable.app_banner;
        public static final int app_banner_on_dark = R.drawable.app_banner_on_dark;
        public static final int attack_wifi = R.drawable.attack_wifi;
        public static final int bg_button_primary = R.drawable.bg_button_primary;
        public static final int bg_button_secondary = R.drawable.bg_button_secondary;
        public static final int bg_entry_first = R.drawable.bg_entry_first;
        public static final int bg_entry_last = R.drawable.bg_entry_last;
        public static final int bg_entry_mid = R.drawable.bg_entry_mid;
        public static final int bg_grid_cell = R.drawable.bg_grid_cell;
        public static final int disconnected_wifi = R.drawable.disconnected_wifi;
        public static final int dm_entry_icon = R.drawable.dm_entry_icon;
        public static final int draw_over_apps = R.drawable.draw_over_apps;
        public static final int drawer_handle_arrowdown = R.drawable.drawer_handle_arrowdown;
        public static final int error_exclamation = R.drawable.error_exclamation;
        public static final int ic_accessibility = R.drawable.ic_accessibility;
        public static final int ic_activate_more_secure = R.drawable.ic_activate_more_secure;
        public static final int ic_as_ntf = R.drawable.ic_as_ntf;
        public static final int ic_camera = R.drawable.ic_camera;
        public static final int ic_chat = R.drawable.ic_chat;
        public static final int ic_chat_dont = R.drawable.ic_chat_dont;
        public static final int ic_contacts = R.drawable.ic_contacts;
        public static final int ic_finance = R.drawable.ic_finance;
        public static final int ic_finance_dont = R.drawable.ic_finance_dont;
        public static final int ic_gridview_check = R.drawable.ic_gridview_check;
        public static final int ic_gridview_uncheck = R.drawable.ic_gridview_uncheck;
        public static final int ic_location = R.drawable.ic_location;
        public static final int ic_menu_drawer_settings = R.drawable.ic_menu_drawer_settings;
        public static final int ic_onboarding_appusage = R.drawable.ic_onboarding_appusage;
        public static final int ic_phone = R.drawable.ic_phone;
        public static final int ic_question_mark = R.drawable.ic_question_mark;
        public static final int ic_right_arrow = R.drawable.ic_right_arrow;
        public static final int ic_settings = R.drawable.ic_settings;
        public static final int ic_sms = R.drawable.ic_sms;
        public static final int ic_so_watermark = R.drawable.ic_so_watermark;
        public static final int ic_storage = R.drawable.ic_storage;
        public static final int ic_video = R.drawable.ic_video;
        public static final int ic_video_dont = R.drawable.ic_video_dont;
        public static final int ic_web_protect = R.drawable.ic_web_protect;
        public static final int ic_web_protect_disabled = R.drawable.ic_web_protect_disabled;
        public static final int ic_web_watermark = R.drawable.ic_web_watermark;
        public static final int ic_wifi_protect = R.drawable.ic_wifi_protect;
        public static final int ic_wifi_protect_disabled = R.drawable.ic_wifi_protect_disabled;
        public static final int icon_device_rooted = R.drawable.icon_device_rooted;
        public static final int mc_entry_icon = R.drawable.mc_entry_icon;
        public static final int mc_entry_icon_disabled = R.drawable.mc_entry_icon_disabled;
        public static final int no_ads_notification = R.drawable.no_ads_notification;
        public static final int sa_appicon = R.drawable.sa_appicon;
        public static final int sa_wifi_dialog_bg = R.drawable.sa_wifi_dialog_bg;
        public static final int sa_wifi_disable_bg = R.drawable.sa_wifi_disable_bg;
        public static final int sa_wifi_remind_bg = R.drawable.sa_wifi_remind_bg;
        public static final int sa_wifi_risk_bg = R.drawable.sa_wifi_risk_bg;
        public static final int sa_wifi_safe_bg = R.drawable.sa_wifi_safe_bg;
        public static final int secure_wifi = R.drawable.secure_wifi;
        public static final int share_menu = R.drawable.share_menu;
        public static final int shell = R.drawable.shell;
        public static final int splash_branding = R.drawable.splash_branding;
        public static final int tab_bg_entry_first = R.drawable.tab_bg_entry_first;
        public static final int tab_bg_entry_single = R.drawable.tab_bg_entry_single;
        public static final int unsecure_wifi = R.drawable.unsecure_wifi;
        public static final int ws_border_red = R.drawable.ws_border_red;
        public static final int ws_enter_pin_bottom = R.drawable.ws_enter_pin_bottom;
        public static final int ws_lock = R.drawable.ws_lock;
        public static final int ws_security_questions = R.drawable.ws_security_questions;
        public static final int ws_trial_free = R.drawable.ws_trial_free;
    }

    public static final class IdRes {
        public static final int activity_chat = R.id.activity_chat;
        public static final int activity_description = R.id.activity_description;
        public static final int activity_finance = R.id.activity_finance;
        public static final int activity_threat_type = R.id.activity_threat_type;
        public static final int activity_title = R.id.activity_title;
        public static final int activity_video = R.id.activity_video;
        public static final int after_task_ad_container = R.id.after_task_ad_container;
        public static final int after_task_product_name = R.id.after_task_product_name;
        public static final int al_appicon = R.id.al_appicon;
        public static final int al_title = R.id.al_title;
        public static final int answer = R.id.answer;
        public static final int appname = R.id.appname;
        public static final int ba_optimize = R.id.ba_optimize;
        public static final int ba_progress = R.id.ba_progress;
        public static final int ba_time_left = R.id.ba_time_left;
        public static final int bottomBanner = R.id.bottomBanner;
        public static final int btn_action = R.id.btn_action;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_forgot_pin = R.id.btn_forgot_pin;
        public static final int btn_save = R.id.btn_save;
        public static final int btn_selected_clear_all = R.id.btn_selected_clear_all;
        public static final int button_connect = R.id.button_connect;
        public static final int button_connect_always = R.id.button_connect_always;
        public static final int button_connect_now = R.id.button_connect_now;
        public static final int button_continue = R.id.button_continue;
        public static final int button_disconnect = R.id.button_disconnect;
        public static final int button_panel = R.id.button_panel;
        public static final int button_submit = R.id.button_submit;
        public static final int cb_permission_guide = R.id.cb_permission_guide;
        public static final int centerBtn = R.id.centerBtn;
        public static final int checkbox_border = R.id.checkbox_border;
        public static final int chkbox_appselect = R.id.chkbox_appselect;
        public static final int close = R.id.close;
        public static final int close_attack_help = R.id.close_attack_help;
        public static final int close_msc_dialog = R.id.close_msc_dialog;
        public static final int confirm_password_edit_text = R.id.confirm_password_edit_text;
        public static final int confirmation_content = R.id.confirmation_content;
        public static final int custom_branding_img = R.id.custom_branding_img;
        public static final int description = R.id.description;
        public static final int details = R.id.details;
        public static final int drawer_handle_arrow = R.id.drawer_handle_arrow;
        public static final int editor = R.id.editor;
        public static final int editorLimitation = R.id.editorLimitation;
        public static final int enter_password_edit_text = R.id.enter_password_edit_text;
        public static final int enter_pin = R.id.enter_pin;
        public static final int entry = R.id.entry;
        public static final int error_page = R.id.error_page;
        public static final int floatingViewHolder = R.id.floatingViewHolder;
        public static final int icon = R.id.icon;
        public static final int icon_close = R.id.icon_close;
        public static final int id_app_icon = R.id.id_app_icon;
        public static final int id_app_name = R.id.id_app_name;
        public static final int id_app_selected = R.id.id_app_selected;
        public static final int image = R.id.image;
        public static final int indexerScrollBar = R.id.indexerScrollBar;
        public static final int indicator = R.id.indicator;
        public static final int internalEmpty = R.id.internalEmpty;
        public static final int ivIcon = R.id.ivIcon;
        public static final int iv_app_select = R.id.iv_app_select;
        public static final int lable = R.id.lable;
        public static final int layout_fingerprint = R.id.layout_fingerprint;
        public static final int leftBtn = R.id.leftBtn;
        public static final int listContainer = R.id.listContainer;
        public static final int list_empty = R.id.list_empty;
        public static final int loading = R.id.loading;
        public static final int loading_container = R.id.loading_container;
        public static final int logo = R.id.logo;
        public static final int main_screen = R.id.main_screen;
        public static final int mainPaneScroll = R.id.mainPaneScroll;
        public static final int mainTask = R.id.mainTask;
        public static final int modeEditText = R.id.modeEditText;
        public static final int monetization_consent_allow = R.id.monetization_consent_allow;
        public static final int monetization_consent_content = R.id.monetization_consent_content;
        public static final int monetization_consent_title = R.id.monetization_consent_title;
        public static final int monetization_root_view = R.id.monetization_root_view;
        public static final int msc_button_install = R.id.msc_button_install;
        public static final int msc_state_part_view = R.id.msc_state_part_view;
        public static final int msc_state_part_view_up = R.id.msc_state_part_view_up;
        public static final int msgBanner = R.id.msgBanner;
        public static final int msg_after_task = R.id.msg_after_task;
        public static final int normal_main_panel = R.id.normal_main_panel;
        public static final int pageSummary = R.id.pageSummary;
        public static final int pageTitle = R.id.pageTitle;
        public static final int paneEntries = R.id.paneEntries;
        public static final int paneMenus = R.id.paneMenus;
        public static final int permission_cancelBtn = R.id.permission_cancelBtn;
        public static final int permission_centerBtn = R.id.permission_centerBtn;
        public static final int permission_desc = R.id.permission_desc;
        public static final int permission_guide = R.id.permission_guide;
        public static final int permission_guide_content_view = R.id.permission_guide_content_view;
        public static final int permission_summary = R.id.permission_summary;
        public static final int permission_title = R.id.permission_title;
        public static final int permissions = R.id.permissions;
        public static final int pin_format_error_text = R.id.pin_format_error_text;
        public static final int pin_keyboard = R.id.pin_keyboard;
        public static final int pin_panel = R.id.pin_panel;
        public static final int pin_text = R.id.pin_text;
        public static final int pins_mismatch_error = R.id.pins_mismatch_error;
        public static final int pm_errorText = R.id.pm_errorText;
        public static final int product_name = R.id.product_name;
        public static final int progressContainer = R.id.progressContainer;
        public static final int qas_container = R.id.qas_container;
        public static final int question = R.id.question;
        public static final int recommendations = R.id.recommendations;
        public static final int recommendations_container = R.id.recommendations_container;
        public static final int rectangle_up = R.id.rectangle_up;
        public static final int rightBtn = R.id.rightBtn;
        public static final int sa_indicator = R.id.sa_indicator;
        public static final int sa_state = R.id.sa_state;
        public static final int sa_wifi_header = R.id.sa_wifi_header;
        public static final int sa_wifi_state = R.id.sa_wifi_state;
        public static final int sa_wifi_state_indicator = R.id.sa_wifi_state_indicator;
        public static final int sa_wifi_state_panel = R.id.sa_wifi_state_panel;
        public static final int settings_day = R.id.settings_day;
        public static final int settings_thresHold = R.id.settings_thresHold;
        public static final int settings_unit = R.id.settings_unit;
        public static final int slide_content = R.id.slide_content;
        public static final int slider = R.id.slider;
        public static final int state_part_view = R.id.state_part_view;
        public static final int state_part_view_up = R.id.state_part_view_up;
        public static final int subPane = R.id.subPane;
        public static final int subscriptions_group = R.id.subscriptions_group;
        public static final int summary = R.id.summary;
        public static final int summaryPane = R.id.summaryPane;
        public static final int tab_locked_apps = R.id.tab_locked_apps;
        public static final int tab_unlocked_apps = R.id.tab_unlocked_apps;
        public static final int taskFragment = R.id.taskFragment;
        public static final int text = R.id.text;
        public static final int threat_icon = R.id.threat_icon;
        public static final int title = R.id.title;
        public static final int title_after_task = R.id.title_after_task;
        public static final int toast_layout_root = R.id.toast_layout_root;
        public static final int toggle = R.id.toggle;
        public static final int tv_fingerprint = R.id.tv_fingerprint;
        public static final int tvName = R.id.tvName;
        public static final int unit = R.id.unit;
        public static final int webview = R.id.webview;
        public static final int wifi_disconnect_btn = R.id.wifi_disconnect_btn;
        public static final int wifi_indicator = R.id.wifi_indicator;
        public static final int wifi_no = R.id.wifi_no;
        public static final int wifi_state = R.id.wifi_state;
        public static final int wifi_yes = R.id.wifi_yes;
        public static final int ws_remember_choice = R.id.ws_remember_choice;
    }

    public static final class IntegerRes {
        public static final int dialog_consent_content_size = R.integer.dialog_consent_content_size;
        public static final int dialog_consent_title_size = R.integer.dialog_consent_title_size;
        public static final int dm_ntf_id_data_used = R.integer.dm_ntf_id_data_used;
        public static final int dm_ntf_priority_data_used = R.integer.dm_ntf_priority_data_used;
        public static final int menu_no_ad = R.integer.menu_no_ad;
        public static final int menu_share = R.integer.menu_share;
        public static final int ntf_monitization_ad = R.integer.ntf_monitization_ad;
        public static final int ntf_monitization_ad_prior = R.integer.ntf_monitization_ad_prior;
        public static final int ntf_monitization_no_ad = R.integer.ntf_monitization_no_ad;
        public static final int ntf_monitization_no_ad_prior = R.integer.ntf_monitization_no_ad_prior;
        public static final int screenOrientation = R.integer.screenOrientation;
        public static final int stcky_ntf_id = R.integer.stcky_ntf_id;
        public static final int vsm_ntf_id_root_detect = R.integer.vsm_ntf_id_root_detect;
        public static final int vsm_ntf_priority_root_detect = R.integer.vsm_ntf_priority_root_detect;
        public static final int ws_ntf_buy_id = R.integer.ws_ntf_buy_id;
        public static final int ws_ntf_ignore_optimizaiton_prior = R.integer.ws_ntf_ignore_optimizaiton_prior;
        public static final int ws_ntf_ignore_optimization_reminder_id = R.integer.ws_ntf_ignore_optimization_reminder_id;
        public static final int ws_ntf_lock_id = R.integer.ws_ntf_lock_id;
        public static final int ws_ntf_lock_prior = R.integer.ws_ntf_lock_prior;
        public static final int ws_ntf_missing_per_prior = R.integer.ws_ntf_missing_per_prior;
        public static final int ws_ntf_missing_permission_id = R.integer.ws_ntf_missing_permission_id;
        public static final int ws_ntf_register_now_id = R.integer.ws_ntf_register_now_id;
        public static final int ws_ntf_register_now_prior = R.integer.ws_ntf_register_now_prior;
        public static final int ws_ntf_security_question_reminder = R.integer.ws_ntf_security_question_reminder;
        public static final int ws_ntf_security_question_reminder_prior = R.integer.ws_ntf_security_question_reminder_prior;
    }

    public static final class LayoutRes {
        public static final int activity_create_pin = R.layout.activity_create_pin;
        public static final int activity_decor = R.layout.activity_decor;
        public static final int activity_decor_floating = R.layout.activity_decor_floating;
        public static final int activity_widget_after_task = R.layout.activity_widget_after_task;
        public static final int ad_inapp_home_screen_layout = R.layout.ad_inapp_home_screen_layout;
        public static final int after_task_ad = R.layout.after_task_ad;
        public static final int appinfo_list_item = R.layout.appinfo_list_item;
        public static final int applock_askpin = R.layout.applock_askpin;
        public static final int applock_fragment_tabs = R.layout.applock_fragment_tabs;
        public static final int applock_locked_apps_list_item = R.layout.applock_locked_apps_list_item;
        public static final int applock_locked_list = R.layout.applock_locked_list;
        public static final int assistant_csf_screen = R.layout.assistant_csf_screen;
        public static final int assistant_floating_window_left = R.layout.assistant_floating_window_left;
        public static final int assistant_floating_window_right = R.layout.assistant_floating_window_right;
        public static final int auto_extend_preference = R.layout.auto_extend_preference;
        public static final int ba_main = R.layout.ba_main;
        public static final int cdc_fragment = R.layout.cdc_fragment;
        public static final int cdc_slider = R.layout.cdc_slider;
        public static final int choice_confirmation_dialog = R.layout.choice_confirmation_dialog;
        public static final int dialog_rename_mode = R.layout.dialog_rename_mode;
        public static final int dm_preference_editor = R.layout.dm_preference_editor;
        public static final int dm_settings_alert_details = R.layout.dm_settings_alert_details;
        public static final int feature_entry = R.layout.feature_entry;
        public static final int google_subscriptions = R.layout.google_subscriptions;
        public static final int help_preference_category = R.layout.help_preference_category;
        public static final int home_grid_item = R.layout.home_grid_item;
        public static final int list_content = R.layout.list_content;
        public static final int lock_pin_view = R.layout.lock_pin_view;
        public static final int lock_view_message = R.layout.lock_view_message;
        public static final int modeview_grid_item = R.layout.modeview_grid_item;
        public static final int monetization_consent_dialog = R.layout.monetization_consent_dialog;
        public static final int monetization_custom_layout = R.layout.monetization_custom_layout;
        public static final int notification_default_content = R.layout.notification_default_content;
        public static final int permission_guide = R.layout.permission_guide;
        public static final int permission_guide_item = R.layout.permission_guide_item;
        public static final int permssion_guide_checkbox_item = R.layout.permssion_guide_checkbox_item;
        public static final int pin_panel = R.layout.pin_panel;
        public static final int preference_fragment = R.layout.preference_fragment;
        public static final int preference_on_off = R.layout.preference_on_off;
        public static final int progress_overlay = R.layout.progress_overlay;
        public static final int sa_browser_toast_layout = R.layout.sa_browser_toast_layout;
        public static final int sa_mms_main = R.layout.sa_mms_main;
        public static final int sa_popup_auto_preference = R.layout.sa_popup_auto_preference;
        public static final int sa_salive_about_nosearchbar = R.layout.sa_salive_about_nosearchbar;
        public static final int sa_siteadvisor_notification = R.layout.sa_siteadvisor_notification;
        public static final int sa_wifi_dialog_entry_layout = R.layout.sa_wifi_dialog_entry_layout;
        public static final int sa_wifi_main = R.layout.sa_wifi_main;
        public static final int settings_screen = R.layout.settings_screen;
        public static final int so_main = R.layout.so_main;
        public static final int so_mc_entry = R.layout.so_mc_entry;
        public static final int splash_for_upgrade_eula = R.layout.splash_for_upgrade_eula;
        public static final int splash_screen = R.layout.splash_screen;
        public static final int subscription_fragment = R.layout.subscription_fragment;
        public static final int vsm_main = R.layout.vsm_main;
        public static final int vsm_popup_auto_preference = R.layout.vsm_popup_auto_preference;
        public static final int wifi_attack_help_actionbar = R.layout.wifi_attack_help_actionbar;
        public static final int wifi_attack_help_out_layout = R.layout.wifi_attack_help_out_layout;
        public static final int wifi_attack_qa_layout = R.layout.wifi_attack_qa_layout;
        public static final int wifi_open_query_dialog = R.layout.wifi_open_query_dialog;
        public static final int wifi_open_query_msc_dialog = R.layout.wifi_open_query_msc_dialog;
        public static final int wifi_popup_auto_preference = R.layout.wifi_popup_auto_preference;
        public static final int wifi_sa_popup_auto_preference = R.layout.wifi_sa_popup_auto_preference;
    }

    public static final class PluralsRes {
        public static final int notification_summary = R.plurals.notification_summary;
    }

    public static final class StringRes {
        public static final int about_feedback_url = R.string.about_feedback_url;
        public static final int about_msg = R.string.about_msg;
        public static final int about_msg_simplified_version = R.string.about_msg_simplified_version;
        public static final int ad_placement_id_inapp_home_screen = R.string.ad_placement_id_inapp_home_screen;
        public static final int ad_placement_id_notification = R.string.ad_placement_id_notification;
        public static final int al_btn_enter = R.string.al_btn_enter;
        public static final int al_title = R.string.al_title;
        public static final int app_short_name = R.string.app_short_name;
        public static final int applock_btn_clear_all = R.string.applock_btn_clear_all;
        public static final int applock_btn_lock_selected = R.string.applock_btn_lock_selected;
        public static final int applock_btn_select_all = R.string.applock_btn_select_all;
        public static final int applock_btn_unlock_selected = R.string.applock_btn_unlock_selected;
        public static final int applock_locked_app_list_empty = R.string.applock_locked_app_list_empty;
        public static final int applock_tab_all = R.string.applock_tab_all;
        public static final int applock_tab_locked = R.string.applock_tab_locked;
        public static final int applock_toast_1app_locked = R.string.applock_toast_1app_locked;
        public static final int applock_toast_1app_unlocked = R.string.applock_toast_1app_unlocked;
        public static final int applock_toast_napp_locked = R.string.applock_toast_napp_locked;
        public static final int applock_toast_napp_unlocked = R.string.applock_toast_napp_unlocked;
        public static final int applock_unlocked_app_list_empty = R.string.applock_unlocked_app_list_empty;
        public static final int auto_extend_threshold_summary = R.string.auto_extend_threshold_summary;
        public static final int auto_security_reminder_dialog_btn_later = R.string.auto_security_reminder_dialog_btn_later;
        public static final int auto_security_reminder_dialog_btn_no = R.string.auto_security_reminder_dialog_btn_no;
        public static final int ba_item_name_brightness = R.string.ba_item_name_brightness;
        public static final int ba_item_name_bt = R.string.ba_item_name_bt;
        public static final int ba_item_name_data = R.string.ba_item_name_data;
        public static final int ba_item_name_sync = R.string.ba_item_name_sync;
        public static final int ba_item_name_timeout = R.string.ba_item_name_timeout;
        public static final int ba_item_name_vibrate = R.string.ba_item_name_vibrate;
        public static final int ba_item_name_wifi = R.string.ba_item_name_wifi;
        public static final int ba_optimize_done = R.string.ba_optimize_done;
        public static final int ba_optimizing = R.string.ba_optimizing;
        public static final int ba_time_left = R.string.ba_time_left;
        public static final int banner_error_message = R.string.banner_error_message;
        public static final int battery_fully_charged_desc = R.string.battery_fully_charged_desc;
        public static final int bo_settings_title = R.string.bo_settings_title;
        public static final int btn_close = R.string.btn_close;
        public static final int btn_done = R.string.btn_done;
        public static final int btn_let_on = R.string.btn_let_on;
        public static final int btn_turn_off = R.string.btn_turn_off;
        public static final int button_notNow_text = R.string.button_notNow_text;
        public static final int button_proceed_text = R.string.button_proceed_text;
        public static final int charge_your_device = R.string.charge_your_device;
        public static final int company_name = R.string.company_name;
        public static final int consent_content_desc = R.string.consent_content_desc;
        public static final int default_value = R.string.default_value;
        public static final int dm_notify_data_used = R.string.dm_notify_data_used;
        public static final int dm_notify_title = R.string.dm_notify_title;
        public static final int dm_settings_limit_summary = R.string.dm_settings_limit_summary;
        public static final int dm_settings_limit_summary_not_set = R.string.dm_settings_limit_summary_not_set;
        public static final int dm_settings_never = R.string.dm_settings_never;
        public static final int dm_settings_notify_summary = R.string.dm_settings_notify_summary;
        public static final int dm_unit_GB = R.string.dm_unit_GB;
        public static final int dm_unit_MB = R.string.dm_unit_MB;
        public static final int enter_pin = R.string.enter_pin;
        public static final int estimating_notification_text = R.string.estimating_notification_text;
        public static final int feature_bo = R.string.feature_bo;
        public static final int feature_dm = R.string.feature_dm;
        public static final int feature_lock = R.string.feature_lock;
        public static final int feature_mc = R.string.feature_mc;
        public static final int feature_modes = R.string.feature_modes;
        public static final int feature_mugshot = R.string.feature_mugshot;
        public static final int feature_sa = R.string.feature_sa;
        public static final int feature_sa_mainpage = R.string.feature_sa_mainpage;
        public static final int feature_sc = R.string.feature_sc;
        public static final int feature_so = R.string.feature_so;
        public static final int feature_track_sim = R.string.feature_track_sim;
        public static final int feature_vsm_mainpage = R.string.feature_vsm_mainpage;
        public static final int feature_wifi_protection = R.string.feature_wifi_protection;
        public static final int feature_ws = R.string.feature_ws;
        public static final int forgot_pin = R.string.forgot_pin;
        public static final int general_share_body = R.string.general_share_body;
        public static final int general_share_sl = R.string.general_share_sl;
        public static final int ignore_optimization_ntf_summary = R.string.ignore_optimization_ntf_summary;
        public static final int ignore_optimization_ntf_title = R.string.ignore_optimization_ntf_title;
        public static final int label_rename_mode_title = R.string.label_rename_mode_title;
        public static final int last_date_memory_clear = R.string.last_date_memory_clear;
        public static final int legal_url = R.string.legal_url;
        public static final int mc_item_name_memory = R.string.mc_item_name_memory;
        public static final int mc_memory_clean_result = R.string.mc_memory_clean_result;
        public static final int mc_title = R.string.mc_title;
        public static final int menu_about = R.string.menu_about;
        public static final int menu_settings = R.string.menu_settings;
        public static final int mms_entry_summary = R.string.mms_entry_summary;
        public static final int mms_main_current = R.string.mms_main_current;
        public static final int mms_main_intro = R.string.mms_main_intro;
        public static final int mms_main_sa_wp_intro = R.string.mms_main_sa_wp_intro;
        public static final int mms_main_wp_intro = R.string.mms_main_wp_intro;
        public static final int mms_sa_dialog_help = R.string.mms_sa_dialog_help;
        public static final int mms_sa_main_summary = R.string.mms_sa_main_summary;
        public static final int mms_sa_main_title = R.string.mms_sa_main_title;
        public static final int mms_wifi_main_title = R.string.mms_wifi_main_title;
        public static final int mms_wifi_protectedByte = R.string.mms_wifi_protectedByte;
        public static final int mms_wifi_substring_plural = R.string.mms_wifi_substring_plural;
        public static final int mms_wifi_substring_singular = R.string.mms_wifi_substring_singular;
        public static final int monetization_no_ad_menu_title = R.string.monetization_no_ad_menu_title;
        public static final int monetization_no_ad_message = R.string.monetization_no_ad_message;
        public static final int monetization_no_ad_title = R.string.monetization_no_ad_title;
        public static final int notification_channel_description_app = R.string.notification_channel_description_app;
        public static final int notification_channel_description_messaging = R.string.notification_channel_description_messaging;
        public static final int notification_channel_description_sticky = R.string.notification_channel_description_sticky;
        public static final int notification_channel_name_app = R.string.notification_channel_name_app;
        public static final int notification_channel_name_messaging = R.string.notification_channel_name_messaging;
        public static final int notification_channel_name_sticky = R.string.notification_channel_name_sticky;
        public static final int ok = R.string.ok;
        public static final int ok_string = R.string.ok_string;
        public static final int one_hour = R.string.one_hour;
        public static final int open_wifi_connect_confirmation_block = R.string.open_wifi_connect_confirmation_block;
        public static final int open_wifi_connect_confirmation_trust = R.string.open_wifi_connect_confirmation_trust;
        public static final int open_wifi_disconnect_confirmation = R.string.open_wifi_disconnect_confirmation;
        public static final int permission_SMS = R.string.permission_SMS;
        public static final int permission_accessibility = R.string.permission_accessibility;
        public static final int permission_call_log = R.string.permission_call_log;
        public static final int permission_camera = R.string.permission_camera;
        public static final int permission_contacts = R.string.permission_contacts;
        public static final int permission_draw_over_apps = R.string.permission_draw_over_apps;
        public static final int permission_location = R.string.permission_location;
        public static final int permission_modify_system_settings = R.string.permission_modify_system_settings;
        public static final int permission_phone = R.string.permission_phone;
        public static final int permission_storage = R.string.permission_storage;
        public static final int permission_toast_write_setting = R.string.permission_toast_write_setting;
        public static final int permission_tutorial_description_ba_one = R.string.permission_tutorial_description_ba_one;
        public static final int permission_tutorial_description_battery_one = R.string.permission_tutorial_description_battery_one;
        public static final int permission_tutorial_description_optimize = R.string.permission_tutorial_description_optimize;
        public static final int permission_tutorial_title_ba = R.string.permission_tutorial_title_ba;
        public static final int permission_tutorial_title_battery = R.string.permission_tutorial_title_battery;
        public static final int permission_tutorial_title_optimize = R.string.permission_tutorial_title_optimize;
        public static final int permission_usage_acces = R.string.permission_usage_acces;
        public static final int permission_write_system_settings = R.string.permission_write_system_settings;
        public static final int report_state_days_1 = R.string.report_state_days_1;
        public static final int report_state_days_other = R.string.report_state_days_other;
        public static final int report_state_hours_ago = R.string.report_state_hours_ago;
        public static final int report_state_lessthan_an_hour_ago = R.string.report_state_lessthan_an_hour_ago;
        public static final int report_state_over_six_months = R.string.report_state_over_six_months;
        public static final int report_state_uptodate = R.string.report_state_uptodate;
        public static final int sa_as_guide_description = R.string.sa_as_guide_description;
        public static final int sa_as_guide_title = R.string.sa_as_guide_title;
        public static final int sa_browser_notification = R.string.sa_browser_notification;
        public static final int sa_openwifi_found = R.string.sa_openwifi_found;
        public static final int sa_permission_tutorial_wifi_desc = R.string.sa_permission_tutorial_wifi_desc;
        public static final int sa_permission_tutorial_wifi_desc_one = R.string.sa_permission_tutorial_wifi_desc_one;
        public static final int sa_permission_tutorial_wifi_title = R.string.sa_permission_tutorial_wifi_title;
        public static final int sa_popup_disabled = R.string.sa_popup_disabled;
        public static final int sa_popup_settings_title = R.string.sa_popup_settings_title;
        public static final int sa_security_reminder_dialog_btn_later = R.string.sa_security_reminder_dialog_btn_later;
        public static final int sa_security_reminder_dialog_btn_no = R.string.sa_security_reminder_dialog_btn_no;
        public static final int sa_wifi_attack = R.string.sa_wifi_attack;
        public static final int sa_wifi_disconnected = R.string.sa_wifi_disconnected;
        public static final int sa_wifi_open_type = R.string.sa_wifi_open_type;
        public static final int sa_wifi_recommendation = R.string.sa_wifi_recommendation;
        public static final int sa_wifi_safe = R.string.sa_wifi_safe;
        public static final int sa_wifi_safe_type = R.string.sa_wifi_safe_type;
        public static final int sa_wifi_unsafe = R.string.sa_wifi_unsafe;
        public static final int sa_wifi_weak_type = R.string.sa_wifi_weak_type;
        public static final int sc_item_name_storage = R.string.sc_item_name_storage;
        public static final int sc_settings_storage_low_summary = R.string.sc_settings_storage_low_summary;
        public static final int service_url = R.string.service_url;
        public static final int share_content = R.string.share_content;
        public static final int share_dialog_content = R.string.share_dialog_content;
        public static final int share_dialog_summary = R.string.share_dialog_summary;
        public static final int share_dialog_tip = R.string.share_dialog_tip;
        public static final int share_dialog_title = R.string.share_dialog_title;
        public static final int share_menu_text = R.string.share_menu_text;
        public static final int share_tip = R.string.share_tip;
        public static final int so_acitivty_report_last_date_battery_extended = R.string.so_acitivty_report_last_date_battery_extended;
        public static final int so_ba_entry_hour_left = R.string.so_ba_entry_hour_left;
        public static final int so_main_entry_summary = R.string.so_main_entry_summary;
        public static final int so_memory_in_use = R.string.so_memory_in_use;
        public static final int so_remind_not_optimize = R.string.so_remind_not_optimize;
        public static final int so_remind_optimized = R.string.so_remind_optimized;
        public static final int so_sc_entry_summary = R.string.so_sc_entry_summary;
        public static final int so_title = R.string.so_title;
        public static final int start_browsing_title = R.string.start_browsing_title;
        public static final int state_off = R.string.state_off;
        public static final int state_on = R.string.state_on;
        public static final int steps_enable_accessibility = R.string.steps_enable_accessibility;
        public static final int sticky_notification_content = R.string.sticky_notification_content;
        public static final int sticky_notification_title = R.string.sticky_notification_title;
        public static final int sync_data_threshold_summary = R.string.sync_data_threshold_summary;
        public static final int thirty_mins = R.string.thirty_mins;
        public static final int time_hour = R.string.time_hour;
        public static final int time_hour_minute = R.string.time_hour_minute;
        public static final int time_hours = R.string.time_hours;
        public static final int time_minute = R.string.time_minute;
        public static final int time_minutes = R.string.time_minutes;
        public static final int toast_tap_on_permission_in = R.string.toast_tap_on_permission_in;
        public static final int two_hours = R.string.two_hours;
        public static final int uncompleted = R.string.uncompleted;
        public static final int vsm_auto_security_reminder_dialog_msg = R.string.vsm_auto_security_reminder_dialog_msg;
        public static final int vsm_popup_settings_msg = R.string.vsm_popup_settings_msg;
        public static final int vsm_popup_settings_msg_link = R.string.vsm_popup_settings_msg_link;
        public static final int vsm_popup_settings_title = R.string.vsm_popup_settings_title;
        public static final int vsm_rooted_notify_message = R.string.vsm_rooted_notify_message;
        public static final int vsm_rooted_notify_title = R.string.vsm_rooted_notify_title;
        public static final int vsm_state_limited = R.string.vsm_state_limited;
        public static final int vsm_str_empty_value = R.string.vsm_str_empty_value;
        public static final int vsm_str_guide_msg_sender = R.string.vsm_str_guide_msg_sender;
        public static final int vsm_str_guide_msg_sender_me = R.string.vsm_str_guide_msg_sender_me;
        public static final int vsm_str_on_boot_scan = R.string.vsm_str_on_boot_scan;
        public static final int vsm_str_on_insert_scan = R.string.vsm_str_on_insert_scan;
        public static final int vsm_str_remote_scan = R.string.vsm_str_remote_scan;
        public static final int vsm_str_scan_in_progress = R.string.vsm_str_scan_in_progress;
        public static final int vsm_str_schedule_scan = R.string.vsm_str_schedule_scan;
        public static final int wear_manager = R.string.wear_manager;
        public static final int web_security_reminder_dialog_msg = R.string.web_security_reminder_dialog_msg;
        public static final int web_wifi_security_reminder_dialog_msg = R.string.web_wifi_security_reminder_dialog_msg;
        public static final int wifi_arp_description = R.string.wifi_arp_description;
        public static final int wifi_attack_help_answer_5_no_promotion = R.string.wifi_attack_help_answer_5_no_promotion;
        public static final int wifi_general_description_attack = R.string.wifi_general_description_attack;
        public static final int wifi_general_description_unsecured = R.string.wifi_general_description_unsecured;
        public static final int wifi_msc_never_promote_no = R.string.wifi_msc_never_promote_no;
        public static final int wifi_msc_never_promote_summary = R.string.wifi_msc_never_promote_summary;
        public static final int wifi_msc_never_promote_yes = R.string.wifi_msc_never_promote_yes;
        public static final int wifi_no_block = R.string.wifi_no_block;
        public static final int wifi_open_description = R.string.wifi_open_description;
        public static final int wifi_popup_disabled = R.string.wifi_popup_disabled;
        public static final int wifi_popup_settings_pref_title = R.string.wifi_popup_settings_pref_title;
        public static final int wifi_popup_settings_title = R.string.wifi_popup_settings_title;
        public static final int wifi_risk_arp_spoofing = R.string.wifi_risk_arp_spoofing;
        public static final int wifi_risk_karma = R.string.wifi_risk_karma;
        public static final int wifi_risk_ssl_split = R.string.wifi_risk_ssl_split;
        public static final int wifi_risk_ssl_strip = R.string.wifi_risk_ssl_strip;
        public static final int wifi_sa_popup_settings_title = R.string.wifi_sa_popup_settings_title;
        public static final int wifi_security_reminder_dialog_msg = R.string.wifi_security_reminder_dialog_msg;
        public static final int wifi_share_body = R.string.wifi_share_body;
        public static final int wifi_share_sl = R.string.wifi_share_sl;
        public static final int wifi_share_summary = R.string.wifi_share_summary;
        public static final int wifi_share_title = R.string.wifi_share_title;
        public static final int wifi_sslstrip_description = R.string.wifi_sslstrip_description;
        public static final int wifi_threat_type_attack = R.string.wifi_threat_type_attack;
        public static final int wifi_threat_type_open = R.string.wifi_threat_type_open;
        public static final int wifi_threat_type_wep = R.string.wifi_threat_type_wep;
        public static final int wifi_tutorial_disconnect = R.string.wifi_tutorial_disconnect;
        public static final int wifi_yes_block = R.string.wifi_yes_block;
        public static final int ws_acenter_toast_no_lock = R.string.ws_acenter_toast_no_lock;
        public static final int ws_acenter_warning_inactivity_lock_main = R.string.ws_acenter_warning_inactivity_lock_main;
        public static final int ws_acenter_warning_inactivity_lock_sub = R.string.ws_acenter_warning_inactivity_lock_sub;
        public static final int ws_activation_forgot_email_header_title = R.string.ws_activation_forgot_email_header_title;
        public static final int ws_activation_sms_error_timeout = R.string.ws_activation_sms_error_timeout;
        public static final int ws_app_usage_info = R.string.ws_app_usage_info;
        public static final int ws_banner_error_message = R.string.ws_banner_error_message;
        public static final int ws_buddy_add_sms_msg = R.string.ws_buddy_add_sms_msg;
        public static final int ws_change_pin_new_pins_match_error = R.string.ws_change_pin_new_pins_match_error;
        public static final int ws_change_pin_old_pin_incorrect = R.string.ws_change_pin_old_pin_incorrect;
        public static final int ws_def_lock_msg = R.string.ws_def_lock_msg;
        public static final int ws_def_lock_msg_buddy = R.string.ws_def_lock_msg_buddy;
        public static final int ws_error_airplane_mode_on = R.string.ws_error_airplane_mode_on;
        public static final int ws_error_invalid_sim_state = R.string.ws_error_invalid_sim_state;
        public static final int ws_fingerprint_check_failed = R.string.ws_fingerprint_check_failed;
        public static final int ws_fingerprint_tips = R.string.ws_fingerprint_tips;
        public static final int ws_forgot_pin_temp_sent_msg = R.string.ws_forgot_pin_temp_sent_msg;
        public static final int ws_forgot_pin_temp_sent_title = R.string.ws_forgot_pin_temp_sent_title;
        public static final int ws_lock_permit_draw_over = R.string.ws_lock_permit_draw_over;
        public static final int ws_no_permissions_tips = R.string.ws_no_permissions_tips;
        public static final int ws_ntf_missing_per_summary = R.string.ws_ntf_missing_per_summary;
        public static final int ws_ntf_missing_per_title = R.string.ws_ntf_missing_per_title;
        public static final int ws_payment_buy_now_interim = R.string.ws_payment_buy_now_interim;
        public static final int ws_payment_go_to_pc = R.string.ws_payment_go_to_pc;
        public static final int ws_pin_attempts_locked = R.string.ws_pin_attempts_locked;
        public static final int ws_pin_changed_sync_later = R.string.ws_pin_changed_sync_later;
        public static final int ws_pin_format_error_msg = R.string.ws_pin_format_error_msg;
        public static final int ws_pin_format_error_title = R.string.ws_pin_format_error_title;
        public static final int ws_pin_incorrect_msg = R.string.ws_pin_incorrect_msg;
        public static final int ws_pin_incorrect_title = R.string.ws_pin_incorrect_title;
        public static final int ws_pin_temp_error = R.string.ws_pin_temp_error;
        public static final int ws_pin_temp_expired_msg = R.string.ws_pin_temp_expired_msg;
        public static final int ws_pin_temp_expired_title = R.string.ws_pin_temp_expired_title;
        public static final int ws_pin_temp_invalid_sim = R.string.ws_pin_temp_invalid_sim;
        public static final int ws_pin_temp_send_sms_body = R.string.ws_pin_temp_send_sms_body;
        public static final int ws_pin_temp_send_sms_name_body = R.string.ws_pin_temp_send_sms_name_body;
        public static final int ws_pinmanager_forgot_pin_msg = R.string.ws_pinmanager_forgot_pin_msg;
        public static final int ws_protect_using_ws = R.string.ws_protect_using_ws;
        public static final int ws_register_now = R.string.ws_register_now;
        public static final int ws_send_reset_pin_message_for_locked_app = R.string.ws_send_reset_pin_message_for_locked_app;
        public static final int ws_set_security_question = R.string.ws_set_security_question;
        public static final int ws_set_security_question_sub = R.string.ws_set_security_question_sub;
        public static final int ws_subscription = R.string.ws_subscription;
        public static final int ws_subscription_status_about_to_expire_day_left = R.string.ws_subscription_status_about_to_expire_day_left;
        public static final int ws_subscription_status_about_to_expire_days_left = R.string.ws_subscription_status_about_to_expire_days_left;
        public static final int ws_subscription_status_active_day_left = R.string.ws_subscription_status_active_day_left;
        public static final int ws_subscription_status_active_days_left = R.string.ws_subscription_status_active_days_left;
        public static final int ws_subscription_status_active_premium = R.string.ws_subscription_status_active_premium;
        public static final int ws_subscription_status_expired = R.string.ws_subscription_status_expired;
        public static final int ws_subscription_status_inactive = R.string.ws_subscription_status_inactive;
        public static final int ws_upsell_sub_op_sc = R.string.ws_upsell_sub_op_sc;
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
        public static final int ba_preference_settings = R.xml.ba_preference_settings;
        public static final int broadcast_receivers = R.xml.broadcast_receivers;
        public static final int pin_keyboard = R.xml.pin_keyboard;
        public static final int preference_sa_popup = R.xml.preference_sa_popup;
        public static final int preference_wear_settings = R.xml.preference_wear_settings;
        public static final int preference_wifi_popup = R.xml.preference_wifi_popup;
        public static final int sa_mms_pref_settings = R.xml.sa_mms_pref_settings;
    }

    public static final class anim {
        public static final int assistant_popup_top_in = R.anim.assistant_popup_top_in;
        public static final int assistant_popup_top_out = R.anim.assistant_popup_top_out;
    }

    public static final class color {
        public static final int emphatic_text_on_dark_btn = R.color.emphatic_text_on_dark_btn;
    }

    public static final class drawable {
        public static final int assistant_trash_active = R.drawable.assistant_trash_active;
        public static final int assistant_trash_normal = R.drawable.assistant_trash_normal;
        public static final int bg_button_primary = R.drawable.bg_button_primary;
        public static final int bg_button_secondary = R.drawable.bg_button_secondary;
    }

    public static final class id {
        public static final int remove = R.id.remove;
        public static final int remove_container = R.id.remove_container;
    }

    public static final class layout {
        public static final int assistant_floating_remove = R.layout.assistant_floating_remove;
    }

    public static final class raw {
        public static final int vsm_appcfg = R.raw.vsm_appcfg;
    }

    public static final class string {
    }
}
