package com.zalsara.MultiPresenter;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants;

public class Commands {

    /**
     * SIZE and COLOR are final constants, unlike the command keys below.
     */
    public static final PenToolConstants.PenSize         SIZE = PenToolConstants.PenSize.Size3;
    public static final PenToolConstants.ColorOption     COLOR = PenToolConstants.ColorOption.Color01;

    /**
     * The command keys are public static but not final. They are not compile-time constants,
     * cannot serve as switch case labels, and any code can reassign them at run time.
     */
    public static String SET_TITLE = "CMD_SET_TITLE";

    public static String SET_TITLE_ELLIPSIZE = "CMD_SET_TITLE_ELLIPSIZE";

    public static String SHOW_PROGRESS = "CMD_SHOW_PROGRESS";

    public static String HIDE_PROGRESS = "CMD_HIDE_PROGRESS";

    public static String PUSH_FRAGMENT = "CMD_PUSH_FRAGMENT";

    public static String POP_FRAGMENT = "CMD_POP_FRAGMENT";

    public static String SHOW_HEADER = "CMD_SHOW_HEADER";

    public static String HIDE_HEADER = "CMD_HIDE_HEADER";

    public static String SHOW_DIALOG = "CMD_SHOW_DIALOG";

    public static String DISMISS_DIALOG = "CMD_DISMISS_DIALOG";

    public static String SHOW_CONNECTION_DIALOG = "CMD_SHOW_CONNECTION_DIALOG";

    public static String DISMISS_CONNECTION_DIALOG = "CMD_DISMISS_CONNECTION_DIALOG";

    public static String PUT_ACTIVITY_ARGUMENTS = "CMD_PUT_ACTIVITY_ARGUMENTS";

    public static String GET_ACTIVITY_ARGUMENTS = "CMD_GET_ACTIVITY_ARGUMENTS";

    public static String REMOVE_ACTIVITY_ARGUMENTS = "CMD_REMOVE_ACTIVITY_ARGUMENTS";

    public static String LOCK_SCREEN_ORIENTATION = "CMD_LOCK_SCREEN_ORIENTATION";

    public static String UNLOCK_SCREEN_ORIENTATION = "CMD_UNLOCK_SCREEN_ORIENTATION";

    public static String SELECT_ALBUM_ITEM = "CMD_SELECT_ALBUM_ITEM";

    public static String SHOW_MENU_BUTTON = "CMD_SHOW_MENU_BUTTON";

    public static String HIDE_MENU_BUTTON = "CMD_HIDE_MENU_BUTTON";

    public static String CHECK_VERSION = "CMD_CHECK_VERSION";
}
