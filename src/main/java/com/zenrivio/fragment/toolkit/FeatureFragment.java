package com.zenrivio.fragment.toolkit;

public class FeatureFragment extends ActionFragment {
}
