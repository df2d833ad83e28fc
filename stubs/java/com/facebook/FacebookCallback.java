// Stand-in for the Facebook SDK's FacebookCallback (not served here): the stand-in login only ever calls onCancel.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
