package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

/**
 * A fragment that reads its settings from the attributes of its &lt;fragment&gt; tag.
 */
public interface CapabilityInflatable {
    void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState);
}
