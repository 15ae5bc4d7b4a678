/*
 * Carries an ErrorCode with a failure: it is either derived from a wrapped exception or passed in
 * with a message.
 */
package com.pelbefen.webservice;

public class ServiceException extends Exception {

    private static final long	serialVersionUID	= 1L;

    private ErrorCode mCode;

    public ServiceException(final Exception e) {
        super(e);
        // getCause() returns the wrapped e, so a SocketTimeoutException, for example, gives
        // TIME_OUT_ERROR.
        this.mCode = ErrorCode.getErrorCodeByCause(this.getCause());
    }

    public ServiceException(ErrorCode errorCode, String message) {
        super(message, null);
        this.mCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return mCode;
    }
}
