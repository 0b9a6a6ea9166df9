package com.zenrivio.fragment.toolkit;

public class SecurityReportEntryFragment extends FeatureFragment {
}
