package com.obtatec.anti.stolen;

public final class R {
	public static final class anim {
		public static final int animator = 0x7f040000;
		public static final int push_left_in = 0x7f040001;
		public static final int push_left_out = 0x7f040002;
	}

	public static final class attr {
		
	}

	public static final class color {
		public static final int white = 0x7f060000;
		public static final int gray = 0x7f060001;
		public static final int yellow = 0x7f060002;
		public static final int edittext_grey = 0x7f060003;
		public static final int textview_grey = 0x7f060004;
		public static final int divide_line = 0x7f060005;
		public static final int divide_line_black = 0x7f060006;
		public static final int divide_line_white = 0x7f060007;
		public static final int all_provinces_color = 0x7f060009;
		public static final int search_hint = 0x7f060008;
		public static final int transparent = 0x7f06000a;
		public static final int edittext_color = 0x7f06000b;
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020011;		
		public static final int ic_main_head_open_bg = 0x7f020014;
		public static final int ic_main_head_bg = 0x7f020013;
		public static final int guide_page_dot = 0x7f020000;
		public static final int ic_next = 0x7f020016;
		public static final int ic_guide_page_draw_one = 0x7f020009;
		public static final int ic_guide_page_draw_three = 0x7f02000a;
		public static final int ic_phone_location = 0x7f020017;
		public static final int ic_data_erase = 0x7f020005;
		public static final int ic_data_backup = 0x7f020003;
		public static final int ic_remote_lock = 0x7f020019;
		

		public static final int ic_phone_location_preview = 0x7f020018;
		public static final int ic_data_erase_preview = 0x7f020006;
		public static final int ic_data_backup_preview = 0x7f020004;
		public static final int ic_remote_lock_preview = 0x7f02001a;
		public static final int ic_guide_page_login = 0x7f02000b;
		public static final int ic_guide_page_set_pass = 0x7f02000d;
		public static final int ic_guide_page_remote_ctrl = 0x7f02000c;
		public static final int ic_guide_data_backup = 0x7f020007;
		public static final int ic_guide_phone_location = 0x7f02000e;
		public static final int ic_guide_data_erase = 0x7f020008;
		public static final int ic_guide_remote_lock = 0x7f02000f;
		public static final int ic_head_panel = 0x7f020010;
		
		public static final int ic_menu_setting = 0x7f020015;
		public static final int main_btn_drawable_nomal = 0x7f02001d;
		public static final int main_btn_drawable_pressed = 0x7f02001e;
		public static final int main_btn_drawable = 0x7f02001c;
		public static final int ic_title_bar_bg = 0x7f02001b;
		public static final int ic_lock_bg = 0x7f020012;
		public static final int guide_page_icon_light = 0x7f020002;
		public static final int guide_page_icon_dark = 0x7f020001;
		public static final int show_pass_checkbox_draw = 0x7f02001f;

		public static final int zzzzz_gn_btn_check_light = 0x7f020020;
		public static final int zzzzz_gn_button_pressed = 0x7f02002e;
		public static final int zzzzz_gn_btn_default_light = 0x7f02002b;
		public static final int zzzzz_gn_btn_check_off_light = 0x7f020024;
		public static final int zzzzz_gn_btn_check_off_pressed_light = 0x7f020025;
		public static final int zzzzz_gn_btn_check_on_light = 0x7f020029;
		public static final int zzzzz_gn_edit_text = 0x7f02002f;
		public static final int zzzzz_gn_textfield_selected = 0x7f020033;
		public static final int zzzzz_gn_textfield_searchview_light = 0x7f020032;
		public static final int zzzzz_gn_btn_check_on_pressed_light = 0x7f02002a;
		public static final int zzzzz_gn_textfield_disabled = 0x7f020031;
		public static final int zzzzz_gn_btn_check_off_disabled_focused_light = 0x7f020021;
		public static final int zzzzz_gn_btn_check_off_focused_light = 0x7f020023;
		public static final int zzzzz_gn_button_disabled = 0x7f02002d;
		public static final int zzzzz_gn_btn_check_off_disabled_light = 0x7f020022;
		public static final int zzzzz_gn_button_default = 0x7f02002c;
		public static final int zzzzz_gn_textfield_default = 0x7f020030;
		public static final int zzzzz_gn_btn_check_on_disabled_light = 0x7f020027;
		public static final int zzzzz_gn_btn_check_on_focused_light = 0x7f020028;
		public static final int zzzzz_gn_btn_check_on_disabled_focused_light = 0x7f020026;
	}

	public static final class id {
		public static final int lock_pass_cancel_btn = 0x7f0a0015;
		public static final int menu_setting = 0x7f0a0021;
		public static final int preview_title = 0x7f0a0002;
		public static final int name = 0x7f0a0019;
		public static final int lock_screen_text_two = 0x7f0a0010;	
		public static final int head_lyt = 0x7f0a0016;
		public static final int enable_btn = 0x7f0a000c;
		public static final int title = 0x7f0a000a;
		public static final int icon = 0x7f0a0018;
		public static final int next = 0x7f0a001a;
		public static final int lock_input_pass_text = 0x7f0a0011;
		public static final int show_pass_checkbox = 0x7f0a001e;
		public static final int lock_show_pass_checkbox = 0x7f0a0013;
		public static final int show_check_text_layout = 0x7f0a001d;
		public static final int summary = 0x7f0a000b;
		public static final int preview_summary = 0x7f0a0003;
		public static final int divider = 0x7f0a000e;
		public static final int intro_panel = 0x7f0a0001;
		public static final int guide_view_dots = 0x7f0a0007;
		public static final int lock_show_check_text_layout = 0x7f0a0012;
		public static final int guide_open_button = 0x7f0a0008;
		public static final int guide_view_page = 0x7f0a0006;
		public static final int list_divider = 0x7f0a0005;
		public static final int list = 0x7f0a0017;
		public static final int lock_screen_text = 0x7f0a000f;
		public static final int pass_cancel_btn = 0x7f0a001f;
		public static final int pass_confirm_btn = 0x7f0a0020;
		public static final int preview_img = 0x7f0a0000;
		public static final int preview_try_btn = 0x7f0a0004;
        public static final int input_text = 0x7f0a001b;
		public static final int show_text = 0x7f0a0014;
		public static final int input_pass_text = 0x7f0a001c;
		public static final int head_text_layout = 0x7f0a0009;
		public static final int toastBox = 0x7f0a000d;
	}

	public static final class layout {
		public static final int guide_page_layout_two = 0x7f030003;
		public static final int guide_page_layout_three = 0x7f030002;
		public static final int function_preview = 0x7f030000;
		public static final int guide_page_layout_one = 0x7f030001;
		public static final int main = 0x7f030007;
		public static final int pass_entry_layout = 0x7f030009;
		public static final int head_panel_lyt = 0x7f030005;
		public static final int option_item_lyt = 0x7f030008;
		public static final int guide_view_layout = 0x7f030004;
		public static final int lock_screen_layout = 0x7f030006;
	}

	public static final class menu {
		public static final int actions = 0x7f090000;
	}

	public static final class string {
		public static final int app_name = 0x7f070000;
		public static final int pref_main_switch_title = 0x7f07001a;
		public static final int quit_exp = 0x7f070023;
		public static final int check_account = 0x7f070001;
		public static final int locate = 0x7f070004;
		public static final int option_phone_location = 0x7f070005;
		public static final int option_remote_lock = 0x7f070006;
		public static final int lock_screen_text = 0x7f070021;
		public static final int switch_pref_title = 0x7f07000c;
		public static final int start_setting = 0x7f070009;
		public static final int try_it_now = 0x7f070012;
		public static final int guide_page_open_Immediately = 0x7f070013;
		public static final int switch_disabled = 0x7f070015;
		public static final int switch_enabled = 0x7f070017;
		public static final int switch_disabled_promp = 0x7f070016;
		public static final int switch_enabled_promp = 0x7f070018;
		public static final int wrong_pswd = 0x7f07001e;
		public static final int page_one_first_text = 0x7f07002d;
		public static final int page_two_first_text = 0x7f070030;
		public static final int page_two_second_text = 0x7f070031;
		public static final int page_two_third_text = 0x7f070032;
		public static final int dialog_msg_text = 0x7f07002a;
		public static final int page_one_second_text = 0x7f07002e;
		public static final int anti_enable = 0x7f07000a;
		public static final int gpe_unreg = 0x7f070003;
		public static final int page_three_first_text = 0x7f070035;
		public static final int data_backup_intro = 0x7f070010;
		public static final int remote_lock_intro = 0x7f07000e;
		public static final int gpe_reg = 0x7f070002;
		public static final int setting_title = 0x7f070019;
		public static final int page_two_forth_text = 0x7f070033;
		public static final int page_one_head_text = 0x7f07002c;
		public static final int page_two_head_text = 0x7f07002f;
		public static final int phone_location_intro = 0x7f07000f;
		public static final int input_pass_text = 0x7f07001c;
		public static final int page_three_head_text = 0x7f070034;
		public static final int switch_pref_summary = 0x7f07000d;
		public static final int show_pass_text = 0x7f07001d;
		public static final int dialog_title_text = 0x7f070029;
		public static final int lock_screen_text_two = 0x7f070022;
		public static final int data_erase_intro = 0x7f070011;
		public static final int guide_view_btn_text = 0x7f070028;
		public static final int anti_disable = 0x7f07000b;
		public static final int pref_newfish_guide_title = 0x7f07001b;
		public static final int btn_cancel_text = 0x7f07001f;
		public static final int btn_confirm_text = 0x7f070020;
		public static final int dialog_btn_confirm_text = 0x7f07002b;
		public static final int option_data_erase = 0x7f070008;
		public static final int option_data_backup = 0x7f070007;
		public static final int guide_title_text = 0x7f070014;
		public static final int input_pass_error = 0x7f070027;
		public static final int activity_not_found = 0x7f070037;
		public static final int input_pass_space = 0x7f070026;
		public static final int settings_sumary_text = 0x7f070036;
		public static final int unlock = 0x7f070024;
		public static final int toast_no_installed = 0x7f070039;
		public static final int input_pass_null = 0x7f070025;
		public static final int location_btn_text = 0x7f070038;
	}

	public static final class style {
		public static final int GN_Lock_Theme_dark = 0x7f080005;
		public static final int GN_Lock_Theme = 0x7f080004;
		public static final int GN_Lock_Theme_light = 0x7f080006;
		public static final int gione_checkbox = 0x7f080002;
		public static final int LightActionBarStyle = 0x7f080007;
		public static final int gione_edittext = 0x7f080003;
		public static final int show_pass_checkBox = 0x7f080000;
		public static final int gionee_button = 0x7f080001;
	}

	public static final class xml {
		public static final int setting_prefs = 0x7f050000;
	}
}
