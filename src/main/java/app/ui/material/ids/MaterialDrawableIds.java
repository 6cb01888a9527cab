/*
 * Holds a flat table of named int constants so that other code can refer to each number by name
 * instead of writing the literal. There is no method and no mutable state. Each field is a public
 * static final int set from a literal, which makes it a compile-time constant that javac copies
 * into every class reading it. Names run in alphabetical order and values rise strictly with them,
 * from 2131231984 to 2131232525, so no two fields share a value.
 */
package app.ui.material.ids;

/**
 * Being final, the class cannot be subclassed, and every member is static, so readers use
 * MaterialDrawableIds.name without creating an instance.
 */
public final class MaterialDrawableIds {
  /**
   * Lowest value in the table, and the start of a run where each field adds exactly one. For
   * example, abc_action_bar_item_background_material is 2131231984 + 1 = 2131231985, and the run
   * continues up to abc_spinner_textfield_background_material at 2131232046.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131231984;

  /**
   * Because these literals are inlined at compile time, changing a value here leaves
   * already-compiled readers holding the old number until they are rebuilt too.
   */
  public static final int abc_action_bar_item_background_material = 2131231985;

  public static final int abc_btn_borderless_material = 2131231986;

  public static final int abc_btn_check_material = 2131231987;

  public static final int abc_btn_check_material_anim = 2131231988;

  public static final int abc_btn_check_to_on_mtrl_000 = 2131231989;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131231990;

  public static final int abc_btn_colored_material = 2131231991;

  public static final int abc_btn_default_mtrl_shape = 2131231992;

  public static final int abc_btn_radio_material = 2131231993;

  public static final int abc_btn_radio_material_anim = 2131231994;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131231995;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131231996;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131231997;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131231998;

  public static final int abc_cab_background_internal_bg = 2131231999;

  public static final int abc_cab_background_top_material = 2131232000;

  public static final int abc_cab_background_top_mtrl_alpha = 2131232001;

  public static final int abc_control_background_material = 2131232002;

  public static final int abc_dialog_material_background = 2131232003;

  public static final int abc_edit_text_material = 2131232004;

  public static final int abc_ic_ab_back_material = 2131232005;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131232006;

  public static final int abc_ic_clear_material = 2131232007;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131232008;

  public static final int abc_ic_go_search_api_material = 2131232009;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131232010;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131232011;

  public static final int abc_ic_menu_overflow_material = 2131232012;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131232013;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131232014;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131232015;

  public static final int abc_ic_search_api_material = 2131232016;

  public static final int abc_ic_voice_search_api_material = 2131232017;

  public static final int abc_item_background_holo_dark = 2131232018;

  public static final int abc_item_background_holo_light = 2131232019;

  public static final int abc_list_divider_material = 2131232020;

  public static final int abc_list_divider_mtrl_alpha = 2131232021;

  public static final int abc_list_focused_holo = 2131232022;

  public static final int abc_list_longpressed_holo = 2131232023;

  public static final int abc_list_pressed_holo_dark = 2131232024;

  public static final int abc_list_pressed_holo_light = 2131232025;

  public static final int abc_list_selector_background_transition_holo_dark = 2131232026;

  public static final int abc_list_selector_background_transition_holo_light = 2131232027;

  public static final int abc_list_selector_disabled_holo_dark = 2131232028;

  public static final int abc_list_selector_disabled_holo_light = 2131232029;

  public static final int abc_list_selector_holo_dark = 2131232030;

  public static final int abc_list_selector_holo_light = 2131232031;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131232032;

  public static final int abc_popup_background_mtrl_mult = 2131232033;

  public static final int abc_ratingbar_indicator_material = 2131232034;

  public static final int abc_ratingbar_material = 2131232035;

  public static final int abc_ratingbar_small_material = 2131232036;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131232037;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131232038;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131232039;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131232040;

  public static final int abc_scrubber_track_mtrl_alpha = 2131232041;

  public static final int abc_seekbar_thumb_material = 2131232042;

  public static final int abc_seekbar_tick_mark_material = 2131232043;

  public static final int abc_seekbar_track_material = 2131232044;

  public static final int abc_spinner_mtrl_am_alpha = 2131232045;

  /**
   * The run ends here, since the next field jumps from 2131232046 to 2131232049. Code must not
   * derive one constant from another by adding an offset.
   */
  public static final int abc_spinner_textfield_background_material = 2131232046;

  /**
   * Being constant expressions, these fields can serve as case labels in a switch. Two equal
   * values used as labels in the same switch would fail to compile, which is one reason the
   * strictly rising order matters.
   */
  public static final int abc_switch_thumb_material = 2131232049;

  public static final int abc_switch_track_mtrl_alpha = 2131232050;

  public static final int abc_tab_indicator_material = 2131232051;

  public static final int abc_tab_indicator_mtrl_alpha = 2131232052;

  public static final int abc_text_cursor_material = 2131232053;

  /**
   * A second gap: values go from 2131232053 to 2131232057, and the following fields then step by
   * one again through 2131232062.
   */
  public static final int abc_textfield_activated_mtrl_alpha = 2131232057;

  public static final int abc_textfield_default_mtrl_alpha = 2131232058;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131232059;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131232060;

  public static final int abc_textfield_search_material = 2131232061;

  public static final int abc_vector_test = 2131232062;

  /**
   * Values jump from 2131232062 to 2131232103 here, so a new name placed alphabetically between
   * these two fields can take an unused value in between and still keep the ascending order.
   */
  public static final int avd_hide_password = 2131232103;

  public static final int avd_show_password = 2131232104;

  public static final int btn_checkbox_checked_mtrl = 2131232106;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131232107;

  public static final int btn_checkbox_unchecked_mtrl = 2131232108;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131232109;

  public static final int btn_radio_off_mtrl = 2131232110;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131232111;

  public static final int btn_radio_on_mtrl = 2131232112;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131232113;

  /**
   * Jump from 2131232113 to 2131232135, followed by a run of five consecutive values ending at
   * 2131232139.
   */
  public static final int design_fab_background = 2131232135;

  public static final int design_ic_visibility = 2131232136;

  public static final int design_ic_visibility_off = 2131232137;

  public static final int design_password_eye = 2131232138;

  public static final int design_snackbar_background = 2131232139;

  /**
   * The widest gap in the table, from 2131232139 to 2131232434.
   */
  public static final int ic_clock_black_24dp = 2131232434;

  /**
   * One value is skipped after the previous field (2131232434 to 2131232436). From here through
   * ic_mtrl_chip_close_circle, each step adds one, ending at 2131232443.
   */
  public static final int ic_keyboard_black_24dp = 2131232436;

  public static final int ic_m3_chip_check = 2131232437;

  public static final int ic_m3_chip_checked_circle = 2131232438;

  public static final int ic_m3_chip_close = 2131232439;

  public static final int ic_mtrl_checked_circle = 2131232440;

  public static final int ic_mtrl_chip_checked_black = 2131232441;

  public static final int ic_mtrl_chip_checked_circle = 2131232442;

  public static final int ic_mtrl_chip_close_circle = 2131232443;

  /**
   * Jump from 2131232443 to 2131232456. The run that starts here rises by one per field up to
   * 2131232473.
   */
  public static final int m3_appbar_background = 2131232456;

  public static final int m3_popupmenu_background_overlay = 2131232457;

  public static final int m3_radiobutton_ripple = 2131232458;

  public static final int m3_selection_control_ripple = 2131232459;

  public static final int m3_tabs_background = 2131232460;

  public static final int m3_tabs_line_indicator = 2131232461;

  public static final int m3_tabs_rounded_line_indicator = 2131232462;

  public static final int m3_tabs_transparent_background = 2131232463;

  public static final int material_cursor_drawable = 2131232464;

  public static final int material_ic_calendar_black_24dp = 2131232465;

  public static final int material_ic_clear_black_24dp = 2131232466;

  public static final int material_ic_edit_black_24dp = 2131232467;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131232468;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131232469;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131232470;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131232471;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131232472;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131232473;

  /**
   * Jump from 2131232473 to 2131232488, with consecutive values through 2131232497.
   */
  public static final int mtrl_dialog_background = 2131232488;

  public static final int mtrl_dropdown_arrow = 2131232489;

  public static final int mtrl_ic_arrow_drop_down = 2131232490;

  public static final int mtrl_ic_arrow_drop_up = 2131232491;

  public static final int mtrl_ic_cancel = 2131232492;

  public static final int mtrl_ic_error = 2131232493;

  public static final int mtrl_navigation_bar_item_background = 2131232494;

  public static final int mtrl_popupmenu_background = 2131232495;

  public static final int mtrl_popupmenu_background_overlay = 2131232496;

  public static final int mtrl_tabs_default_indicator = 2131232497;

  /**
   * Jump from 2131232497 to 2131232500, with consecutive values through 2131232512.
   */
  public static final int navigation_empty_icon = 2131232500;

  public static final int notification_action_background = 2131232501;

  public static final int notification_bg = 2131232502;

  public static final int notification_bg_low = 2131232503;

  public static final int notification_bg_low_normal = 2131232504;

  public static final int notification_bg_low_pressed = 2131232505;

  public static final int notification_bg_normal = 2131232506;

  public static final int notification_bg_normal_pressed = 2131232507;

  public static final int notification_icon_background = 2131232508;

  public static final int notification_template_icon_bg = 2131232509;

  public static final int notification_template_icon_low_bg = 2131232510;

  public static final int notification_tile_bg = 2131232511;

  public static final int notify_panel_notification_icon_bg = 2131232512;

  /**
   * Jump from 2131232512 to 2131232522, so the last three fields are not contiguous with the run
   * above.
   */
  public static final int test_custom_background = 2131232522;

  /**
   * One value is skipped after test_custom_background (2131232522 to 2131232524).
   */
  public static final int tooltip_frame_dark = 2131232524;

  /**
   * Highest value in the table. A name sorting after this one would need a value above 2131232525
   * to keep the order.
   */
  public static final int tooltip_frame_light = 2131232525;
}
