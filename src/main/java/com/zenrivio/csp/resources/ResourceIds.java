/*
 * Holds named int resource identifiers for strings in one nested holder. Most are compile-time
 * constants set by an initializer, and 16 are blank finals assigned in a static block. Callers
 * read them by name only.
 */
package com.zenrivio.csp.resources;

/**
 * Declared final so it cannot be subclassed. It serves only as a namespace for StringIds.
 */
public final class ResourceIds {
	
	/**
	 * Every member is public static final int. The field name is the lookup key, and the value is
	 * whatever is assigned here or in the static block.
	 */
	public static final class StringIds {

		/**
		 * Fields are sorted by name with uppercase first, which is why Wearables_iot comes before
		 * the lowercase abc_ entries. A new field belongs at its sorted position.
		 */
		public static final int Wearables_iot = 2131230811;
		/**
		 * Fields with an initializer are compile-time constants, so javac copies their values into
		 * each class that reads them. Changing a value here also requires recompiling those
		 * readers.
		 */
		public static final int abc_action_bar_home_description = 2131230720;
		public static final int abc_action_bar_up_description = 2131230721;
		/**
		 * Values do not follow name order. These abc_ entries run 2131230720 to 2131230727, and
		 * abc_search_hint picks up at 2131230728 only after the font entries.
		 */
		public static final int abc_action_menu_overflow_description = 2131230722;
		public static final int abc_action_mode_done = 2131230723;
		public static final int abc_activity_chooser_view_see_all = 2131230724;
		public static final int abc_activitychooserview_choose_application = 2131230725;
		public static final int abc_capital_off = 2131230726;
		public static final int abc_capital_on = 2131230727;
		/**
		 * The twelve abc_font_family_ entries have consecutive values in name order, from
		 * 2131233482 to 2131233493.
		 */
		public static final int abc_font_family_body_1_material = 2131233482;
		public static final int abc_font_family_body_2_material = 2131233483;
		public static final int abc_font_family_button_material = 2131233484;
		public static final int abc_font_family_caption_material = 2131233485;
		public static final int abc_font_family_display_1_material = 2131233486;
		public static final int abc_font_family_display_2_material = 2131233487;
		public static final int abc_font_family_display_3_material = 2131233488;
		public static final int abc_font_family_display_4_material = 2131233489;
		public static final int abc_font_family_headline_material = 2131233490;
		public static final int abc_font_family_menu_material = 2131233491;
		public static final int abc_font_family_subhead_material = 2131233492;
		public static final int abc_font_family_title_material = 2131233493;
		public static final int abc_search_hint = 2131230728;
		public static final int abc_searchview_description_clear = 2131230729;
		public static final int abc_searchview_description_query = 2131230730;
		public static final int abc_searchview_description_search = 2131230731;
		public static final int abc_searchview_description_submit = 2131230732;
		public static final int abc_searchview_description_voice = 2131230733;
		public static final int abc_shareactionprovider_share_with = 2131230734;
		public static final int abc_shareactionprovider_share_with_application = 2131230735;
		public static final int abc_toolbar_collapse_description = 2131230736;
		/**
		 * Values in this stretch jump around, for example about_feedback_url is 2131230816 while
		 * about_msg is 2131230825. Nothing here should assume a value can be computed from a
		 * neighbour.
		 */
		public static final int about_feedback_url = 2131230816;
		public static final int about_msg = 2131230825;
		public static final int about_msg_simplified_version = 2131230826;
		public static final int aceept_string = 2131230845;
		public static final int activate_now = 2131230851;
		public static final int app_name = 2131233513;
		/**
		 * A blank final with no initializer. Java demands exactly one assignment, which the static
		 * block provides. It is not a constant expression, so it cannot serve as a switch case
		 * label or annotation value. Reading it triggers class initialization, so the assigned
		 * value is seen.
		 */
		public static final int app_short_name;
		public static final int auto_security_reminder_dialog_btn_later = 2131231144;
		public static final int auto_security_reminder_dialog_btn_no = 2131231145;
		public static final int auto_security_reminder_dialog_msg = 2131231146;
		public static final int balloon_notification_text = 2131231156;
		public static final int btn_close = 2131231176;
		public static final int btn_done = 2131231177;
		public static final int btn_let_on = 2131231178;
		public static final int btn_turn_off = 2131231180;
		public static final int build_version = 2131233516;
		public static final int button_tbd_text = 2131233439;
		public static final int buy_button = 2131231182;
		/**
		 * Four more blank finals, each filled in by the static block. Declaring one here without
		 * an assignment there, or assigning it twice, is a compile error.
		 */
		public static final int cdc_app_id_key;
		public static final int cdc_caller_type_key;
		public static final int cdc_caller_type_value;
		public static final int cdc_my_account_id_key;
		public static final int company_name = 2131231216;
		public static final int config_about = 2131231217;
		public static final int connect_start_scan = 2131233441;
		/**
		 * These csp_ entries are eleven blank finals that get their values only in the static
		 * block, like app_short_name and the cdc_ fields.
		 */
		public static final int csp_aff_id;
		public static final int csp_branding_id_key;
		public static final int csp_client_id_key;
		public static final int csp_encryption_key;
		public static final int csp_encryption_value;
		public static final int csp_my_account_id_key;
		public static final int csp_package_id_key;
		public static final int csp_product_id_key;
		public static final int csp_provision_id_key;
		public static final int csp_sub_ref_id_key;
		public static final int csp_user_info;
		/**
		 * Unlike its csp_ neighbours, this field has an initializer, so it stays an inlined
		 * compile-time constant.
		 */
		public static final int csp_vendor_key = 2131233533;
		public static final int desc_enable_accessibility = 2131231320;
		public static final int disconnect_string = 2131231379;
		public static final int draw_over_apps_tip = 2131231427;
		public static final int dynamic_branding_desc = 2131233444;
		public static final int dynamic_branding_failed_desc = 2131233445;
		public static final int dynamic_branding_failed_title = 2131233446;
		public static final int dynamic_branding_title = 2131233447;
		public static final int empty = 2131233544;
		public static final int enable_access_guide_title = 2131231428;
		public static final int enable_access_to_this_feature = 2131231429;
		public static final int feature_aa = 2131233548;
		public static final int feature_expired_subtext = 2131231447;
		public static final int feature_lock = 2131233559;
		public static final int feature_mmc = 2131231448;
		public static final int feature_mugshot = 2131233563;
		public static final int feature_sa = 2131233566;
		public static final int feature_so = 2131233569;
		public static final int feature_track = 2131233571;
		public static final int feature_track_sim = 2131233572;
		public static final int feature_vsm = 2131233573;
		public static final int feature_wipe = 2131233577;
		public static final int feature_ws = 2131233578;
		/**
		 * Unlike the blank finals above, every field from here to the end of the list has an
		 * initializer, so all of them are compile-time constants.
		 */
		public static final int go_to_main_menu = 2131231467;
		public static final int got_it = 2131231468;
		public static final int header_enrichment_url = 2131231469;
		public static final int header_notification = 2131231470;
		public static final int header_recommendations = 2131231471;
		public static final int help_error_no_config = 2131231473;
		public static final int help_error_text = 2131231474;
		public static final int help_error_title = 2131231475;
		public static final int help_no_connection = 2131231476;
		public static final int help_no_connection_msg_tutorial_link = 2131231477;
		public static final int help_no_connection_msg_with_tutorial = 2131231478;
		public static final int help_no_connection_msg_without_tutorial = 2131231479;
		public static final int help_wait = 2131231480;
		public static final int ignore_optimization_ntf_toast_ignored = 2131231485;
		public static final int ignore_optimization_ntf_toast_not_ignored = 2131231486;
		public static final int legal_url = 2131231520;
		public static final int like_ads = 2131233448;
		public static final int loading = 2131231523;
		public static final int lockapps_string = 2131231525;
		public static final int menu_about = 2131231552;
		public static final int menu_help = 2131231553;
		public static final int menu_license_agreement = 2131231554;
		public static final int menu_notifications = 2131231555;
		public static final int menu_open_source_licenses = 2131231556;
		public static final int menu_privacy = 2131231557;
		public static final int menu_security_report = 2131231558;
		public static final int menu_settings = 2131231559;
		public static final int menu_signout = 2131231560;
		public static final int menu_tutorial = 2131231561;
		public static final int missing_permission = 2131231563;
		public static final int mmc_module_name = 2131231565;
		public static final int mmc_module_summary = 2131231566;
		public static final int no_internet = 2131233451;
		public static final int none_string = 2131231605;
		public static final int not_now = 2131231606;
		/**
		 * The notification_channel_ fields carry consecutive values from 2131233452 to 2131233457
		 * in name order, separate from the notification_ entries below, which start at 2131231608.
		 */
		public static final int notification_channel_description_app = 2131233452;
		public static final int notification_channel_description_messaging = 2131233453;
		public static final int notification_channel_description_sticky = 2131233454;
		public static final int notification_channel_name_app = 2131233455;
		public static final int notification_channel_name_messaging = 2131233456;
		public static final int notification_channel_name_sticky = 2131233457;
		public static final int notification_content_recent = 2131231608;
		public static final int notification_guideline_multiple = 2131231609;
		public static final int notification_guideline_one = 2131231610;
		public static final int notification_none = 2131231611;
		public static final int notification_title = 2131231613;
		public static final int ok_string = 2131231619;
		public static final int permission_guide_description = 2131233461;
		public static final int permission_guide_title = 2131233462;
		public static final int privacy_string = 2131231695;
		public static final int refresh_string = 2131231744;
		public static final int remove_ads = 2131233470;
		public static final int remove_ads_desc_on_boarding = 2131233471;
		public static final int remove_ads_title = 2131233472;
		public static final int report_state_days_1 = 2131231745;
		public static final int report_state_days_other = 2131231746;
		public static final int report_state_hours_ago = 2131231747;
		public static final int report_state_lessthan_an_hour_ago = 2131231748;
		public static final int report_state_over_six_months = 2131231749;
		public static final int report_state_uptodate = 2131231750;
		public static final int riskbanner_safe_title = 2131231752;
		/**
		 * search_menu_title is 2131230793 and status_bar_notification_info_overflow is 2131230794.
		 * The values are adjacent even though the names are far apart.
		 */
		public static final int search_menu_title = 2131230793;
		public static final int security_report_summary = 2131231866;
		public static final int securityscan_string = 2131231867;
		public static final int service_url = 2131231868;
		public static final int signing_out = 2131231881;
		public static final int start_accessibility = 2131231918;
		public static final int state_off = 2131231923;
		public static final int state_on = 2131231924;
		public static final int status_bar_notification_info_overflow = 2131230794;
		public static final int steps_enable_accessibility = 2131231925;
		public static final int sticky_notification_content = 2131233473;
		public static final int sticky_notification_title = 2131233474;
		public static final int system_settings_toast = 2131231949;
		public static final int title_enable_accessibility = 2131231976;
		public static final int title_enable_accessibility_one = 2131231977;
		public static final int toast_accessibility = 2131231981;
		public static final int toast_logging_enabled = 2131231982;
		public static final int toast_logging_stopped = 2131231983;
		public static final int try_again = 2131233475;
		public static final int uninstall_string = 2131232031;
		public static final int upsell_bar_title = 2131232037;
		public static final int upsell_notification_title = 2131232038;
		public static final int upsell_premium_label = 2131232040;
		public static final int user_feedback_dialog_liked_no = 2131232048;
		public static final int user_feedback_dialog_liked_yes = 2131232049;
		public static final int user_feedback_dialog_text = 2131232050;
		public static final int wear_main_title = 2131232451;
		public static final int wifi_toast_arp_spoof_detected = 2131232527;
		/**
		 * ws_app_locale holds 2131233757, the largest value in the holder, yet by name it sorts
		 * first among the ws_ entries.
		 */
		public static final int ws_app_locale = 2131233757;
		public static final int ws_buddies_and = 2131232729;
		public static final int ws_buddies_anonymous = 2131232730;
		public static final int ws_buddies_comma = 2131232731;
		public static final int ws_buddies_left_brachet = 2131232732;
		public static final int ws_buddies_or = 2131232733;
		public static final int ws_buddies_right_brachet = 2131232734;
		public static final int ws_def_lock_msg = 2131232798;
		public static final int ws_def_lock_msg_buddy = 2131232799;
		public static final int ws_no_permissions_tips = 2131233045;
		public static final int ws_payment_license_free = 2131233074;
		public static final int ws_payment_license_full = 2131233075;
		public static final int ws_payment_license_trial = 2131233076;

		static {
			// Runs once, when StringIds is first initialized, and assigns each of the 16 blank
			// finals exactly once. For example, app_short_name gets 2131233514, one above
			// app_name's 2131233513.
			app_short_name = 2131233514;
			cdc_app_id_key = 2131233517;
			cdc_caller_type_key = 2131233518;
			cdc_caller_type_value = 2131233519;
			cdc_my_account_id_key = 2131233520;
			// The csp_ assignments follow their name order with consecutive values from
			// 2131233522.
			csp_aff_id = 2131233522;
			csp_branding_id_key = 2131233523;
			csp_client_id_key = 2131233524;
			csp_encryption_key = 2131233525;
			csp_encryption_value = 2131233526;
			csp_my_account_id_key = 2131233527;
			csp_package_id_key = 2131233528;
			csp_product_id_key = 2131233529;
			csp_provision_id_key = 2131233530;
			csp_sub_ref_id_key = 2131233531;
			// The last assignment, 2131233532, is one below csp_vendor_key's 2131233533, which is
			// set by its own initializer.
			csp_user_info = 2131233532;
		}
	}
}
