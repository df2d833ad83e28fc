/*
 * Keeps a paged, in-memory list of notifications fetched from the web service, plus an unread
 * count that is broadcast to registered listeners. loadMore appends pages keyed by the last held
 * id. reset starts a new generation so that replies to requests sent before it are dropped. The
 * mark methods update local click flags where they apply, then send a request whose reply is
 * ignored.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.web.GetNotificationsResult;
import com.zenradex.core.web.NotificationCountResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationManager {
    private static final int PAGE_SIZE = 20;

    private final WebService webService;
    private final List<NotificationItem> items = new ArrayList<>();
    private boolean hasReachedEnd;
    /**
     * Bumped by reset; loadMore compares it with the value captured when the request was sent to
     * tell stale replies apart.
     */
    private int generation;
    private int count;
    private final List<CountListener> countListeners = new ArrayList<>();

    public NotificationManager(WebService webService) {
        this.webService = webService;
    }

    /**
     * Clears the pages and the end flag but leaves count untouched; resetCount clears that
     * separately.
     */
    public void reset() {
        items.clear();
        hasReachedEnd = false;
        generation++;
    }

    public void resetCount() {
        setCount(0);
    }

    /**
     * Duplicates are ignored, so a listener added twice is notified once and removed by a single
     * call.
     */
    public void addCountListener(CountListener listener) {
        if (!countListeners.contains(listener))
            countListeners.add(listener);
    }

    public void removeCountListener(CountListener listener) {
        countListeners.remove(listener);
    }

    private void setCount(int count) {
        this.count = count;
        // Iterates over a copy so a listener may add or remove listeners from inside
        // onCountChanged.
        for (CountListener listener : new ArrayList<>(countListeners))
            listener.onCountChanged(count);
    }

    public int getCount() {
        return count;
    }

    public void updateCount() {
        // No error listener is passed, so a failed or unsuccessful reply leaves count as it was.
        webService.request(NotificationCountResult.class, "GetNotificationCount", null, new Response.Listener<NotificationCountResult>() {
            @Override
            public void onResponse(NotificationCountResult result) {
                if (result.isSuccessful())
                    setCount(result.getCount());
            }
        });
    }

    public List<NotificationItem> getItems() {
        // Returns a new list, so callers cannot change the held pages, though the item objects are
        // shared.
        return new ArrayList<>(items);
    }

    /**
     * Returns the items that follow the one with id lastId; if lastId is not held, or is the last
     * item, the result is empty.
     */
    public List<NotificationItem> getAfter(int lastId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == lastId)
                return new ArrayList<>(items.subList(i + 1, items.size()));
        }
        return new ArrayList<>();
    }

    public void loadMore(final RequestListener listener) {
        // Replies synchronously with an empty list once a short page has been seen, without
        // calling the service.
        if (hasReachedEnd) {
            listener.onResponse(new ArrayList<NotificationItem>());
            return;
        }
        final int requestGeneration = generation;
        // The next page starts from the last held id, or from 0 when nothing is loaded yet.
        int fromId = items.isEmpty() ? 0 : items.get(items.size() - 1).getId();
        webService.request(GetNotificationsResult.class, "GetNotifications", ParamMap.create()
                .add("fromId", fromId)
                .add("count", PAGE_SIZE), new Response.Listener<GetNotificationsResult>() {
            @Override
            public void onResponse(GetNotificationsResult result) {
                if (!result.isSuccessful()) {
                    // null signals failure, unlike the empty list used both for end of data and
                    // for stale replies.
                    listener.onResponse(null);
                    return;
                }
                List<NotificationItem> loaded = result.getNotifications();
                if (loaded == null)
                    loaded = new ArrayList<>();
                // A reset since the request was sent changes generation; the stale page is then
                // neither stored nor reported.
                if (requestGeneration == generation) {
                    items.addAll(loaded);
                    // A page shorter than PAGE_SIZE ends paging: 20 items keep it open, 7 close
                    // it.
                    hasReachedEnd = loaded.size() < PAGE_SIZE;
                } else {
                    loaded = new ArrayList<>();
                }
                listener.onResponse(new ArrayList<>(loaded));
            }
        });
    }

    public void markSeenFrom(int notificationId) {
        // The count is cleared locally before the request; the reply is ignored, so a failed call
        // does not restore it.
        setCount(0);
        webService.request(ServiceResult.class, "MarkNotificationsSeen", ParamMap.create().add("fromId", notificationId), null);
    }

    public void markSeen(int referenceId) {
        webService.request(ServiceResult.class, "MarkNotificationsSeen",
                ParamMap.create().add("ids", Collections.singletonList(referenceId)), null);
    }

    public void markClicked(int referenceId) {
        // Every held item with that id is flagged, and the request is sent even when none matched.
        for (NotificationItem item : items) {
            if (item.getId() == referenceId)
                item.setClicked(true);
        }
        webService.request(ServiceResult.class, "MarkNotificationsClicked",
                ParamMap.create().add("ids", Collections.singletonList(referenceId)), null);
    }

    public void markClicked(NotificationItem item) {
        item.setClicked(true);
        webService.request(ServiceResult.class, "MarkNotificationsClicked",
                ParamMap.create().add("ids", Collections.singletonList(item.getId())), null);
    }

    public void markAllClicked() {
        for (NotificationItem item : items)
            item.setClicked(true);
        webService.request(ServiceResult.class, "MarkNotificationsClicked", ParamMap.create().add("all", true), null);
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    public interface RequestListener {
        void onResponse(List<NotificationItem> items);
    }
}
