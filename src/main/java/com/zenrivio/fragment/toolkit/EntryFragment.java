package com.zenrivio.fragment.toolkit;

public class EntryFragment extends ActionFragment {
}
