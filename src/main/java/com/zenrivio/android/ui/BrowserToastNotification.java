/*
 * Short-lived activity that inflates a custom layout and fills its text with the product name. It
 * shows that layout as a short toast along the bottom edge and finishes at once, so only the toast
 * stays visible.
 */
package com.zenrivio.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;

/**
 * This class is responsible for displaying the Safe browsing text on the toast.
 */
public class BrowserToastNotification extends BaseActivity {

    public BrowserToastNotification() {
        super(2147483622);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toast is built from the application context so it can outlive this activity, which
        // finishes immediately.
        Context context = getApplicationContext();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(ResourceIds.LayoutRes.sa_browser_toast_layout,
                (ViewGroup) findViewById(ResourceIds.IdRes.toast_layout_root));

        TextView text = (TextView) layout.findViewById(ResourceIds.IdRes.text);
        text.setText(getString(ResourceIds.StringRes.sa_browser_notification,
                ProductInfo.getString(this, "product_name")));

        ToastFactory.ToastApi toast = ToastFactory.create(context);
        // Stretches across the full width at the bottom, lifted 8 pixels from the edge.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 8);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        finish();
    }
}
