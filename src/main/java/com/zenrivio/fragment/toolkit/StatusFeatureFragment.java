package com.zenrivio.fragment.toolkit;

public class StatusFeatureFragment extends FeatureFragment {
}
