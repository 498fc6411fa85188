/*
 * Holds integer ids for the module's texts, styles, layouts, view ids, drawables, dimensions and
 * attributes, split into seven nested classes of static final ints with no methods or state. Each
 * class has its own upper 16 bits (0x7f01 for Attr up to 0x7f09 for Style), so no value repeats
 * across the file and a number's upper bytes show which class it comes from. Within every class
 * the low 16 bits run from zero with no gaps and follow the ASCII order of the field names, not
 * the order of declaration. All fields are compile-time constants, so Java inlines them into
 * calling classes, and a changed value only reaches code that is recompiled.
 */
package com.garsanix.browser_module;

/**
 * Resource ids of the browser module.
 */
public final class ResourceIds {
    /**
     * Text ids, 48 fields from 0x7f080000 (app_name) to 0x7f08002f (zoomOutButton_toolTip). The
     * blocks below group them loosely, but the values track name order, so app_name holds the
     * lowest value though it sits in the second block. Inside ResourceIds the simple name String
     * means this nested class, not java.lang.String, so any code added to this file that needs
     * text has to write java.lang.String.
     */
    public static final class String {
        public static final int back_button_content_description = 0x7f080001;
        public static final int browser_app_name = 0x7f080002;
        public static final int cancel_button = 0x7f080003;
        /**
         * Each _toolTip id shares a stem with other kinds of entries that hold other ints:
         * goButton_toolTip is 0x7f080010, Drawable.go_button is 0x7f04001e and Attr.goButton is
         * 0x7f01000c. All three are plain ints, so nothing stops one being passed where another is
         * meant.
         */
        public static final int goBackButton_toolTip = 0x7f08000f;
        public static final int goButton_toolTip = 0x7f080010;
        public static final int goForwardButton_toolTip = 0x7f080011;
        public static final int lockPage_buyButton = 0x7f080017;
        /**
         * The paragraph ids are consecutive, 0x7f080018 to 0x7f08001b. Adding 1 to
         * lockPage_paragraph_4 gives 0x7f08001c, which is lockPage_promotion_header_1, so
         * arithmetic on these ids leaves the paragraph group after offset 3.
         */
        public static final int lockPage_paragraph_1 = 0x7f080018;
        public static final int lockPage_paragraph_2 = 0x7f080019;
        public static final int lockPage_paragraph_3 = 0x7f08001a;
        public static final int lockPage_paragraph_4 = 0x7f08001b;
        public static final int lockPage_promotion_header_1 = 0x7f08001c;
        public static final int lockPage_promotion_paragraph_1 = 0x7f08001d;
        public static final int lockPage_promotion_paragraph_2 = 0x7f08001e;
        public static final int lockPage_title = 0x7f08001f;
        public static final int newTabButton_toolTip = 0x7f080020;
        public static final int nonVrModeButton_toolTip = 0x7f080022;
        public static final int reloadButton_toolTip = 0x7f080025;
        public static final int settings_button_content_description = 0x7f080027;
        /**
         * settingsButton_toolTop is 0x7f080026, one below settings_button_content_description at
         * 0x7f080027, though it is declared after it. This matches ASCII order, where 'B' (0x42)
         * comes before '_' (0x5f).
         */
        public static final int settingsButton_toolTop = 0x7f080026;
        public static final int stopButton_toolTip = 0x7f080029;
        public static final int urlText_hint = 0x7f08002c;
        public static final int vrModeButton_toolTip = 0x7f08002d;
        public static final int zoomInButton_toolTip = 0x7f08002e;
        public static final int zoomOutButton_toolTip = 0x7f08002f;

        /**
         * These five are spread across the range, from app_name at 0x7f080000 to setup_button at
         * 0x7f080028. Each value matches the name's sort position, not its place in this block.
         */
        public static final int app_name = 0x7f080000;
        public static final int language = 0x7f080015;
        public static final int layoutDirection = 0x7f080016;
        public static final int no_browser_text = 0x7f080021;
        public static final int setup_button = 0x7f080028;

        /**
         * The dialog ids interleave by name order, not by the order written here.
         * dialog_button_got_it is 0x7f080004, dialog_title 0x7f080008 and dialog_title_warning
         * 0x7f08000c. switch_viewer_action (0x7f08002a) sits one below switch_viewer_prompt
         * (0x7f08002b), the reverse of their declaration.
         */
        public static final int gvr_vr_mode_component = 0x7f080014;
        public static final int dialog_title = 0x7f080008;
        public static final int dialog_button_got_it = 0x7f080004;
        public static final int dialog_button_open_help_center = 0x7f080005;
        public static final int dialog_message_no_cardboard = 0x7f080007;
        public static final int dialog_title_warning = 0x7f08000c;
        public static final int dialog_title_vr_core_not_installed = 0x7f08000b;
        public static final int dialog_title_vr_core_not_enabled = 0x7f08000a;
        public static final int dialog_title_incompatible_phone = 0x7f080009;
        public static final int dialog_message_incompatible_phone = 0x7f080006;
        public static final int dialog_vr_core_not_installed = 0x7f08000e;
        public static final int dialog_vr_core_not_enabled = 0x7f08000d;
        public static final int switch_viewer_prompt = 0x7f08002b;
        public static final int place_your_phone_into_cardboard = 0x7f080023;
        public static final int switch_viewer_action = 0x7f08002a;
        public static final int place_your_viewer_into_viewer_format = 0x7f080024;
        public static final int go_to_vr_listeners_settings_button = 0x7f080013;
        public static final int go_to_playstore_button = 0x7f080012;
    }

    /**
     * Style ids, twelve entries from 0x7f090000 to 0x7f09000b. ASCII puts capitals before
     * lowercase, so the capitalised names take the low values: BaseTheme is 0x7f090000, and
     * menuItem, the first lowercase name, is 0x7f090007.
     */
    public static final class Style {
        public static final int BaseTheme = 0x7f090000;
        /**
         * NoSystemUI is declared before GvrDialogTheme yet holds the higher value, 0x7f090002
         * against 0x7f090001, since values follow name order.
         */
        public static final int NoSystemUI = 0x7f090002;
        public static final int GvrDialogTheme = 0x7f090001;
        public static final int UiButton = 0x7f090003;
        public static final int menuItem = 0x7f090007;
        public static final int menuItemItem = 0x7f090008;
        /**
         * menuItemItemText (0x7f09000a) is one above menuItemItemItem (0x7f090009), matching 'I'
         * before 'T'. The menuItem names together fill 0x7f090007 to 0x7f09000b.
         */
        public static final int menuItemItemText = 0x7f09000a;
        public static final int menuItemItemItem = 0x7f090009;
        public static final int menuItemSmallText = 0x7f09000b;

        /**
         * VRBrowserTheme_1 and VRBrowserTheme_2 are two separate styles on consecutive values,
         * 0x7f090004 and 0x7f090005. VrActivityTheme follows at 0x7f090006 because 'R' sorts
         * before 'r'.
         */
        public static final int VRBrowserTheme_1 = 0x7f090004;
        public static final int VRBrowserTheme_2 = 0x7f090005;

        public static final int VrActivityTheme = 0x7f090006;
    }

    /**
     * Layout ids, eleven entries from 0x7f060000 (ask_for_rating_activity_layout) to 0x7f06000a
     * (vr_browser), in name order. Besides back_button, the name settings_button also appears in
     * another class with another value: 0x7f060006 here, 0x7f040047 in Drawable.
     */
    public static final class Layout {
        public static final int transition_view = 0x7f060007;
        public static final int settings_button = 0x7f060006;
        public static final int browser = 0x7f060002;

        public static final int vr_browser = 0x7f06000a;
        public static final int ask_for_rating_activity_layout = 0x7f060000;
        public static final int options_menu = 0x7f060005;
        public static final int keyboard_popup_keyboard = 0x7f060004;
        public static final int first_run_activity_layout = 0x7f060003;
        public static final int ui_layer = 0x7f060008;
        /**
         * ui_layer (0x7f060008) and ui_layer_with_portrait_support (0x7f060009) are two distinct
         * layouts with their own ints.
         */
        public static final int ui_layer_with_portrait_support = 0x7f060009;
        /**
         * back_button is also an Id (0x7f050005) and a Drawable (0x7f040000). All three are plain
         * ints, so the compiler accepts any one where another is meant, yet each names a different
         * kind of resource.
         */
        public static final int back_button = 0x7f060001;
    }

    /**
     * View ids, 94 entries from 0x7f050000 (addBookmarkOption) to 0x7f05005d
     * (virtualCursorOptionsMenu). The blocks group them by screen area, but values follow ASCII
     * name order, so rootLayout, declared among the layout ids, holds 0x7f050048, between
     * reverseOrientationOption (0x7f050047) and sendFeedbackOption (0x7f050049).
     */
    public static final class Id {
        public static final int back_button = 0x7f050005;
        public static final int divider = 0x7f05000f;
        public static final int calibrationOptions = 0x7f05000c;

        /**
         * toolTip (0x7f05004d) is a view id. The String entries ending in _toolTip are texts under
         * 0x7f08, so none of them equals this value.
         */
        public static final int toolTip = 0x7f05004d;
        public static final int popupDialogLayout = 0x7f05003f;
        public static final int popupDialogSwitchButton = 0x7f050041;
        public static final int popupDialogPreventButton = 0x7f050040;
        /**
         * Within each prefix the values follow name order, not declaration order.
         * alertDialogLayout is 0x7f050001, alertDialogOkButton 0x7f050002,
         * alertDialogPreventButton 0x7f050003 and alertDialogText 0x7f050004, though
         * alertDialogText is written second. The popupDialog ids work the same way: PreventButton
         * 0x7f050040 comes before SwitchButton 0x7f050041.
         */
        public static final int alertDialogLayout = 0x7f050001;
        public static final int alertDialogText = 0x7f050004;
        public static final int alertDialogOkButton = 0x7f050002;
        public static final int alertDialogPreventButton = 0x7f050003;
        public static final int toastLayout = 0x7f05004c;
        public static final int rootLayout = 0x7f050048;
        public static final int browserLayout = 0x7f05000a;
        public static final int browserDrawingView = 0x7f050007;
        public static final int remainingDailyFreeTime = 0x7f050042;
        public static final int fullScreenHoveringButtons = 0x7f050019;
        /**
         * The seven transition_ view ids fill 0x7f05004e to 0x7f050054 as one run.
         * Layout.transition_view (0x7f060007) and Drawable.transition (0x7f040055) belong to other
         * classes and carry other upper bytes.
         */
        public static final int transition_frame = 0x7f05004f;
        public static final int transition_top_frame = 0x7f050054;
        public static final int transition_question_text = 0x7f050051;
        public static final int transition_text = 0x7f050053;
        public static final int transition_icon = 0x7f050050;
        public static final int transition_switch_action = 0x7f050052;
        public static final int transition_bottom_frame = 0x7f05004e;
        public static final int cursor = 0x7f05000e;
        public static final int uiLayout = 0x7f050055;
        public static final int browserLayersLayout = 0x7f050009;
        public static final int browserTopLayersLayout = 0x7f05000b;
        public static final int pointerEventsHandlingView = 0x7f05003e;
        public static final int browserHalfLayout = 0x7f050008;
        public static final int virtualCursorOptionsMenu = 0x7f05005d;
        public static final int menuRootLayout = 0x7f050036;

        public static final int keyboardView = 0x7f05001d;
        public static final int keyboardLayout = 0x7f05001c;
        /**
         * Nine settings come as a CheckBox id directly below its Option id, because 'C' sorts
         * before 'O': for example, enableGyroscopeCheckBox is 0x7f050012 and enableGyroscopeOption
         * is 0x7f050013. remoteControlEnabledCheckBox (0x7f050043) has no Option partner.
         * configureRemoteControlOption (0x7f05000d) is a separate id.
         */
        public static final int forceSoftKeyboardCheckBox = 0x7f050016;
        public static final int useAlternativeThemeOption = 0x7f05005c;
        public static final int useAlternativeThemeCheckBox = 0x7f05005b;
        public static final int forceSoftKeyboardOption = 0x7f050017;
        public static final int remoteControlEnabledCheckBox = 0x7f050043;
        public static final int enableCapacitiveTriggerButtonOption = 0x7f050011;
        public static final int enableCapacitiveTriggerButtonCheckBox = 0x7f050010;
        public static final int enableLookingAroundOption = 0x7f050015;
        public static final int enableLookingAroundCheckBox = 0x7f050014;
        public static final int enableGyroscopeOption = 0x7f050013;
        public static final int enableGyroscopeCheckBox = 0x7f050012;
        public static final int requestDesktopSiteOption = 0x7f050045;
        public static final int requestDesktopSiteCheckBox = 0x7f050044;
        public static final int reverseOrientationCheckBox = 0x7f050046;
        public static final int reverseOrientationOption = 0x7f050047;
        public static final int invertColorsCheckBox = 0x7f05001a;
        public static final int invertColorsOption = 0x7f05001b;
        public static final int configureRemoteControlOption = 0x7f05000d;
        public static final int addBookmarkOption = 0x7f050000;
        public static final int blockWebsiteOption = 0x7f050006;
        public static final int sendFeedbackOption = 0x7f050049;
        public static final int freeVersionOptions = 0x7f050018;
        public static final int showCursorCheckBox = 0x7f05004a;
        public static final int showCursorOption = 0x7f05004b;
        /**
         * Cursor sensitivity uses three consecutive ids: MinusButton 0x7f050025, PlusButton
         * 0x7f050026 and SeekBar 0x7f050027. The groups below use a PercentText in place of the
         * SeekBar.
         */
        public static final int menuCursorSensitivityPlusButton = 0x7f050026;
        public static final int menuCursorSensitivityMinusButton = 0x7f050025;
        public static final int menuCursorSensitivitySeekBar = 0x7f050027;
        /**
         * The depth group has four ids in name order: menuDepthMinusButton 0x7f050028,
         * menuDepthOption 0x7f050029, menuDepthPercentText 0x7f05002a and menuDepthPlusButton
         * 0x7f05002b. Content scale and UI scale follow the same four-part pattern.
         */
        public static final int menuDepthMinusButton = 0x7f050028;
        public static final int menuDepthPercentText = 0x7f05002a;
        public static final int menuDepthPlusButton = 0x7f05002b;
        public static final int menuDepthOption = 0x7f050029;
        /**
         * The Ipd group has only minus, percent and plus ids (0x7f05002c to 0x7f05002e), with no
         * menuIpdOption. The four margin groups below have no Option id either.
         */
        public static final int menuIpdMinusButton = 0x7f05002c;
        public static final int menuIpdPercentText = 0x7f05002d;
        public static final int menuIpdPlusButton = 0x7f05002e;
        public static final int menuContentScalePercentText = 0x7f050023;
        public static final int menuContentScalePlusButton = 0x7f050024;
        public static final int menuContentScaleMinusButton = 0x7f050021;
        public static final int menuContentScaleOption = 0x7f050022;
        public static final int menuUIScalePercentText = 0x7f05003c;
        public static final int menuUIScalePlusButton = 0x7f05003d;
        public static final int menuUIScaleMinusButton = 0x7f05003a;
        public static final int menuUIScaleOption = 0x7f05003b;
        /**
         * The ids for each margin side fill three consecutive values in the order Minus,
         * PercentText, Plus. For example, menuBottomMargin uses 0x7f05001e, 0x7f05001f and
         * 0x7f050020, though its PercentText is declared first.
         */
        public static final int menuBottomMarginPercentText = 0x7f05001f;
        public static final int menuRightMarginMinusButton = 0x7f050033;
        public static final int menuRightMarginPercentText = 0x7f050034;
        public static final int menuRightMarginPlusButton = 0x7f050035;
        public static final int menuBottomMarginMinusButton = 0x7f05001e;
        public static final int menuBottomMarginPlusButton = 0x7f050020;
        public static final int menuLeftMarginMinusButton = 0x7f050030;
        public static final int menuLeftMarginPercentText = 0x7f050031;
        public static final int menuLeftMarginPlusButton = 0x7f050032;
        public static final int menuTopMarginMinusButton = 0x7f050037;
        public static final int menuTopMarginPercentText = 0x7f050038;
        public static final int menuTopMarginPlusButton = 0x7f050039;
        public static final int menuLayout = 0x7f05002f;

        /**
         * These underscore names (0x7f050056 to 0x7f05005a) sort after uiLayout (0x7f050055)
         * because 'L' comes before '_'. ui_back_button and ui_settings_button each have a _holder
         * id exactly one higher.
         */
        public static final int ui_alignment_marker = 0x7f050056;
        public static final int ui_back_button = 0x7f050057;
        public static final int ui_back_button_holder = 0x7f050058;
        public static final int ui_settings_button = 0x7f050059;
        public static final int ui_settings_button_holder = 0x7f05005a;
    }

    /**
     * Drawable ids share 0x7f04, and the low bits run 0x0000 to 0x006a, 107 entries, each used
     * once. Many names come as a base plus _1 and _2 on consecutive values. For example, go_button
     * is 0x7f04001e, go_button_1 is 0x7f04001f and go_button_2 is 0x7f040020, and each of the
     * three is its own resource.
     */
    public static final class Drawable {
        /**
         * Though declared first, scale_initial_button takes its value from its place among the
         * scale_ names. It comes after scale_16x9_button (0x7f040038) and scale_4x3_button
         * (0x7f04003b), since '1' and '4' sort before 'i', and its _1 and _2 forms follow at
         * 0x7f04003f and 0x7f040040.
         */
        public static final int scale_initial_button               = 0x7f04003e;

        /**
         * The same name exists under Layout (0x7f060001) and Id (0x7f050005). Only the Drawable
         * one resolves a drawable.
         */
        public static final int back_button = 0x7f040000;
        public static final int border = 0x7f040003;
        public static final int scale_16x9_button = 0x7f040038;
        public static final int scale_4x3_button = 0x7f04003b;

        public static final int back_button_1 = 0x7f040001;
        public static final int back_button_2 = 0x7f040002;
        public static final int bottomless_border = 0x7f040004;
        public static final int browser_background = 0x7f040005;
        /**
         * The eight btn_keyboard_key_ drawables fill 0x7f040006 to 0x7f04000d and have no _1 or _2
         * forms.
         */
        public static final int btn_keyboard_key_active_klp_dark = 0x7f040006;
        public static final int btn_keyboard_key_normal_holo_light = 0x7f040007;
        public static final int btn_keyboard_key_normal_off_holo_dark = 0x7f040008;
        public static final int btn_keyboard_key_normal_on_klp_dark = 0x7f040009;
        public static final int btn_keyboard_key_pressed_klp_dark = 0x7f04000a;
        public static final int btn_keyboard_key_pressed_klp_light = 0x7f04000b;
        public static final int btn_keyboard_key_pressed_off_klp_dark = 0x7f04000c;
        public static final int btn_keyboard_key_pressed_on_klp_dark = 0x7f04000d;
        public static final int button_background = 0x7f04000e;
        public static final int current_tab_close_button = 0x7f04000f;
        public static final int current_tab_close_button_1 = 0x7f040010;
        public static final int current_tab_close_button_2 = 0x7f040011;
        public static final int exit_fullscreen_button = 0x7f040012;
        public static final int exit_fullscreen_button_1 = 0x7f040013;
        public static final int exit_fullscreen_button_2 = 0x7f040014;
        public static final int forward_button = 0x7f040015;
        public static final int forward_button_1 = 0x7f040016;
        public static final int forward_button_2 = 0x7f040017;
        public static final int fullscreen_non_vr_mode_button = 0x7f040018;
        public static final int fullscreen_non_vr_mode_button_1 = 0x7f040019;
        public static final int fullscreen_non_vr_mode_button_2 = 0x7f04001a;
        public static final int fullscreen_vr_mode_button = 0x7f04001b;
        public static final int fullscreen_vr_mode_button_1 = 0x7f04001c;
        public static final int fullscreen_vr_mode_button_2 = 0x7f04001d;
        public static final int go_button = 0x7f04001e;
        public static final int go_button_1 = 0x7f04001f;
        public static final int go_button_2 = 0x7f040020;
        public static final int hidden_tab_close_button = 0x7f040021;
        public static final int hidden_tab_close_button_1 = 0x7f040022;
        public static final int hidden_tab_close_button_2 = 0x7f040023;
        public static final int hide_cursor_button = 0x7f040024;
        public static final int hide_cursor_button_1 = 0x7f040025;
        public static final int hide_cursor_button_2 = 0x7f040026;
        public static final int hovering_menu_button = 0x7f040027;
        public static final int hovering_menu_button_1 = 0x7f040028;
        public static final int hovering_menu_button_2 = 0x7f040029;
        /**
         * icon_en_gb (0x7f04002a) and icon_en_us (0x7f04002b) stand alone, with no _1 or _2 forms.
         */
        public static final int icon_en_gb = 0x7f04002a;
        public static final int icon_en_us = 0x7f04002b;
        public static final int menu_item_background = 0x7f04002c;
        public static final int menu_item_background_1 = 0x7f04002d;
        public static final int menu_item_background_2 = 0x7f04002e;
        public static final int non_vr_mode_button = 0x7f04002f;
        public static final int non_vr_mode_button_1 = 0x7f040030;
        public static final int non_vr_mode_button_2 = 0x7f040031;
        public static final int quantum_ic_close_white_24 = 0x7f040032;
        public static final int quantum_ic_settings_white_24 = 0x7f040033;
        public static final int reload_button = 0x7f040034;
        public static final int reload_button_1 = 0x7f040035;
        public static final int reload_button_2 = 0x7f040036;
        public static final int rippleable = 0x7f040037;
        public static final int scale_16x9_button_1 = 0x7f040039;
        public static final int scale_16x9_button_2 = 0x7f04003a;
        public static final int scale_4x3_button_1 = 0x7f04003c;
        public static final int scale_4x3_button_2 = 0x7f04003d;
        public static final int scale_initial_button_1 = 0x7f04003f;
        public static final int scale_initial_button_2 = 0x7f040040;
        public static final int seekbar_minus_button = 0x7f040041;
        public static final int seekbar_minus_button_1 = 0x7f040042;
        public static final int seekbar_minus_button_2 = 0x7f040043;
        public static final int seekbar_plus_button = 0x7f040044;
        public static final int seekbar_plus_button_1 = 0x7f040045;
        public static final int seekbar_plus_button_2 = 0x7f040046;
        /**
         * settings_button here (0x7f040047) differs from Layout.settings_button (0x7f060006) and
         * from Attr.settingsButton (0x7f01001b). Only this one is a drawable id.
         */
        public static final int settings_button = 0x7f040047;
        public static final int settings_button_1 = 0x7f040048;
        public static final int settings_button_2 = 0x7f040049;
        public static final int stop_button = 0x7f04004a;
        public static final int stop_button_1 = 0x7f04004b;
        public static final int stop_button_2 = 0x7f04004c;
        /**
         * The seven sym_keyboard_ drawables take consecutive values, 0x7f04004d to 0x7f040053,
         * without _1 or _2 forms.
         */
        public static final int sym_keyboard_delete = 0x7f04004d;
        public static final int sym_keyboard_done = 0x7f04004e;
        public static final int sym_keyboard_language_switch = 0x7f04004f;
        public static final int sym_keyboard_return = 0x7f040050;
        public static final int sym_keyboard_search = 0x7f040051;
        public static final int sym_keyboard_shift = 0x7f040052;
        public static final int sym_keyboard_space = 0x7f040053;
        public static final int tooltip_border = 0x7f040054;
        public static final int transition = 0x7f040055;
        public static final int url_row_background = 0x7f040056;
        public static final int url_row_background_1 = 0x7f040057;
        public static final int url_row_background_2 = 0x7f040058;
        public static final int url_text_background = 0x7f040059;
        public static final int url_text_background_1 = 0x7f04005a;
        public static final int url_text_background_2 = 0x7f04005b;
        public static final int volume_down_button = 0x7f04005c;
        public static final int volume_down_button_1 = 0x7f04005d;
        public static final int volume_down_button_2 = 0x7f04005e;
        public static final int volume_up_button = 0x7f04005f;
        public static final int volume_up_button_1 = 0x7f040060;
        public static final int volume_up_button_2 = 0x7f040061;
        public static final int vr_mode_button = 0x7f040062;
        public static final int vr_mode_button_1 = 0x7f040063;
        public static final int vr_mode_button_2 = 0x7f040064;
        public static final int zoom_in_button = 0x7f040065;
        public static final int zoom_in_button_1 = 0x7f040066;
        public static final int zoom_in_button_2 = 0x7f040067;
        public static final int zoom_out_button = 0x7f040068;
        public static final int zoom_out_button_1 = 0x7f040069;
        public static final int zoom_out_button_2 = 0x7f04006a;
    }

    /**
     * Dimension ids, 29 entries from 0x7f030000 to 0x7f03001c. Each field is a key to look a
     * dimension up by, not the size itself: cursor_sensitivity holds 0x7f030005, so reading that
     * int as a sensitivity would give 2130903045.
     */
    public static final class Dimen {
        public static final int cursor_scrolling_margin = 0x7f030004;
        public static final int cursor_sensitivity = 0x7f030005;
        /**
         * cursor_sensitivity (0x7f030005) and cursor_sensitivity_keyboard_visible (0x7f030006) are
         * two separate dimension ids on consecutive values.
         */
        public static final int cursor_sensitivity_keyboard_visible = 0x7f030006;

        /**
         * This aligned block runs in name order from toast_margins (0x7f030008) to
         * ui_url_text_size (0x7f03001c). It skips 0x7f03000d to 0x7f03000f, which belong to
         * transition_bottom_bar_height, ui_button_height and ui_button_width in the block below.
         */
        public static final int toast_margins                           = 0x7f030008;
        public static final int toast_padding                           = 0x7f030009;
        public static final int toast_vertical_offset                   = 0x7f03000a;
        public static final int tool_tip_bottom_offset                  = 0x7f03000b;
        public static final int tool_tip_left_offset                    = 0x7f03000c;
        public static final int ui_fullscreen_hover_buttons_margin      = 0x7f030010;
        public static final int ui_intertab_padding                     = 0x7f030011;
        public static final int ui_new_tab_button_margin_left           = 0x7f030012;
        public static final int ui_tab_close_button_margin_right        = 0x7f030013;
        public static final int ui_tab_padding                          = 0x7f030014;
        public static final int ui_tab_text_horizontal_padding          = 0x7f030015;
        public static final int ui_tab_text_size                        = 0x7f030016;
        public static final int ui_url_row_margin_bottom                = 0x7f030017;
        public static final int ui_url_text_height                      = 0x7f030018;
        public static final int ui_url_text_margin_top                  = 0x7f030019;
        public static final int ui_url_text_padding                     = 0x7f03001a;
        public static final int ui_url_text_padding_left                = 0x7f03001b;
        public static final int ui_url_text_size                        = 0x7f03001c;

        /**
         * The four lowest dimension ids, 0x7f030000 to 0x7f030003, are declared here after higher
         * ones. key_height at 0x7f030007 fills the gap between cursor_sensitivity_keyboard_visible
         * (0x7f030006) and toast_margins (0x7f030008).
         */
        public static final int activity_horizontal_margin = 0x7f030000;
        public static final int activity_vertical_margin = 0x7f030001;
        public static final int alignment_marker_height = 0x7f030002;
        public static final int alignment_marker_thickness = 0x7f030003;
        public static final int key_height = 0x7f030007;
        public static final int transition_bottom_bar_height = 0x7f03000d;
        public static final int ui_button_height = 0x7f03000e;
        public static final int ui_button_width = 0x7f03000f;
    }

    /**
     * Attribute ids, 40 entries from 0x7f010000 (backButton) to 0x7f010027 (zoomOutButton). Many
     * share a stem with a Drawable written in camel case, such as Attr.zoomInButton 0x7f010026 and
     * Drawable.zoom_in_button 0x7f040065. The two never coincide, because their third bytes differ
     * (01 and 04).
     */
    public static final class Attr {
        public static final int tabSelected = 0x7f010020;
        public static final int scaleInitialButton = 0x7f010016;
        public static final int urlRowBackground = 0x7f010021;
        public static final int urlTextBackground = 0x7f010022;
        public static final int menuItemBackground = 0x7f010010;
        public static final int vrModeButton = 0x7f010025;
        public static final int browserWatermark = 0x7f010002;
        public static final int settingsButton = 0x7f01001b;
        public static final int backButton = 0x7f010000;
        public static final int forwardButton = 0x7f010009;
        public static final int goButton = 0x7f01000c;
        public static final int reloadButton = 0x7f010013;
        public static final int stopButton = 0x7f01001c;
        public static final int zoomInButton = 0x7f010026;
        public static final int zoomOutButton = 0x7f010027;
        public static final int volumeUpButton = 0x7f010024;
        public static final int volumeDownButton = 0x7f010023;
        public static final int scale16x9Button = 0x7f010014;
        public static final int scale4x3Button = 0x7f010015;
        /**
         * fullscreenNonVRModeButton (0x7f01000a) sorts before fullscreenVRModeButton (0x7f01000b),
         * since 'N' comes before 'V'. Both come before goButton (0x7f01000c).
         */
        public static final int fullscreenNonVRModeButton = 0x7f01000a;
        public static final int fullscreenVRModeButton = 0x7f01000b;
        public static final int nonVRModeButton = 0x7f010012;
        public static final int exitFullscreenButton = 0x7f010008;
        public static final int tabHidden = 0x7f01001f;
        public static final int currentTabCloseButton = 0x7f010005;
        public static final int hiddenTabCloseButton = 0x7f01000d;
        public static final int superscriptTextColor = 0x7f01001d;
        public static final int superscriptTextSize = 0x7f01001e;
        public static final int browserBackgroundColor = 0x7f010001;
        public static final int cursorNormal = 0x7f010006;
        public static final int cursorPressed = 0x7f010007;
        /**
         * checkBoxChecked and checkBoxUnchecked take 0x7f010003 and 0x7f010004. cursorNormal and
         * cursorPressed take 0x7f010006 and 0x7f010007. Each pair sits on consecutive values.
         */
        public static final int checkBoxChecked = 0x7f010003;
        public static final int checkBoxUnchecked = 0x7f010004;
        public static final int newTabButton = 0x7f010011;

        /**
         * The seekBar attributes fill 0x7f010017 to 0x7f01001a in the order seekBar,
         * seekBarMinusButton, seekBarPlusButton, seekBarThumb. seekBar itself is therefore the
         * lowest of the four, though it is declared near the end.
         */
        public static final int hoveringMenuButton = 0x7f01000f;
        public static final int hideCursorButton = 0x7f01000e;
        public static final int seekBarMinusButton = 0x7f010018;
        public static final int seekBarPlusButton = 0x7f010019;
        public static final int seekBar = 0x7f010017;
        public static final int seekBarThumb = 0x7f01001a;
    }
}
