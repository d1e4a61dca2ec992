package com.lorlador.android;

/**
 * This class stores extra identifiers for general menu item within the
 * Application
 *
 * @see LorladorMenuItem
 * @see LorladorResultCode
 */
public class LorladorMenuItem {
    /**
     * Menu IDs run consecutively from 1000. A new item needs a value that no other item in the
     * same menu already uses.
     */
    public static final int CONTEXT_MENU_ADD_TO_FAVORITE = 1000;
    public static final int CONTEXT_MENU_REMOVE_FROM_FAVORITE = 1001;
    public static final int CONTEXT_MENU_SHARE = 1002;
    public static final int CONTEXT_MENU_DELETE = 1003;
    public static final int CONTEXT_MENU_OPEN_WITH = 1004;
    public static final int CONTEXT_MENU_ADD_PHOTO = 1005;
    public static final int CONTEXT_MENU_ADD_VIDEO = 1006;
    public static final int CONTEXT_MENU_CHOOSE_EXISTING = 1007;
}
