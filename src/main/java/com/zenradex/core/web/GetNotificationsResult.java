/*
 * Service result listing notification items; null when the response has no notifications field.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.NotificationItem;

import java.util.List;

public class GetNotificationsResult extends ServiceResult {
    private List<NotificationItem> notifications;

    public List<NotificationItem> getNotifications() {
        return notifications;
    }
}
