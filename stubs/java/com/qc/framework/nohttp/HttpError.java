// Stand-in for the maker's HTTP library: the error a failed request hands to its callback.
package com.qc.framework.nohttp;

public class HttpError {
    private final String errMessage;

    public HttpError(String errMessage) {
        this.errMessage = errMessage;
    }

    public String getErrMessage() {
        return errMessage;
    }
}
