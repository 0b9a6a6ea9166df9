/*
 * Loads attribute assets from another installed package, from a folder named after this app's
 * package followed by "attributes". The package comes from the "pkg" attribute or defaults to this
 * app's package plus ".plugin". With "sys" set, it must also be a system or updated system app.
 * Its signature must then pass SignatureVerifier before its resources are used. Any failed check
 * leaves nothing loaded.
 */
package com.zenrivio.android.attributes;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.security.SignatureVerifier;

import java.io.File;

public class ExternalAttributesLoader extends AssetAttributesLoader {
	private static final String TAG = "ExternalAttributesLoader";

	protected String packageName;

	protected boolean systemOnly;

	public ExternalAttributesLoader(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		// Null when "pkg" is absent, which makes getExternalResources skip the lookup and return
		// null.
		packageName = attrs.getAttributeValue(null, "pkg");
		systemOnly = attrs.getAttributeBooleanValue(null, "sys", false);
	}

	public ExternalAttributesLoader(Context context) {
		super(context);
		// For an app with package "a.b" this looks for the package "a.b.plugin".
		packageName = context.getPackageName() + ".plugin";
		systemOnly = false;
	}

	@Override
	public void load2(Context context) {
		final Resources resFrom;
		resFrom = getExternalResources(context);
		if (null != resFrom) {
			// The folder is keyed by this app's package, e.g. "a.b/attributes" when File.separator
			// is '/'.
			loadDirectory(resFrom, context.getPackageName() + File.separator
					+ "attributes");
		}
	}

	protected Resources getExternalResources(Context context) {
		Resources resFrom;
		PackageManager mgr;
		PackageInfo info;

		resFrom = null;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				mgr = context.getPackageManager();
				info = mgr.getPackageInfo(packageName, 0);
				// Zero after masking means neither the system nor the updated-system flag is set,
				// so with systemOnly the package is refused.
				if (systemOnly && 0 == (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))) {
					if (Log2.isLoggable(TAG, Log.WARN)) {
						Log2.debug(TAG, "Application: " + packageName
								+ " is not a system application.");
					}
				} else {
					/* VERIFY THE SIGNATURE */
					if (SignatureVerifier.verifyPackageSignature(context,
							packageName)) {
						resFrom = mgr
								.getResourcesForApplication(info.applicationInfo);
					} else {
						if (Log2.isLoggable(TAG, Log.WARN)) {
							Log2.debug(TAG, "Application: " + packageName
									+ " is not a certificated application.");
						}
					}
				}
			} catch (PackageManager.NameNotFoundException ex) {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Application: " + packageName
							+ " not found.");
				}
			} catch (Exception eMain) {
				Log2.warn(TAG, "getExternalResources()", eMain);
			}
		}
		return (resFrom);
	}
}
