package com.zenrivio.fragment.toolkit;

/**
 * A FeatureFragment that passes feature updates straight on.
 */
public class MonoFeatureFragment extends FeatureFragment {
    /**
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#updateFeature(boolean)
     */
    @Override
    protected void updateFeature(boolean back) {
        // The flag is forwarded unchanged.
        super.updateFeature(back);
    }
}
