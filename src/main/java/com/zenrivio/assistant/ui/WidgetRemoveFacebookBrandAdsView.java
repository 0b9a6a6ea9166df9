/*
 * Assistant icon view that, when shown, inflates its layout into itself and refreshes its parent
 * row. A click opens a monetization screen, then the view reports itself hidden. The constructor
 * calls initLayout to set the layout, so a subclass can supply another layout by overriding it.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.resources.ResourceIds;

public class WidgetRemoveFacebookBrandAdsView extends AssistantIconView {
    protected int layoutId;

    public WidgetRemoveFacebookBrandAdsView(Context context) {
        this(context, null);
    }

    public WidgetRemoveFacebookBrandAdsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetRemoveFacebookBrandAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLayout();
    }
    
    private void openMonetization() {
        Intent intent = GuideIntentFactory.createIntent(getContext(), "mcafee.intent.action.placeholder");
        intent.putExtra("MONETIZATION_TRIGGER", "MONETIZATION_TRIGGER_WIDGET");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        notifyViewHidden();
    }

    @Override
    public void show() {
        super.show();

        LayoutInflater.from(getContext()).inflate(layoutId, this);
        refreshParentRow();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMonetization();
            }
        });
    }

    public void makeViewVisible(boolean visible) {
        if (Log2.isLoggable("WidgetRemoveFacebookBrandAdsView", Log.DEBUG)) {
            Log2.debug("WidgetRemoveFacebookBrandAdsView", "makeViewVisible: " + visible);
        }

        // GONE rather than INVISIBLE, so the hidden view takes no space in its row.
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Runs from the constructor before a subclass's own field initializers, so an override must
     * not rely on its fields.
     */
    protected void initLayout() {
        layoutId = ResourceIds.layout.assistant_remove_ads_view;
    }
}
