/*
 * Single step that loads attribute values using the given Context.
 */
package com.zenrivio.android.attributes;

import android.content.Context;

public interface  AttributesLoader {
	
	void load2(Context context);
}
