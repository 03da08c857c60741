// Stand-in for the Facebook SDK 4.x's FacebookCallback (not served by any registry as a plain library): the
// outcome of a login, told on the main thread.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
