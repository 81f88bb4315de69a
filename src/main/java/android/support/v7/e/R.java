package android.support.v7.e;

/**
 * The resource id table of this support library part: its drawables and strings. It is final so it
 * cannot be extended, and no instance is ever needed because every member is static.
 */
public final class R {
   /**
    * All values here lie from 2130837517 to 2130838076, below every value in string, so the two tables
    * never overlap. No two fields in this table share a value.
    */
   public static final class drawable {
      /**
       * Every field here that has an initializer is a compile-time constant. Classes compiled
       * against it keep a copy of the number, so changing a value here only reaches those classes
       * once they are recompiled too.
       */
      public static final int abc_ab_share_pack_mtrl_alpha = 2130837517;
      public static final int abc_action_bar_item_background_material = 2130837518;
      public static final int abc_btn_borderless_material = 2130837519;
      public static final int abc_btn_check_material = 2130837520;
      public static final int abc_btn_check_to_on_mtrl_000 = 2130837521;
      public static final int abc_btn_check_to_on_mtrl_015 = 2130837522;
      public static final int abc_btn_colored_material = 2130837523;
      public static final int abc_btn_default_mtrl_shape = 2130837524;
      public static final int abc_btn_radio_material = 2130837525;
      public static final int abc_btn_radio_to_on_mtrl_000 = 2130837526;
      public static final int abc_btn_radio_to_on_mtrl_015 = 2130837527;
      public static final int abc_btn_switch_to_on_mtrl_00001 = 2130837528;
      public static final int abc_btn_switch_to_on_mtrl_00012 = 2130837529;
      public static final int abc_cab_background_internal_bg = 2130837530;
      public static final int abc_cab_background_top_material = 2130837531;
      public static final int abc_cab_background_top_mtrl_alpha = 2130837532;
      public static final int abc_control_background_material = 2130837533;
      public static final int abc_dialog_material_background = 2130837534;
      public static final int abc_edit_text_material = 2130837535;
      public static final int abc_ic_ab_back_material = 2130837536;
      public static final int abc_ic_arrow_drop_right_black_24dp = 2130837537;
      public static final int abc_ic_clear_material = 2130837538;
      public static final int abc_ic_commit_search_api_mtrl_alpha = 2130837539;
      public static final int abc_ic_go_search_api_material = 2130837540;
      public static final int abc_ic_menu_copy_mtrl_am_alpha = 2130837541;
      public static final int abc_ic_menu_cut_mtrl_alpha = 2130837542;
      public static final int abc_ic_menu_overflow_material = 2130837543;
      public static final int abc_ic_menu_paste_mtrl_am_alpha = 2130837544;
      public static final int abc_ic_menu_selectall_mtrl_alpha = 2130837545;
      public static final int abc_ic_menu_share_mtrl_alpha = 2130837546;
      public static final int abc_ic_search_api_material = 2130837547;
      public static final int abc_ic_star_black_16dp = 2130837548;
      public static final int abc_ic_star_black_36dp = 2130837549;
      public static final int abc_ic_star_black_48dp = 2130837550;
      public static final int abc_ic_star_half_black_16dp = 2130837551;
      public static final int abc_ic_star_half_black_36dp = 2130837552;
      public static final int abc_ic_star_half_black_48dp = 2130837553;
      public static final int abc_ic_voice_search_api_material = 2130837554;
      public static final int abc_item_background_holo_dark = 2130837555;
      public static final int abc_item_background_holo_light = 2130837556;
      public static final int abc_list_divider_mtrl_alpha = 2130837557;
      public static final int abc_list_focused_holo = 2130837558;
      public static final int abc_list_longpressed_holo = 2130837559;
      public static final int abc_list_pressed_holo_dark = 2130837560;
      public static final int abc_list_pressed_holo_light = 2130837561;
      public static final int abc_list_selector_background_transition_holo_dark = 2130837562;
      public static final int abc_list_selector_background_transition_holo_light = 2130837563;
      public static final int abc_list_selector_disabled_holo_dark = 2130837564;
      public static final int abc_list_selector_disabled_holo_light = 2130837565;
      public static final int abc_list_selector_holo_dark = 2130837566;
      public static final int abc_list_selector_holo_light = 2130837567;
      public static final int abc_menu_hardkey_panel_mtrl_mult = 2130837568;
      public static final int abc_popup_background_mtrl_mult = 2130837569;
      public static final int abc_ratingbar_indicator_material = 2130837570;
      public static final int abc_ratingbar_material = 2130837571;
      public static final int abc_ratingbar_small_material = 2130837572;
      public static final int abc_scrubber_control_off_mtrl_alpha = 2130837573;
      public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2130837574;
      public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2130837575;
      public static final int abc_scrubber_primary_mtrl_alpha = 2130837576;
      public static final int abc_scrubber_track_mtrl_alpha = 2130837577;
      public static final int abc_seekbar_thumb_material = 2130837578;
      public static final int abc_seekbar_tick_mark_material = 2130837579;
      public static final int abc_seekbar_track_material = 2130837580;
      public static final int abc_spinner_mtrl_am_alpha = 2130837581;
      public static final int abc_spinner_textfield_background_material = 2130837582;
      public static final int abc_switch_thumb_material = 2130837583;
      public static final int abc_switch_track_mtrl_alpha = 2130837584;
      public static final int abc_tab_indicator_material = 2130837585;
      public static final int abc_tab_indicator_mtrl_alpha = 2130837586;
      public static final int abc_text_cursor_material = 2130837587;
      public static final int abc_text_select_handle_left_mtrl_dark = 2130837588;
      public static final int abc_text_select_handle_left_mtrl_light = 2130837589;
      public static final int abc_text_select_handle_middle_mtrl_dark = 2130837590;
      public static final int abc_text_select_handle_middle_mtrl_light = 2130837591;
      public static final int abc_text_select_handle_right_mtrl_dark = 2130837592;
      public static final int abc_text_select_handle_right_mtrl_light = 2130837593;
      public static final int abc_textfield_activated_mtrl_alpha = 2130837594;
      public static final int abc_textfield_default_mtrl_alpha = 2130837595;
      public static final int abc_textfield_search_activated_mtrl_alpha = 2130837596;
      public static final int abc_textfield_search_default_mtrl_alpha = 2130837597;
      public static final int abc_textfield_search_material = 2130837598;
      public static final int abc_vector_test = 2130837599;
      /**
       * The numbers jump here from 2130837599 to 2130837745, a gap of 146. The values are not
       * dense, so an id cannot be worked out from a neighbour's.
       */
      public static final int ic_audiotrack_dark = 2130837745;
      public static final int ic_audiotrack_light = 2130837746;
      public static final int ic_dialog_close_dark = 2130837747;
      public static final int ic_dialog_close_light = 2130837748;
      /**
       * The 16 frames _00 to _15 take the values 2130837750 to 2130837765, one apart, and
       * ic_group_expand_00 follows at 2130837766. These fields are only listed here, and nothing
       * in this file depends on that spacing.
       */
      public static final int ic_group_collapse_00 = 2130837750;
      public static final int ic_group_collapse_01 = 2130837751;
      public static final int ic_group_collapse_02 = 2130837752;
      public static final int ic_group_collapse_03 = 2130837753;
      public static final int ic_group_collapse_04 = 2130837754;
      public static final int ic_group_collapse_05 = 2130837755;
      public static final int ic_group_collapse_06 = 2130837756;
      public static final int ic_group_collapse_07 = 2130837757;
      public static final int ic_group_collapse_08 = 2130837758;
      public static final int ic_group_collapse_09 = 2130837759;
      public static final int ic_group_collapse_10 = 2130837760;
      public static final int ic_group_collapse_11 = 2130837761;
      public static final int ic_group_collapse_12 = 2130837762;
      public static final int ic_group_collapse_13 = 2130837763;
      public static final int ic_group_collapse_14 = 2130837764;
      public static final int ic_group_collapse_15 = 2130837765;
      public static final int ic_group_expand_00 = 2130837766;
      public static final int ic_group_expand_01 = 2130837767;
      public static final int ic_group_expand_02 = 2130837768;
      public static final int ic_group_expand_03 = 2130837769;
      public static final int ic_group_expand_04 = 2130837770;
      public static final int ic_group_expand_05 = 2130837771;
      public static final int ic_group_expand_06 = 2130837772;
      public static final int ic_group_expand_07 = 2130837773;
      public static final int ic_group_expand_08 = 2130837774;
      public static final int ic_group_expand_09 = 2130837775;
      public static final int ic_group_expand_10 = 2130837776;
      public static final int ic_group_expand_11 = 2130837777;
      public static final int ic_group_expand_12 = 2130837778;
      public static final int ic_group_expand_13 = 2130837779;
      public static final int ic_group_expand_14 = 2130837780;
      public static final int ic_group_expand_15 = 2130837781;
      public static final int ic_media_pause_dark = 2130837783;
      public static final int ic_media_pause_light = 2130837784;
      public static final int ic_media_play_dark = 2130837785;
      public static final int ic_media_play_light = 2130837786;
      /**
       * Dark and light variants alternate, so frames _00 to _22 take 23 × 2 = 46 consecutive
       * values, 2130837787 to 2130837832. The connecting set below repeats the same pattern from
       * 2130837833 to 2130837878.
       */
      public static final int ic_mr_button_connected_00_dark = 2130837787;
      public static final int ic_mr_button_connected_00_light = 2130837788;
      public static final int ic_mr_button_connected_01_dark = 2130837789;
      public static final int ic_mr_button_connected_01_light = 2130837790;
      public static final int ic_mr_button_connected_02_dark = 2130837791;
      public static final int ic_mr_button_connected_02_light = 2130837792;
      public static final int ic_mr_button_connected_03_dark = 2130837793;
      public static final int ic_mr_button_connected_03_light = 2130837794;
      public static final int ic_mr_button_connected_04_dark = 2130837795;
      public static final int ic_mr_button_connected_04_light = 2130837796;
      public static final int ic_mr_button_connected_05_dark = 2130837797;
      public static final int ic_mr_button_connected_05_light = 2130837798;
      public static final int ic_mr_button_connected_06_dark = 2130837799;
      public static final int ic_mr_button_connected_06_light = 2130837800;
      public static final int ic_mr_button_connected_07_dark = 2130837801;
      public static final int ic_mr_button_connected_07_light = 2130837802;
      public static final int ic_mr_button_connected_08_dark = 2130837803;
      public static final int ic_mr_button_connected_08_light = 2130837804;
      public static final int ic_mr_button_connected_09_dark = 2130837805;
      public static final int ic_mr_button_connected_09_light = 2130837806;
      public static final int ic_mr_button_connected_10_dark = 2130837807;
      public static final int ic_mr_button_connected_10_light = 2130837808;
      public static final int ic_mr_button_connected_11_dark = 2130837809;
      public static final int ic_mr_button_connected_11_light = 2130837810;
      public static final int ic_mr_button_connected_12_dark = 2130837811;
      public static final int ic_mr_button_connected_12_light = 2130837812;
      public static final int ic_mr_button_connected_13_dark = 2130837813;
      public static final int ic_mr_button_connected_13_light = 2130837814;
      public static final int ic_mr_button_connected_14_dark = 2130837815;
      public static final int ic_mr_button_connected_14_light = 2130837816;
      public static final int ic_mr_button_connected_15_dark = 2130837817;
      public static final int ic_mr_button_connected_15_light = 2130837818;
      public static final int ic_mr_button_connected_16_dark = 2130837819;
      public static final int ic_mr_button_connected_16_light = 2130837820;
      public static final int ic_mr_button_connected_17_dark = 2130837821;
      public static final int ic_mr_button_connected_17_light = 2130837822;
      public static final int ic_mr_button_connected_18_dark = 2130837823;
      public static final int ic_mr_button_connected_18_light = 2130837824;
      public static final int ic_mr_button_connected_19_dark = 2130837825;
      public static final int ic_mr_button_connected_19_light = 2130837826;
      public static final int ic_mr_button_connected_20_dark = 2130837827;
      public static final int ic_mr_button_connected_20_light = 2130837828;
      public static final int ic_mr_button_connected_21_dark = 2130837829;
      public static final int ic_mr_button_connected_21_light = 2130837830;
      public static final int ic_mr_button_connected_22_dark = 2130837831;
      public static final int ic_mr_button_connected_22_light = 2130837832;
      public static final int ic_mr_button_connecting_00_dark = 2130837833;
      public static final int ic_mr_button_connecting_00_light = 2130837834;
      public static final int ic_mr_button_connecting_01_dark = 2130837835;
      public static final int ic_mr_button_connecting_01_light = 2130837836;
      public static final int ic_mr_button_connecting_02_dark = 2130837837;
      public static final int ic_mr_button_connecting_02_light = 2130837838;
      public static final int ic_mr_button_connecting_03_dark = 2130837839;
      public static final int ic_mr_button_connecting_03_light = 2130837840;
      public static final int ic_mr_button_connecting_04_dark = 2130837841;
      public static final int ic_mr_button_connecting_04_light = 2130837842;
      public static final int ic_mr_button_connecting_05_dark = 2130837843;
      public static final int ic_mr_button_connecting_05_light = 2130837844;
      public static final int ic_mr_button_connecting_06_dark = 2130837845;
      public static final int ic_mr_button_connecting_06_light = 2130837846;
      public static final int ic_mr_button_connecting_07_dark = 2130837847;
      public static final int ic_mr_button_connecting_07_light = 2130837848;
      public static final int ic_mr_button_connecting_08_dark = 2130837849;
      public static final int ic_mr_button_connecting_08_light = 2130837850;
      public static final int ic_mr_button_connecting_09_dark = 2130837851;
      public static final int ic_mr_button_connecting_09_light = 2130837852;
      public static final int ic_mr_button_connecting_10_dark = 2130837853;
      public static final int ic_mr_button_connecting_10_light = 2130837854;
      public static final int ic_mr_button_connecting_11_dark = 2130837855;
      public static final int ic_mr_button_connecting_11_light = 2130837856;
      public static final int ic_mr_button_connecting_12_dark = 2130837857;
      public static final int ic_mr_button_connecting_12_light = 2130837858;
      public static final int ic_mr_button_connecting_13_dark = 2130837859;
      public static final int ic_mr_button_connecting_13_light = 2130837860;
      public static final int ic_mr_button_connecting_14_dark = 2130837861;
      public static final int ic_mr_button_connecting_14_light = 2130837862;
      public static final int ic_mr_button_connecting_15_dark = 2130837863;
      public static final int ic_mr_button_connecting_15_light = 2130837864;
      public static final int ic_mr_button_connecting_16_dark = 2130837865;
      public static final int ic_mr_button_connecting_16_light = 2130837866;
      public static final int ic_mr_button_connecting_17_dark = 2130837867;
      public static final int ic_mr_button_connecting_17_light = 2130837868;
      public static final int ic_mr_button_connecting_18_dark = 2130837869;
      public static final int ic_mr_button_connecting_18_light = 2130837870;
      public static final int ic_mr_button_connecting_19_dark = 2130837871;
      public static final int ic_mr_button_connecting_19_light = 2130837872;
      public static final int ic_mr_button_connecting_20_dark = 2130837873;
      public static final int ic_mr_button_connecting_20_light = 2130837874;
      public static final int ic_mr_button_connecting_21_dark = 2130837875;
      public static final int ic_mr_button_connecting_21_light = 2130837876;
      public static final int ic_mr_button_connecting_22_dark = 2130837877;
      public static final int ic_mr_button_connecting_22_light = 2130837878;
      public static final int ic_mr_button_disabled_dark = 2130837879;
      public static final int ic_mr_button_disabled_light = 2130837880;
      public static final int ic_mr_button_disconnected_dark = 2130837881;
      public static final int ic_mr_button_disconnected_light = 2130837882;
      public static final int ic_mr_button_grey = 2130837883;
      public static final int ic_vol_type_speaker_dark = 2130837888;
      public static final int ic_vol_type_speaker_group_dark = 2130837889;
      public static final int ic_vol_type_speaker_group_light = 2130837890;
      public static final int ic_vol_type_speaker_light = 2130837891;
      public static final int ic_vol_type_tv_dark = 2130837892;
      public static final int ic_vol_type_tv_light = 2130837893;
      public static final int mr_button_connected_dark = 2130837945;
      public static final int mr_button_connected_light = 2130837946;
      public static final int mr_button_connecting_dark = 2130837947;
      public static final int mr_button_connecting_light = 2130837948;
      public static final int mr_button_dark = 2130837949;
      public static final int mr_button_light = 2130837950;
      public static final int mr_dialog_close_dark = 2130837951;
      public static final int mr_dialog_close_light = 2130837952;
      public static final int mr_dialog_material_background_dark = 2130837953;
      public static final int mr_dialog_material_background_light = 2130837954;
      /**
       * This field is declared blank and assigned in the static block below, so unlike its
       * neighbours it is not a constant variable. Other classes read it at run time rather than
       * copying the number into their own code, and it cannot serve as a switch case label or an
       * annotation value.
       */
      public static final int mr_group_collapse;
      public static final int mr_group_expand;
      public static final int mr_media_pause_dark = 2130837957;
      public static final int mr_media_pause_light = 2130837958;
      public static final int mr_media_play_dark = 2130837959;
      public static final int mr_media_play_light = 2130837960;
      public static final int mr_vol_type_audiotrack_dark = 2130837961;
      public static final int mr_vol_type_audiotrack_light = 2130837962;
      public static final int notification_action_background = 2130837980;
      public static final int notification_bg = 2130837981;
      public static final int notification_bg_low = 2130837982;
      public static final int notification_bg_low_normal = 2130837983;
      public static final int notification_bg_low_pressed = 2130837984;
      public static final int notification_bg_normal = 2130837985;
      public static final int notification_bg_normal_pressed = 2130837986;
      public static final int notification_icon_background = 2130837987;
      /**
       * Declaration order does not follow value order. These two hold 2130838076 and 2130838077,
       * above notification_tile_bg at 2130837988, which is declared after them.
       */
      public static final int notification_template_icon_bg = 2130838076;
      public static final int notification_template_icon_low_bg = 2130838077;
      public static final int notification_tile_bg = 2130837988;
      public static final int notify_panel_notification_icon_bg = 2130837989;

      // Assigned here so these ids are not compile-time constants.
      static {
         // The value 2130837955 keeps the run unbroken. It lies between
         // mr_dialog_material_background_light (2130837954) and mr_media_pause_dark (2130837957),
         // next to mr_group_expand at 2130837956.
         mr_group_collapse = 2130837955;
         mr_group_expand = 2130837956;
      }
   }

   /**
    * Values here run from 2131165184 to 2131165333, and no two fields in this table share a value.
    */
   public static final class string {
      public static final int abc_action_bar_home_description = 2131165184;
      public static final int abc_action_bar_home_description_format = 2131165185;
      public static final int abc_action_bar_home_subtitle_description_format = 2131165186;
      public static final int abc_action_bar_up_description = 2131165187;
      public static final int abc_action_menu_overflow_description = 2131165188;
      public static final int abc_action_mode_done = 2131165189;
      public static final int abc_activity_chooser_view_see_all = 2131165190;
      public static final int abc_activitychooserview_choose_application = 2131165191;
      public static final int abc_capital_off = 2131165192;
      public static final int abc_capital_on = 2131165193;
      /**
       * These twelve hold 2131165322 to 2131165333, out of step with abc_capital_on (2131165193)
       * before them and abc_search_hint (2131165194) after them.
       */
      public static final int abc_font_family_body_1_material = 2131165322;
      public static final int abc_font_family_body_2_material = 2131165323;
      public static final int abc_font_family_button_material = 2131165324;
      public static final int abc_font_family_caption_material = 2131165325;
      public static final int abc_font_family_display_1_material = 2131165326;
      public static final int abc_font_family_display_2_material = 2131165327;
      public static final int abc_font_family_display_3_material = 2131165328;
      public static final int abc_font_family_display_4_material = 2131165329;
      public static final int abc_font_family_headline_material = 2131165330;
      public static final int abc_font_family_menu_material = 2131165331;
      public static final int abc_font_family_subhead_material = 2131165332;
      public static final int abc_font_family_title_material = 2131165333;
      public static final int abc_search_hint = 2131165194;
      public static final int abc_searchview_description_clear = 2131165195;
      public static final int abc_searchview_description_query = 2131165196;
      public static final int abc_searchview_description_search = 2131165197;
      public static final int abc_searchview_description_submit = 2131165198;
      public static final int abc_searchview_description_voice = 2131165199;
      public static final int abc_shareactionprovider_share_with = 2131165200;
      public static final int abc_shareactionprovider_share_with_application = 2131165201;
      public static final int abc_toolbar_collapse_description = 2131165202;
      public static final int mr_button_content_description = 2131165257;
      public static final int mr_cast_button_connected = 2131165258;
      public static final int mr_cast_button_connecting = 2131165259;
      public static final int mr_cast_button_disconnected = 2131165260;
      public static final int mr_chooser_searching = 2131165261;
      public static final int mr_chooser_title = 2131165262;
      public static final int mr_controller_album_art = 2131165263;
      public static final int mr_controller_casting_screen = 2131165264;
      public static final int mr_controller_close_description = 2131165265;
      /**
       * This is blank for the same reason as mr_group_collapse in drawable. Moving its value into an
       * initializer here would make it a constant again, and classes compiled against it would
       * then hold their own copy of the number.
       */
      public static final int mr_controller_collapse_group;
      public static final int mr_controller_disconnect = 2131165267;
      public static final int mr_controller_expand_group;
      public static final int mr_controller_no_info_available = 2131165269;
      public static final int mr_controller_no_media_selected = 2131165270;
      public static final int mr_controller_pause = 2131165271;
      public static final int mr_controller_play = 2131165272;
      public static final int mr_controller_stop = 2131165273;
      public static final int mr_controller_volume_slider = 2131165274;
      public static final int mr_system_route_name;
      public static final int mr_user_route_category_name;
      public static final int search_menu_title = 2131165285;
      public static final int status_bar_notification_info_overflow = 2131165286;

      // Assigned here so these ids are not compile-time constants.
      static {
         // Each of these four fills a hole in the surrounding run. For example, 2131165266 sits
         // between mr_controller_close_description (2131165265) and mr_controller_disconnect
         // (2131165267). Reusing a value already taken would give two names the same id.
         mr_controller_collapse_group = 2131165266;
         mr_controller_expand_group = 2131165268;
         mr_system_route_name = 2131165275;
         mr_user_route_category_name = 2131165276;
      }
   }
}
