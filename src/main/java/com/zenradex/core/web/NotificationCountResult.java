/*
 * Service result with a notification count, zero when absent.
 */
package com.zenradex.core.web;

public class NotificationCountResult extends ServiceResult {
    private int count;

    public int getCount() {
        return count;
    }
}
