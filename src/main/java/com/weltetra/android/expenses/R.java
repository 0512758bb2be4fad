package com.weltetra.android.expenses;

public final class R {
    public static final class anim {
        public static final int ccw_rotate_in=0x7f040000;
        public static final int ccw_rotate_out=0x7f040001;
        public static final int cw_rotate_in=0x7f040002;
        public static final int cw_rotate_out=0x7f040003;
        public static final int fade_in=0x7f040004;
        public static final int fade_out=0x7f040005;
        public static final int left_slide_in=0x7f040006;
        public static final int left_slide_out=0x7f040007;
        public static final int left_slide_rejected=0x7f040008;
        public static final int right_slide_in=0x7f040009;
        public static final int right_slide_out=0x7f04000a;
        public static final int right_slide_rejected=0x7f04000b;
        public static final int shake=0x7f04000c;
        public static final int shake_cycle=0x7f04000d;
        public static final int transiton_drop_down=0x7f04000e;
        public static final int transiton_pop_up=0x7f04000f;
    }
    public static final class array {
        public static final int default_categories=0x7f060002;
        public static final int default_category_colors=0x7f060000;
        public static final int sort_entries=0x7f060003;
        public static final int sort_values=0x7f060001;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
        public static final int primaryTextColor=0x7f010001;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class color {
        public static final int analytics_percentage=0x7f070012;
        public static final int analytics_range_shadow=0x7f070010;
        public static final int analytics_range_text=0x7f07000f;
        public static final int category_none=0x7f07000d;
        public static final int date_shadow=0x7f070001;
        public static final int date_text=0x7f070000;
        public static final int detail_category=0x7f07000a;
        public static final int detail_dots=0x7f07000c;
        public static final int detail_field=0x7f070007;
        public static final int detail_label=0x7f070008;
        public static final int detail_label_value=0x7f070009;
        public static final int detail_pick_category=0x7f07000b;
        public static final int detail_value=0x7f070006;
        public static final int empty=0x7f07000e;
        public static final int expense_item=0x7f070002;
        public static final int expense_price=0x7f070003;
        public static final int expense_total=0x7f070004;
        public static final int line=0x7f070005;
        public static final int pie_default_Color=0x7f070011;
        public static final int tutorial_text_color=0x7f070013;
    }
    public static final class dimen {
        public static final int pie_charts_height=0x7f080002;
        public static final int tutorial_item_top=0x7f080001;
        public static final int tutorial_swipe_top=0x7f080000;
    }
    public static final class drawable {
        public static final int add_active=0x7f020000;
        public static final int add_button_status=0x7f020001;
        public static final int add_rest=0x7f020002;
        public static final int analytics_background=0x7f020003;
        public static final int background=0x7f020004;
        public static final int bottom_bar=0x7f020005;
        public static final int btn_default_normal=0x7f020006;
        public static final int btn_default_pressed=0x7f020007;
        public static final int btn_detail_normal=0x7f020008;
        public static final int btn_detail_pressed=0x7f020009;
        public static final int circle=0x7f02000a;
        public static final int detail_background=0x7f02000b;
        public static final int detail_button_status=0x7f02000c;
        public static final int divider_category=0x7f02000d;
        public static final int edit_detail_normal=0x7f02000e;
        public static final int edit_detail_pressed=0x7f02000f;
        public static final int filled_box=0x7f020010;
        public static final int ic_menu_add=0x7f020011;
        public static final int ic_menu_analytics=0x7f020012;
        public static final int ic_menu_calendar=0x7f020013;
        public static final int ic_menu_categories=0x7f020014;
        public static final int ic_menu_daily=0x7f020015;
        public static final int ic_menu_edit=0x7f020016;
        public static final int ic_menu_month=0x7f020017;
        public static final int ic_menu_pie=0x7f020018;
        public static final int ic_menu_preferences=0x7f020019;
        public static final int ic_menu_year=0x7f02001a;
        public static final int icon=0x7f02001b;
        public static final int icon_lite=0x7f02001c;
        public static final int normal_button_status=0x7f02001d;
        public static final int null_background=0x7f02001e;
        public static final int square=0x7f02001f;
        public static final int tips=0x7f020020;
        public static final int today=0x7f020021;
        public static final int transparent_background=0x7f020022;
    }
    public static final class id {
        public static final int add=0x7f0b002b;
        public static final int amount=0x7f0b0010;
        public static final int analytics_data0=0x7f0b0007;
        public static final int analytics_data1=0x7f0b0008;
        public static final int analytics_item=0x7f0b000d;
        public static final int bottom_bar=0x7f0b0017;
        public static final int category=0x7f0b0020;
        public static final int category_button=0x7f0b0018;
        public static final int category_color=0x7f0b000e;
        public static final int category_edit=0x7f0b0019;
        public static final int category_name=0x7f0b000f;
        public static final int category_text=0x7f0b002d;
        public static final int category_view=0x7f0b002e;
        public static final int chart_animator=0x7f0b0003;
        public static final int chart_frame0=0x7f0b0004;
        public static final int chart_frame1=0x7f0b0005;
        public static final int color_picker=0x7f0b0013;
        public static final int color_preview=0x7f0b0011;
        public static final int content=0x7f0b0026;
        public static final int content_flipper=0x7f0b0028;
        public static final int content_header=0x7f0b001e;
        public static final int data=0x7f0b000b;
        public static final int data_animator=0x7f0b0006;
        public static final int date0=0x7f0b0024;
        public static final int date1=0x7f0b0025;
        public static final int date_button=0x7f0b001a;
        public static final int date_flipper=0x7f0b0023;
        public static final int date_label=0x7f0b002f;
        public static final int date_text=0x7f0b0030;
        public static final int dialog=0x7f0b0014;
        public static final int edit_button=0x7f0b0035;
        public static final int edit_dialog=0x7f0b0016;
        public static final int empty=0x7f0b000c;
        public static final int expense_content_0=0x7f0b0029;
        public static final int expense_content_1=0x7f0b002a;
        public static final int expense_list=0x7f0b001f;
        public static final int footer=0x7f0b0027;
        public static final int item=0x7f0b0021;
        public static final int item_edit=0x7f0b001b;
        public static final int item_label=0x7f0b0031;
        public static final int item_text=0x7f0b0032;
        public static final int name=0x7f0b0012;
        public static final int period0=0x7f0b0001;
        public static final int period1=0x7f0b0002;
        public static final int period_animator=0x7f0b0000;
        public static final int price=0x7f0b0022;
        public static final int price_edit=0x7f0b001c;
        public static final int price_label=0x7f0b0033;
        public static final int price_text=0x7f0b0034;
        public static final int submit_button=0x7f0b001d;
        public static final int today=0x7f0b002c;
        public static final int total=0x7f0b000a;
        public static final int total_label=0x7f0b0009;
        public static final int view_dialog=0x7f0b0015;
    }
    public static final class layout {
        public static final int analytics=0x7f030000;
        public static final int analytics_data=0x7f030001;
        public static final int analytics_item=0x7f030002;
        public static final int category_editor=0x7f030003;
        public static final int category_item=0x7f030004;
        public static final int detail_dialog=0x7f030005;
        public static final int edit_category=0x7f030006;
        public static final int edit_category_item=0x7f030007;
        public static final int edit_dialog=0x7f030008;
        public static final int expense_content=0x7f030009;
        public static final int expense_item=0x7f03000a;
        public static final int main=0x7f03000b;
        public static final int tutorial=0x7f03000c;
        public static final int view_dialog=0x7f03000d;
    }
    public static final class string {
        public static final int analytics_pick_date=0x7f09002c;
        public static final int app_name=0x7f090001;
        public static final int app_name_lite=0x7f090002;
        public static final int button_add=0x7f090008;
        public static final int button_delete=0x7f090022;
        public static final int button_discard=0x7f090021;
        public static final int button_done=0x7f09000e;
        public static final int button_edit=0x7f09000d;
        public static final int confirmation=0x7f090015;
        public static final int delete_category_confirm=0x7f09001a;
        public static final int delete_confirm=0x7f090014;
        public static final int demo_version=0x7f090037;
        public static final int dots=0x7f090010;
        public static final int edit_category=0x7f090017;
        public static final int edit_pick_category=0x7f09002f;
        public static final int edit_pick_date=0x7f09000a;
        public static final int empty_expense=0x7f090016;
        public static final int enter_category=0x7f090020;
        public static final int field_item=0x7f090006;
        public static final int field_price=0x7f090007;
        public static final int get_full_version=0x7f090036;
        public static final int information=0x7f090038;
        public static final int label_date=0x7f09000f;
        public static final int label_item=0x7f090011;
        public static final int label_price=0x7f090012;
        public static final int long_press_to_delete=0x7f090019;
        public static final int market_link=0x7f090000;
        public static final int menu_add_category=0x7f090018;
        public static final int menu_add_expense=0x7f09001d;
        public static final int menu_analytics=0x7f090025;
        public static final int menu_categories=0x7f09001b;
        public static final int menu_daily=0x7f090029;
        public static final int menu_edit_categories=0x7f09001c;
        public static final int menu_monthly=0x7f09002a;
        public static final int menu_settings=0x7f090026;
        public static final int menu_yearly=0x7f09002b;
        public static final int msg_delete_item_under_category=0x7f090024;
        public static final int msg_export_fail=0x7f09004c;
        public static final int msg_export_success=0x7f09004b;
        public static final int msg_exporting=0x7f090049;
        public static final int msg_import_fail=0x7f09004d;
        public static final int msg_import_fail_format=0x7f09004f;
        public static final int msg_import_success=0x7f09004e;
        public static final int msg_importing=0x7f09004a;
        public static final int msg_invalid_date_future=0x7f09000b;
        public static final int msg_no_category_name=0x7f090023;
        public static final int msg_no_file=0x7f090045;
        public static final int msg_no_item_title=0x7f09000c;
        public static final int msg_sd_card=0x7f090044;
        public static final int no_expenses_found=0x7f090027;
        public static final int pick_category=0x7f090009;
        public static final int pick_date=0x7f090003;
        public static final int pref_appearance=0x7f090039;
        public static final int pref_csv_excel=0x7f09003f;
        public static final int pref_export=0x7f09003d;
        public static final int pref_export_csv=0x7f090042;
        public static final int pref_export_xml=0x7f090040;
        public static final int pref_help=0x7f09003b;
        public static final int pref_import=0x7f09003c;
        public static final int pref_import_csv=0x7f09003e;
        public static final int pref_import_export=0x7f09003a;
        public static final int pref_import_xml=0x7f090041;
        public static final int prefs_sort_option=0x7f090030;
        public static final int show_decimals=0x7f09002d;
        public static final int show_decimals_summary=0x7f09002e;
        public static final int show_tutorial=0x7f090031;
        public static final int title_edit_category=0x7f09001f;
        public static final int title_export=0x7f090046;
        public static final int title_export_csv=0x7f090048;
        public static final int title_import=0x7f090047;
        public static final int title_new_category=0x7f09001e;
        public static final int title_warning=0x7f090043;
        public static final int total=0x7f090028;
        public static final int tutorial_date=0x7f090032;
        public static final int tutorial_item=0x7f090034;
        public static final int tutorial_menu=0x7f090035;
        public static final int tutorial_swipe=0x7f090033;
        public static final int uncategoried=0x7f090013;
        public static final int view=0x7f090004;
        public static final int view_today=0x7f090005;
    }
    public static final class style {
        public static final int Theme_EditingDialog=0x7f0a0001;
        public static final int Theme_ExpenseTheme=0x7f0a0000;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
    }
}
