// Stand-in for the maker's HTTP library: the callback of a request, run on the main thread.
package com.qc.framework.http.interfaces;

import com.qc.framework.nohttp.HttpError;

public interface HttpResultInterface {
    void onSuccess(String result);

    void onFailed(HttpError error);
}
