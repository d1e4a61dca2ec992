package com.lorlador.android;

/**
 * This class stores result identifiers for all activities within the
 * Lorlador Application
 *
 * @see LorladorRequestCode
 */
public class LorladorResultCode {
    /**
     * All values are positive, so none equals RESULT_OK (-1) or RESULT_CANCELED (0). Sharing
     * numbers with request codes, such as 3000, is harmless.
     */
    public static final int RESULT_LORLADOR_SIGN_UP_SUCCESS = 2001;
    public static final int RESULT_LORLADOR_SIGN_UP_FAILED = 2002;
    public static final int RESULT_FACEBOOK_LOGIN_SUCCESS = 3000;
    public static final int RESULT_FACEBOOK_LOGIN_FAILED = 3001;
    public static final int RESULT_TWITTER_LOGIN_SUCCESS = 3002;
    public static final int RESULT_TWITTER_LOGIN_FAILED = 3003;
    public static final int RESULT_FILE_UPLOAD_REQUESTED = 3004;
    public static final int RESULT_UPLOAD_DESTINATION = 3005;
}
