/*
 * Restyles the options menu built by ReviewAppsFragment. After the base class fills the menu, the
 * item with id 1 gets its title wrapped in a font span that uses cached typeface 0.
 */
package com.zenrivio.activation.mus.fragments;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrivio.ap.fragments.ReviewAppsFragment;
import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.font.view.FontTypefaceSpan;

/**
 * ReviewAppsFragment override in order to change font
 *
 */
public class TEFReviewAppsFragment extends ReviewAppsFragment {

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(1);

		// set font style for the menu item
		final Typeface ltc = TypefaceCache.getTypeface(getContext(), 0);
		final SpannableStringBuilder sb = new SpannableStringBuilder(item.getTitle());
		final FontTypefaceSpan ltcSpan = new FontTypefaceSpan("Telefonica-Regular.ttf", ltc);
		// The span runs from 0 to the title length and is inclusive at both ends, so it covers the
		// whole title.
		sb.setSpan(ltcSpan, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		item.setTitle(sb);
	}
}
