package com.zenrivio.fragment.toolkit;

public class BannerFragment extends ActionFragment {
}
