/*
 * Checked exception that carries an ErrorCode along with its message, so a caller can branch on
 * the kind of failure instead of parsing text. Each ErrorCode constant holds a short string code;
 * three of them are HTTP status numbers written as text.
 */
package com.opera.max.download;

public class DownloadException extends Exception {
    /**
     * Set once by the constructor and never changed. It holds whatever the caller passed,
     * including null.
     */
    public final ErrorCode errorCode;

    public DownloadException(ErrorCode code, String message) {
        super(message);
        this.errorCode = code;
    }

    public enum ErrorCode {
        UNHANDLED_ERROR("UnhandledError"),
        UNHANDLED_SERVER_STATUS("UnhandledServerStatus"),
        HTTP_AUTHENTICATE_FAILED("401"),
        PROXY_AUTHENTICATE_FAILED("407"),
        RANGE_NOT_SATISFIABLE("416"),

        NET_IOEXCEPTION("NetIOException"),
        NET_WIFI_IS_OFF("WifiIsOff"),

        FILE_IOEXCEPTION("FileIOExc"),

        DOWNLOAD_RESTART("Restart"),

        INTERRUPTED("Interrupted"),

        DOWNLOAD_NEED_RETRY("Retry"),

        FILE_BROKEN("FileBroken"),
        HTTP_NEED_REDIRECT("Redirect"),
        REACH_MAX_NUM("ReachMaxNux");

        private final String code;

        private ErrorCode(String code) {
            this.code = code;
        }

    }
}
