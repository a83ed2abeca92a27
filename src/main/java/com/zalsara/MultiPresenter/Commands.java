/*
 * Gathers shared constants: a default pen size and colour option taken from PenToolConstants, and
 * string command names. Each command value is its constant's name prefixed with CMD_, so the
 * values are as distinct as the names.
 */
package com.zalsara.MultiPresenter;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants;

public class Commands {

    /**
     * Fixed as Size3 and Color01; because they are static final, every user sees the same values.
     */
    public static final PenToolConstants.PenSize         SIZE = PenToolConstants.PenSize.Size3;
    public static final PenToolConstants.ColorOption     COLOR = PenToolConstants.ColorOption.Color01;

    public static final String SET_TITLE = "CMD_SET_TITLE";

    public static final String SET_TITLE_ELLIPSIZE = "CMD_SET_TITLE_ELLIPSIZE";

    public static final String SHOW_PROGRESS = "CMD_SHOW_PROGRESS";

    public static final String HIDE_PROGRESS = "CMD_HIDE_PROGRESS";

    public static final String PUSH_FRAGMENT = "CMD_PUSH_FRAGMENT";

    public static final String POP_FRAGMENT = "CMD_POP_FRAGMENT";

    public static final String SHOW_HEADER = "CMD_SHOW_HEADER";

    public static final String HIDE_HEADER = "CMD_HIDE_HEADER";

    public static final String SHOW_DIALOG = "CMD_SHOW_DIALOG";

    public static final String DISMISS_DIALOG = "CMD_DISMISS_DIALOG";

    public static final String SHOW_CONNECTION_DIALOG = "CMD_SHOW_CONNECTION_DIALOG";

    public static final String DISMISS_CONNECTION_DIALOG = "CMD_DISMISS_CONNECTION_DIALOG";

    /**
     * The activity-argument commands come as a put, get and remove trio.
     */
    public static final String PUT_ACTIVITY_ARGUMENTS = "CMD_PUT_ACTIVITY_ARGUMENTS";

    public static final String GET_ACTIVITY_ARGUMENTS = "CMD_GET_ACTIVITY_ARGUMENTS";

    public static final String REMOVE_ACTIVITY_ARGUMENTS = "CMD_REMOVE_ACTIVITY_ARGUMENTS";

    /**
     * Orientation lock and unlock come as a pair, as do show and hide for progress, header and
     * menu button, and show and dismiss for the dialogs.
     */
    public static final String LOCK_SCREEN_ORIENTATION = "CMD_LOCK_SCREEN_ORIENTATION";

    public static final String UNLOCK_SCREEN_ORIENTATION = "CMD_UNLOCK_SCREEN_ORIENTATION";

    public static final String SELECT_ALBUM_ITEM = "CMD_SELECT_ALBUM_ITEM";

    public static final String SHOW_MENU_BUTTON = "CMD_SHOW_MENU_BUTTON";

    public static final String HIDE_MENU_BUTTON = "CMD_HIDE_MENU_BUTTON";

    public static final String CHECK_VERSION = "CMD_CHECK_VERSION";
}
