/*
 * Fluent description of one tutorial step: a target given as a View or as a view id resolved
 * later, plus title, message and button text given either as strings or as string resources, and a
 * radius scale. Resource texts are loaded through the Context passed to the getters and then
 * cached in the string fields.
 */
package com.zenradex.app.showcase;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.View;

public class ShowcaseItem {
    private View view;
    /**
     * Stays 0 when the item was built from a View.
     */
    @IdRes private int viewId;
    private String title;
    @StringRes private int titleRes;
    private String message;
    @StringRes private int messageRes;
    private String buttonText;
    @StringRes private int buttonRes;
    /**
     * Scales the larger side of the target; with 1, the circle's diameter equals that side.
     */
    private float radiusScale = 1f;

    private ShowcaseItem() { }

    public static ShowcaseItem forView(View view) {
        ShowcaseItem showcaseItem = new ShowcaseItem();
        showcaseItem.view = view;
        return showcaseItem;
    }

    public static ShowcaseItem forView(@IdRes int viewId) {
        ShowcaseItem showcaseItem = new ShowcaseItem();
        showcaseItem.viewId = viewId;
        return showcaseItem;

    }

    /**
     * A non-null literal wins over a resource set earlier, because getTitle loads the resource
     * only while title is null; the same holds for message and button.
     */
    public ShowcaseItem withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Clearing the literal lets getTitle fall back to the resource.
     */
    public ShowcaseItem withTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
        this.title = null;
        return this;
    }

    public ShowcaseItem withMessage(String message) {
        this.message = message;
        return this;
    }

    public ShowcaseItem withMessage(@StringRes int messageRes) {
        this.messageRes = messageRes;
        this.message = null;
        return this;
    }

    public ShowcaseItem withButton(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public ShowcaseItem withButton(@StringRes int buttonRes) {
        this.buttonRes = buttonRes;
        this.buttonText = null;
        return this;
    }

    public ShowcaseItem withRadiusScale(float radiusScale) {
        this.radiusScale = radiusScale;
        return this;
    }

    public String getTitle(Context context) {
        // The result is cached, so later calls ignore their Context. With neither form set, null
        // is returned.
        if (title == null && titleRes != 0) {
            title = context.getString(titleRes);
        }
        return title;
    }

    public String getMessage(Context context) {
        if (message == null && messageRes != 0) {
            message = context.getString(messageRes);
        }
        return message;
    }

    public String getButtonText(Context context) {
        if (buttonText == null && buttonRes != 0) {
            buttonText = context.getString(buttonRes);
        }
        return buttonText;
    }

    public float getRadiusScale() {
        return radiusScale;
    }

    /**
     * Showcase treats a null result as a missing target and skips the item.
     */
    public View resolveView(View root) {
        if (view == null) {
            // A successful lookup is cached; a failed one returns null and is retried on the next
            // call.
            view = root.findViewById(viewId);
        }
        return view;
    }
}
