/*
 * Service result carrying only a subscribed flag, false when absent.
 */
package com.zenradex.core.web;

public class MiscServiceResult extends ServiceResult {
    private boolean subscribed;

    public boolean isSubscribed() {
        return subscribed;
    }
}
