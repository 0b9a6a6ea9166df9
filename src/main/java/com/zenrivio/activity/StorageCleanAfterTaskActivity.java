/*
 * Reuses the widget after-task popup but hides its product name view after the base setup has
 * filled it.
 */
package com.zenrivio.activity;

import android.view.View;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.TextView;

public class StorageCleanAfterTaskActivity extends WidgetAfterTaskActivity {

    @Override
    void ensureRebuildTask() {
        // The super call must run first, because it binds and fills the product name view that is
        // hidden here.
        super.ensureRebuildTask();

        TextView productNameView = (TextView) this
                .findViewById(ResourceIds.IdRes.after_task_product_name);
        productNameView.setVisibility(View.GONE);

    }
}
