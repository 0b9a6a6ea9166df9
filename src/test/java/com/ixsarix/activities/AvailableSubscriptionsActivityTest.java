package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.SubscriptionModel;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AvailableSubscriptionsActivityTest {
    @Test
    public void offersEachSubscriptionAndHandsTheChosenOneToThePurchaseLicenceUnchanged() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<SubscriptionModel> offers = new ArrayList<SubscriptionModel>();
        offers.add(new SubscriptionModel("sub.year", "1 year", "29.99 EUR"));
        offers.add(new SubscriptionModel("sub.month", "1 month", "3.99 EUR"));
        Intent intent = QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.getIntent(app)
                .putExtra("subscription_list", offers);
        assertEquals(AvailableSubscriptionsActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        AvailableSubscriptionsActivity activity = Robolectric.buildActivity(AvailableSubscriptionsActivity.class, intent)
                .setup().get();
        RadioGroup group = activity.findViewById(R.id.subscriptions_group);
        assertEquals(2, group.getChildCount());
        RadioButton month = (RadioButton) group.getChildAt(1);
        assertEquals("1 month: 3.99 EUR", month.getText().toString());
        month.setChecked(true);
        activity.findViewById(R.id.button_continue).performClick();

        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_PURCHASE_ACTIVITY.toString(), purchase.getAction());
        assertEquals("sub.month", ((SubscriptionModel) purchase.getSerializableExtra("subscription_selected")).getProductId());
        // Choosing is not buying: the licence stays what the server gave (none).
        assertEquals(0, new ComponentRegistrar(app).getSubscriptionType());
    }
}
