package com.lorlador.android;

/**
 * This interface stores request identifiers for all activities within the
 * Lorlador Application
 *
 * @see LorladorResultCode
 */
public interface LorladorRequestCode {
    /**
     * Each code must be unique among the requests one activity starts. Codes must also stay below
     * 65536, because the support FragmentActivity reserves the upper bits.
     */
    public static final int REQUEST_LORLADOR_SIGNUP = 2000;
    public static final int REQUEST_FACEBOOK_LOGIN = 3000;
    public static final int REQUEST_TWITTER_LOGIN = 3001;
    public static final int REMOVE_A_UPLOAD_DLG = 4000;
    public static final int UPLOAD_HERE_REQUEST = 5000;
    public static final int TAKE_A_PHOTO = 6000;
    public static final int TAKE_A_VIDEO = 7000;
    public static final int UPLOAD_DESTINATION_REQUEST = 8000;
    public static final int CHOOSE_FILES_UPLOAD_REQUEST = 9000;

}
