package com.zalsara.MultiPresenter;

/**
 * Each constant is the 32-bit ID of one mipmap resource, in the form 0xPPTTEEEE: PP is the package
 * byte (0x7f for the app itself), TT is the type byte (0x0c for every mipmap here) and EEEE is the
 * entry index. The numbers must match the resource table packaged with the app. If one drifts, a
 * lookup returns a different image or throws Resources.NotFoundException.
 */
public final class R$mipmap {
    /**
     * Worked example: 0x7f0c0000 splits into package 0x7f, type 0x0c and entry 0x0000, so this is
     * the first mipmap entry. These are compile-time constants, so Java copies the value into
     * every class that uses it. Changing a number here has no effect on other classes until they
     * are recompiled.
     */
    public static final int about_nec_logo = 0x7f0c0000;
    public static final int arrow = 0x7f0c0001;
    /**
     * This base keeps the size letter in its name. It has only the dis and off states and no on
     * state, so code that builds a name from the base and a state must not ask for on.
     */
    public static final int btn_base1l_dis = 0x7f0c0002;
    public static final int btn_base1l_off = 0x7f0c0003;
    /**
     * This base has only off and on, with no dis state, unlike btn_base2s and btn_base3s, which
     * have all three.
     */
    public static final int btn_base1s_off = 0x7f0c0004;
    public static final int btn_base1s_on = 0x7f0c0005;
    public static final int btn_base2l_dis = 0x7f0c0006;
    public static final int btn_base2l_off = 0x7f0c0007;
    public static final int btn_base2l_on = 0x7f0c0008;
    public static final int btn_base2s_dis = 0x7f0c0009;
    public static final int btn_base2s_off = 0x7f0c000a;
    public static final int btn_base2s_on = 0x7f0c000b;
    public static final int btn_base3l_dis = 0x7f0c000c;
    public static final int btn_base3l_off = 0x7f0c000d;
    public static final int btn_base3l_on = 0x7f0c000e;
    public static final int btn_base3s_dis = 0x7f0c000f;
    public static final int btn_base3s_off = 0x7f0c0010;
    public static final int btn_base3s_on = 0x7f0c0011;
    /**
     * This is the only btn_base5 entry, and there is no off or dis for it.
     */
    public static final int btn_base5_on = 0x7f0c0012;
    public static final int btn_clear_dis = 0x7f0c0013;
    public static final int btn_clear_off = 0x7f0c0014;
    public static final int btn_clear_on = 0x7f0c0015;
    /**
     * The btn_era1 to btn_era5 series has off and on only, with no dis variant. The single
     * disabled eraser image is btn_eraser_dis.
     */
    public static final int btn_era1_off = 0x7f0c0016;
    public static final int btn_era1_on = 0x7f0c0017;
    public static final int btn_era2_off = 0x7f0c0018;
    public static final int btn_era2_on = 0x7f0c0019;
    public static final int btn_era3_off = 0x7f0c001a;
    public static final int btn_era3_on = 0x7f0c001b;
    public static final int btn_era4_off = 0x7f0c001c;
    public static final int btn_era4_on = 0x7f0c001d;
    public static final int btn_era5_off = 0x7f0c001e;
    public static final int btn_era5_on = 0x7f0c001f;
    public static final int btn_eraser_dis = 0x7f0c0020;
    public static final int btn_eraser_off = 0x7f0c0021;
    public static final int btn_eraser_on = 0x7f0c0022;
    public static final int btn_f_camera_dis = 0x7f0c0023;
    public static final int btn_f_camera_off = 0x7f0c0024;
    public static final int btn_f_camera_on = 0x7f0c0025;
    public static final int btn_f_close_off = 0x7f0c0026;
    public static final int btn_f_close_on = 0x7f0c0027;
    public static final int btn_f_more_dis = 0x7f0c0028;
    public static final int btn_f_more_off = 0x7f0c0029;
    public static final int btn_f_more_on = 0x7f0c002a;
    public static final int btn_f_pen_dis = 0x7f0c002b;
    public static final int btn_f_pen_off = 0x7f0c002c;
    public static final int btn_f_pen_on = 0x7f0c002d;
    public static final int btn_f_pointer_dis = 0x7f0c002e;
    public static final int btn_f_pointer_off = 0x7f0c002f;
    public static final int btn_f_pointer_on = 0x7f0c0030;
    public static final int btn_f_redo_dis = 0x7f0c0031;
    public static final int btn_f_redo_off = 0x7f0c0032;
    public static final int btn_f_redo_on = 0x7f0c0033;
    public static final int btn_f_slide_dis = 0x7f0c0034;
    public static final int btn_f_slide_off = 0x7f0c0035;
    public static final int btn_f_slide_on = 0x7f0c0036;
    public static final int btn_f_sub_back_dis = 0x7f0c0037;
    public static final int btn_f_sub_back_off = 0x7f0c0038;
    public static final int btn_f_sub_back_on = 0x7f0c0039;
    public static final int btn_f_sub_favorite_dis = 0x7f0c003a;
    public static final int btn_f_sub_favorite_off = 0x7f0c003b;
    public static final int btn_f_sub_favorite_on = 0x7f0c003c;
    public static final int btn_f_sub_freeze_dis = 0x7f0c003d;
    public static final int btn_f_sub_freeze_off = 0x7f0c003e;
    public static final int btn_f_sub_freeze_on = 0x7f0c003f;
    public static final int btn_f_sub_incamera_dis = 0x7f0c0040;
    public static final int btn_f_sub_incamera_off = 0x7f0c0041;
    public static final int btn_f_sub_incamera_on = 0x7f0c0042;
    public static final int btn_f_sub_invert_dis = 0x7f0c0043;
    public static final int btn_f_sub_invert_off = 0x7f0c0044;
    public static final int btn_f_sub_invert_on = 0x7f0c0045;
    /**
     * The spelling "lignt" must stay as it is. The field name and the resource name have to match
     * letter for letter, and a lookup by name with a different spelling finds nothing.
     */
    public static final int btn_f_sub_lignt_dis = 0x7f0c0046;
    public static final int btn_f_sub_lignt_off = 0x7f0c0047;
    public static final int btn_f_sub_lignt_on = 0x7f0c0048;
    public static final int btn_f_sub_lock_dis = 0x7f0c0049;
    public static final int btn_f_sub_lock_off = 0x7f0c004a;
    public static final int btn_f_sub_lock_on = 0x7f0c004b;
    public static final int btn_f_sub_maximize_dis = 0x7f0c004c;
    public static final int btn_f_sub_maximize_off = 0x7f0c004d;
    public static final int btn_f_sub_maximize_on = 0x7f0c004e;
    public static final int btn_f_sub_minimize_dis = 0x7f0c004f;
    public static final int btn_f_sub_minimize_off = 0x7f0c0050;
    public static final int btn_f_sub_minimize_on = 0x7f0c0051;
    public static final int btn_f_sub_next_dis = 0x7f0c0052;
    public static final int btn_f_sub_next_off = 0x7f0c0053;
    public static final int btn_f_sub_next_on = 0x7f0c0054;
    public static final int btn_f_sub_ppt_dis = 0x7f0c0055;
    public static final int btn_f_sub_ppt_off = 0x7f0c0056;
    public static final int btn_f_sub_ppt_on = 0x7f0c0057;
    public static final int btn_f_sub_reload_dis = 0x7f0c0058;
    public static final int btn_f_sub_reload_off = 0x7f0c0059;
    public static final int btn_f_sub_reload_on = 0x7f0c005a;
    public static final int btn_f_sub_resume_dis = 0x7f0c005b;
    public static final int btn_f_sub_resume_off = 0x7f0c005c;
    public static final int btn_f_sub_resume_on = 0x7f0c005d;
    public static final int btn_f_sub_rotate_dis = 0x7f0c005e;
    public static final int btn_f_sub_rotate_off = 0x7f0c005f;
    public static final int btn_f_sub_rotate_on = 0x7f0c0060;
    public static final int btn_f_sub_save_dis = 0x7f0c0061;
    public static final int btn_f_sub_save_off = 0x7f0c0062;
    public static final int btn_f_sub_save_on = 0x7f0c0063;
    public static final int btn_f_sub_stop_dis = 0x7f0c0064;
    public static final int btn_f_sub_stop_off = 0x7f0c0065;
    public static final int btn_f_sub_stop_on = 0x7f0c0066;
    public static final int btn_f_sub_unlock_dis = 0x7f0c0067;
    public static final int btn_f_sub_unlock_off = 0x7f0c0068;
    public static final int btn_f_sub_unlock_on = 0x7f0c0069;
    public static final int btn_f_undo_dis = 0x7f0c006a;
    public static final int btn_f_undo_off = 0x7f0c006b;
    public static final int btn_f_undo_on = 0x7f0c006c;
    public static final int btn_f_web_dis = 0x7f0c006d;
    public static final int btn_f_web_off = 0x7f0c006e;
    public static final int btn_f_web_on = 0x7f0c006f;
    public static final int btn_guide_off = 0x7f0c0070;
    public static final int btn_guide_on = 0x7f0c0071;
    public static final int btn_guide_white_off = 0x7f0c0072;
    public static final int btn_guide_white_on = 0x7f0c0073;
    public static final int btn_h_back_off = 0x7f0c0074;
    public static final int btn_h_back_on = 0x7f0c0075;
    public static final int btn_h_menu_off = 0x7f0c0076;
    public static final int btn_h_menu_on = 0x7f0c0077;
    public static final int btn_noti_freeze_dis = 0x7f0c0078;
    public static final int btn_noti_freeze_off = 0x7f0c0079;
    public static final int btn_noti_freeze_on = 0x7f0c007a;
    public static final int btn_noti_lock_dis = 0x7f0c007b;
    public static final int btn_noti_lock_off = 0x7f0c007c;
    public static final int btn_noti_lock_on = 0x7f0c007d;
    public static final int btn_noti_maximize_dis = 0x7f0c007e;
    public static final int btn_noti_maximize_off = 0x7f0c007f;
    public static final int btn_noti_maximize_on = 0x7f0c0080;
    public static final int btn_noti_minimize_dis = 0x7f0c0081;
    public static final int btn_noti_minimize_off = 0x7f0c0082;
    public static final int btn_noti_minimize_on = 0x7f0c0083;
    public static final int btn_noti_mirroring_dis = 0x7f0c0084;
    public static final int btn_noti_mirroring_off = 0x7f0c0085;
    public static final int btn_noti_mirroring_on = 0x7f0c0086;
    public static final int btn_noti_resume_dis = 0x7f0c0087;
    public static final int btn_noti_resume_off = 0x7f0c0088;
    public static final int btn_noti_resume_on = 0x7f0c0089;
    public static final int btn_noti_unlock_dis = 0x7f0c008a;
    public static final int btn_noti_unlock_off = 0x7f0c008b;
    public static final int btn_noti_unlock_on = 0x7f0c008c;
    /**
     * Only pen1 has a dis state. Pens 2 to 5 have only off and on.
     */
    public static final int btn_pen1_dis = 0x7f0c008d;
    public static final int btn_pen1_off = 0x7f0c008e;
    public static final int btn_pen1_on = 0x7f0c008f;
    public static final int btn_pen2_off = 0x7f0c0090;
    public static final int btn_pen2_on = 0x7f0c0091;
    public static final int btn_pen3_off = 0x7f0c0092;
    public static final int btn_pen3_on = 0x7f0c0093;
    public static final int btn_pen4_off = 0x7f0c0094;
    public static final int btn_pen4_on = 0x7f0c0095;
    public static final int btn_pen5_off = 0x7f0c0096;
    public static final int btn_pen5_on = 0x7f0c0097;
    public static final int btn_pen_dis = 0x7f0c0098;
    public static final int btn_pen_off = 0x7f0c0099;
    public static final int btn_pen_on = 0x7f0c009a;
    /**
     * Entries are ordered by the character codes of their names, not by the number in the name.
     * Because '0' (0x30) sorts before '_' (0x5F), btn_pointer10_off comes before btn_pointer1_off.
     * The index for a given pointer number therefore cannot be computed by adding an offset to
     * another ID.
     */
    public static final int btn_pointer10_off = 0x7f0c009b;
    public static final int btn_pointer10_on = 0x7f0c009c;
    public static final int btn_pointer11_off = 0x7f0c009d;
    public static final int btn_pointer11_on = 0x7f0c009e;
    public static final int btn_pointer12_off = 0x7f0c009f;
    public static final int btn_pointer12_on = 0x7f0c00a0;
    public static final int btn_pointer13_off = 0x7f0c00a1;
    public static final int btn_pointer13_on = 0x7f0c00a2;
    public static final int btn_pointer14_off = 0x7f0c00a3;
    public static final int btn_pointer14_on = 0x7f0c00a4;
    public static final int btn_pointer15_off = 0x7f0c00a5;
    public static final int btn_pointer15_on = 0x7f0c00a6;
    public static final int btn_pointer16_off = 0x7f0c00a7;
    public static final int btn_pointer16_on = 0x7f0c00a8;
    public static final int btn_pointer17_off = 0x7f0c00a9;
    public static final int btn_pointer17_on = 0x7f0c00aa;
    public static final int btn_pointer18_off = 0x7f0c00ab;
    public static final int btn_pointer18_on = 0x7f0c00ac;
    public static final int btn_pointer19_off = 0x7f0c00ad;
    public static final int btn_pointer19_on = 0x7f0c00ae;
    /**
     * btn_pointer1 sits between btn_pointer19 and btn_pointer20. btn_pointer1_off is 0x7f0c00af,
     * while btn_pointer2_off is 0x7f0c00c5, 22 entries later, not 2.
     */
    public static final int btn_pointer1_off = 0x7f0c00af;
    public static final int btn_pointer1_on = 0x7f0c00b0;
    public static final int btn_pointer20_off = 0x7f0c00b1;
    public static final int btn_pointer20_on = 0x7f0c00b2;
    public static final int btn_pointer21_off = 0x7f0c00b3;
    public static final int btn_pointer21_on = 0x7f0c00b4;
    public static final int btn_pointer22_off = 0x7f0c00b5;
    public static final int btn_pointer22_on = 0x7f0c00b6;
    public static final int btn_pointer23_off = 0x7f0c00b7;
    public static final int btn_pointer23_on = 0x7f0c00b8;
    public static final int btn_pointer24_off = 0x7f0c00b9;
    public static final int btn_pointer24_on = 0x7f0c00ba;
    public static final int btn_pointer25_off = 0x7f0c00bb;
    public static final int btn_pointer25_on = 0x7f0c00bc;
    public static final int btn_pointer26_off = 0x7f0c00bd;
    public static final int btn_pointer26_on = 0x7f0c00be;
    public static final int btn_pointer27_off = 0x7f0c00bf;
    public static final int btn_pointer27_on = 0x7f0c00c0;
    public static final int btn_pointer28_off = 0x7f0c00c1;
    public static final int btn_pointer28_on = 0x7f0c00c2;
    public static final int btn_pointer29_off = 0x7f0c00c3;
    public static final int btn_pointer29_on = 0x7f0c00c4;
    public static final int btn_pointer2_off = 0x7f0c00c5;
    public static final int btn_pointer2_on = 0x7f0c00c6;
    public static final int btn_pointer30_off = 0x7f0c00c7;
    public static final int btn_pointer30_on = 0x7f0c00c8;
    public static final int btn_pointer3_off = 0x7f0c00c9;
    public static final int btn_pointer3_on = 0x7f0c00ca;
    public static final int btn_pointer4_off = 0x7f0c00cb;
    public static final int btn_pointer4_on = 0x7f0c00cc;
    public static final int btn_pointer5_off = 0x7f0c00cd;
    public static final int btn_pointer5_on = 0x7f0c00ce;
    public static final int btn_pointer6_off = 0x7f0c00cf;
    public static final int btn_pointer6_on = 0x7f0c00d0;
    public static final int btn_pointer7_off = 0x7f0c00d1;
    public static final int btn_pointer7_on = 0x7f0c00d2;
    public static final int btn_pointer8_off = 0x7f0c00d3;
    public static final int btn_pointer8_on = 0x7f0c00d4;
    public static final int btn_pointer9_off = 0x7f0c00d5;
    public static final int btn_pointer9_on = 0x7f0c00d6;
    /**
     * This single entry has no on, off or dis variant.
     */
    public static final int btn_reload = 0x7f0c00d7;
    public static final int btn_rgb_dis = 0x7f0c00d8;
    public static final int btn_rgb_off = 0x7f0c00d9;
    public static final int btn_rgb_on = 0x7f0c00da;
    public static final int btn_settings_about_off = 0x7f0c00db;
    public static final int btn_settings_about_on = 0x7f0c00dc;
    public static final int btn_shutter_dis = 0x7f0c00dd;
    public static final int btn_shutter_off = 0x7f0c00de;
    public static final int btn_shutter_on = 0x7f0c00df;
    public static final int btn_shutter_resume_off = 0x7f0c00e0;
    public static final int btn_shutter_resume_on = 0x7f0c00e1;
    public static final int btn_sort_off = 0x7f0c00e2;
    public static final int btn_sort_on = 0x7f0c00e3;
    public static final int btn_tip_dis = 0x7f0c00e4;
    public static final int btn_tip_off = 0x7f0c00e5;
    public static final int btn_tip_on = 0x7f0c00e6;
    public static final int btn_vol_minus_dis = 0x7f0c00e7;
    public static final int btn_vol_minus_off = 0x7f0c00e8;
    public static final int btn_vol_minus_on = 0x7f0c00e9;
    public static final int btn_vol_plus_dis = 0x7f0c00ea;
    public static final int btn_vol_plus_off = 0x7f0c00eb;
    public static final int btn_vol_plus_on = 0x7f0c00ec;
    /**
     * The checkbox set is not symmetric. There is a cb_checkbl_on with no matching off, so a state
     * lookup by name has to allow for the gap.
     */
    public static final int cb_check_off = 0x7f0c00ed;
    public static final int cb_check_on = 0x7f0c00ee;
    public static final int cb_checkbl_on = 0x7f0c00ef;
    public static final int cb_dis = 0x7f0c00f0;
    public static final int cb_off = 0x7f0c00f1;
    public static final int cb_on = 0x7f0c00f2;
    public static final int check = 0x7f0c00f3;
    public static final int con_tab_favorite_dis = 0x7f0c00f4;
    public static final int con_tab_favorite_off = 0x7f0c00f5;
    public static final int con_tab_favorite_on = 0x7f0c00f6;
    public static final int con_tab_history_dis = 0x7f0c00f7;
    public static final int con_tab_history_off = 0x7f0c00f8;
    public static final int con_tab_history_on = 0x7f0c00f9;
    public static final int con_tab_pincode_dis = 0x7f0c00fa;
    public static final int con_tab_pincode_off = 0x7f0c00fb;
    public static final int con_tab_pincode_on = 0x7f0c00fc;
    public static final int con_tab_select_dis = 0x7f0c00fd;
    public static final int con_tab_select_off = 0x7f0c00fe;
    public static final int con_tab_select_on = 0x7f0c00ff;
    public static final int delete = 0x7f0c0100;
    public static final int displaylock = 0x7f0c0101;
    public static final int favorite_off = 0x7f0c0102;
    public static final int favorite_on = 0x7f0c0103;
    public static final int footer = 0x7f0c0104;
    public static final int h_tab_connection = 0x7f0c0105;
    public static final int h_tab_control = 0x7f0c0106;
    public static final int h_tab_import = 0x7f0c0107;
    public static final int h_tab_search = 0x7f0c0108;
    public static final int i_connect = 0x7f0c0109;
    public static final int i_connect_lock = 0x7f0c010a;
    public static final int i_split_dis = 0x7f0c010b;
    public static final int i_split_on = 0x7f0c010c;
    public static final int i_unalterable = 0x7f0c010d;
    public static final int i_unconnect = 0x7f0c010e;
    public static final int i_unconnect_lock = 0x7f0c010f;
    public static final int i_wireless0 = 0x7f0c0110;
    public static final int i_wireless1 = 0x7f0c0111;
    public static final int i_wireless2 = 0x7f0c0112;
    public static final int i_wireless3 = 0x7f0c0113;
    /**
     * This entry has no trailing digit, and it sits next to the numbered 0 to 3 series of the same
     * base. i_wireless has no unnumbered counterpart.
     */
    public static final int i_wirelessterable = 0x7f0c0114;
    public static final int i_wirelessterable0 = 0x7f0c0115;
    public static final int i_wirelessterable1 = 0x7f0c0116;
    public static final int i_wirelessterable2 = 0x7f0c0117;
    public static final int i_wirelessterable3 = 0x7f0c0118;
    /**
     * The four launcher entries are kept as separate IDs. Code that loads one of them does not get
     * the others.
     */
    public static final int ic_launcher = 0x7f0c0119;
    public static final int ic_launcher_background = 0x7f0c011a;
    public static final int ic_launcher_foreground = 0x7f0c011b;
    public static final int ic_launcher_round = 0x7f0c011c;
    public static final int ico_disconnect = 0x7f0c011d;
    public static final int ico_poweroff = 0x7f0c011e;
    public static final int info = 0x7f0c011f;
    public static final int list_ico_add = 0x7f0c0120;
    public static final int list_ico_display_off = 0x7f0c0121;
    public static final int list_ico_display_on = 0x7f0c0122;
    public static final int list_ico_doc_off = 0x7f0c0123;
    public static final int list_ico_folder_off = 0x7f0c0124;
    public static final int list_ico_img_off = 0x7f0c0125;
    public static final int list_ico_none_off = 0x7f0c0126;
    public static final int list_ico_none_on = 0x7f0c0127;
    public static final int list_ico_projector_off = 0x7f0c0128;
    public static final int list_ico_projector_on = 0x7f0c0129;
    public static final int list_ico_search = 0x7f0c012a;
    public static final int list_ico_search_dis = 0x7f0c012b;
    public static final int list_ico_stick_off = 0x7f0c012c;
    public static final int list_ico_stick_on = 0x7f0c012d;
    public static final int media_camera_dis = 0x7f0c012e;
    public static final int media_camera_off = 0x7f0c012f;
    public static final int media_file_dis = 0x7f0c0130;
    public static final int media_file_off = 0x7f0c0131;
    public static final int media_mirroring_dis = 0x7f0c0132;
    public static final int media_mirroring_off = 0x7f0c0133;
    public static final int media_photo_dis = 0x7f0c0134;
    public static final int media_photo_off = 0x7f0c0135;
    public static final int media_web_dis = 0x7f0c0136;
    public static final int media_web_off = 0x7f0c0137;
    public static final int pic_tab_freeze_dis = 0x7f0c0138;
    public static final int pic_tab_freeze_off = 0x7f0c0139;
    public static final int pic_tab_freeze_on = 0x7f0c013a;
    public static final int pic_tab_mute_dis = 0x7f0c013b;
    public static final int pic_tab_mute_off = 0x7f0c013c;
    public static final int pic_tab_mute_on = 0x7f0c013d;
    public static final int pic_tab_resume_dis = 0x7f0c013e;
    public static final int pic_tab_resume_off = 0x7f0c013f;
    public static final int pic_tab_resume_on = 0x7f0c0140;
    /**
     * pointer1 is followed directly by pointer10, since a name that is a prefix of another sorts
     * first. Worked example: pointer1 + 1 is 0x7f0c0142, which is pointer10, not pointer2.
     */
    public static final int pointer1 = 0x7f0c0141;
    public static final int pointer10 = 0x7f0c0142;
    public static final int pointer11 = 0x7f0c0143;
    public static final int pointer12 = 0x7f0c0144;
    public static final int pointer13 = 0x7f0c0145;
    public static final int pointer14 = 0x7f0c0146;
    public static final int pointer15 = 0x7f0c0147;
    public static final int pointer16 = 0x7f0c0148;
    public static final int pointer17 = 0x7f0c0149;
    public static final int pointer18 = 0x7f0c014a;
    public static final int pointer19 = 0x7f0c014b;
    /**
     * pointer2 is 0x7f0c014c, eleven entries after pointer1 (0x7f0c0141), because pointer10 to
     * pointer19 fall in between.
     */
    public static final int pointer2 = 0x7f0c014c;
    public static final int pointer20 = 0x7f0c014d;
    public static final int pointer21 = 0x7f0c014e;
    public static final int pointer22 = 0x7f0c014f;
    public static final int pointer23 = 0x7f0c0150;
    public static final int pointer24 = 0x7f0c0151;
    public static final int pointer25 = 0x7f0c0152;
    public static final int pointer26 = 0x7f0c0153;
    public static final int pointer27 = 0x7f0c0154;
    public static final int pointer28 = 0x7f0c0155;
    public static final int pointer29 = 0x7f0c0156;
    public static final int pointer3 = 0x7f0c0157;
    /**
     * pointer30 comes right after pointer3, so the pointer entries run from 0x7f0c0141 to
     * 0x7f0c015e, 30 in all, but not in numeric order.
     */
    public static final int pointer30 = 0x7f0c0158;
    public static final int pointer4 = 0x7f0c0159;
    public static final int pointer5 = 0x7f0c015a;
    public static final int pointer6 = 0x7f0c015b;
    public static final int pointer7 = 0x7f0c015c;
    public static final int pointer8 = 0x7f0c015d;
    public static final int pointer9 = 0x7f0c015e;
    public static final int qr = 0x7f0c015f;
    /**
     * side_presenter and side_qr have no _dis variant, unlike the other side_ entries, which come
     * in plain and _dis pairs.
     */
    public static final int side_camera = 0x7f0c0160;
    public static final int side_camera_dis = 0x7f0c0161;
    public static final int side_disconnect = 0x7f0c0162;
    public static final int side_disconnect_dis = 0x7f0c0163;
    public static final int side_file = 0x7f0c0164;
    public static final int side_file_dis = 0x7f0c0165;
    public static final int side_freeze = 0x7f0c0166;
    public static final int side_freeze_dis = 0x7f0c0167;
    public static final int side_info = 0x7f0c0168;
    public static final int side_info_dis = 0x7f0c0169;
    public static final int side_lock = 0x7f0c016a;
    public static final int side_lock_dis = 0x7f0c016b;
    public static final int side_maximize = 0x7f0c016c;
    public static final int side_maximize_dis = 0x7f0c016d;
    public static final int side_media = 0x7f0c016e;
    public static final int side_media_dis = 0x7f0c016f;
    public static final int side_minimize = 0x7f0c0170;
    public static final int side_minimize_dis = 0x7f0c0171;
    public static final int side_mirroring = 0x7f0c0172;
    public static final int side_mirroring_dis = 0x7f0c0173;
    public static final int side_noinfo = 0x7f0c0174;
    public static final int side_noinfo_dis = 0x7f0c0175;
    public static final int side_photo = 0x7f0c0176;
    public static final int side_photo_dis = 0x7f0c0177;
    public static final int side_presenter = 0x7f0c0178;
    public static final int side_qr = 0x7f0c0179;
    public static final int side_resume = 0x7f0c017a;
    public static final int side_resume_dis = 0x7f0c017b;
    public static final int side_settings = 0x7f0c017c;
    public static final int side_settings_dis = 0x7f0c017d;
    public static final int side_unlock = 0x7f0c017e;
    public static final int side_unlock_dis = 0x7f0c017f;
    public static final int side_web = 0x7f0c0180;
    public static final int side_web_dis = 0x7f0c0181;
    public static final int slider_ball = 0x7f0c0182;
    public static final int slider_default = 0x7f0c0183;
    public static final int slider_left = 0x7f0c0184;
    public static final int slider_right = 0x7f0c0185;
    public static final int sou_tab_mute_dis = 0x7f0c0186;
    public static final int sou_tab_mute_off = 0x7f0c0187;
    public static final int sou_tab_mute_on = 0x7f0c0188;
    public static final int sou_tab_play_dis = 0x7f0c0189;
    public static final int sou_tab_play_off = 0x7f0c018a;
    public static final int sou_tab_play_on = 0x7f0c018b;
    /**
     * splash_1 and splash_2 are adjacent entries, so here the numeric suffix and the entry order
     * happen to agree, because both are single digits.
     */
    public static final int splash_1 = 0x7f0c018c;
    public static final int splash_2 = 0x7f0c018d;
    public static final int sub_footer = 0x7f0c018e;
    public static final int sub_footer_camera = 0x7f0c018f;
    /**
     * tut_01 to tut_05 are zero-padded. That keeps their entry order the same as their numeric
     * order, unlike the pointer series.
     */
    public static final int tut_01 = 0x7f0c0190;
    public static final int tut_02 = 0x7f0c0191;
    public static final int tut_03 = 0x7f0c0192;
    public static final int tut_04 = 0x7f0c0193;
    public static final int tut_05 = 0x7f0c0194;
    public static final int waiting_bkimg = 0x7f0c0195;
    public static final int waiting_copyright = 0x7f0c0196;
    public static final int waiting_img = 0x7f0c0197;
    public static final int waiting_logo = 0x7f0c0198;
    /**
     * The last entry in this type is index 0x0199, so there are 410 entries from 0x0000 to 0x0199.
     * The 16-bit entry field allows at most 65536 entries per type.
     */
    public static final int waiting_nec = 0x7f0c0199;

    /**
     * The private constructor stops the class from being instantiated. It only holds static
     * constants.
     */
    private R$mipmap() {
    }
}
