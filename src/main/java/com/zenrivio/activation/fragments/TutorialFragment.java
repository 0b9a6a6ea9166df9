/*
 * Base for feature entries that can show a help page: if a subclass supplies a help file path,
 * proceeding opens a dialog that renders it in a WebView; otherwise the feature's action is
 * started. The dialog window is made invisible and shown again 200 ms after the page finishes
 * loading. Tapped links open externally with a provisioning parameter added, and the dialog's
 * dismissal is passed to an optional external listener.
 */
package com.zenrivio.activation.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.app.AppDialog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;

public class TutorialFragment extends FeatureFragment implements DialogInterface.OnDismissListener {
	private DialogInterface.OnDismissListener externalDismissListener = null;

	/**
	 * Shared by every dialog; it only dismisses, and the dismissal then reaches onDismiss below.
	 */
	private static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public void setDismissListener(DialogInterface.OnDismissListener externalDismissListener) {
		synchronized (this) {
			this.externalDismissListener = externalDismissListener;
		}
	}

	@Override
	public boolean canProceed() {
		boolean result = true;

		// With a help page this returns whatever showDialog(1) returns; without one it returns
		// true whether or not the action was started.
		if (getHelpUrl() != null) {
			result = showDialog(1);
		} else {
			if (!ConfigManager.getInstance(getActivity()).isFeatureLaunchDisabled()) {
				startAction(action);
			}
		}

		return result;
	}

	public CharSequence getTitle() {
		return null;
	}

	@Override
    protected Dialog onCreateDialog(int modalNumber) {
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        
        final WebView webView = new WebView(getActivity());
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.loadUrl("file://" + getHelpUrl());
        
        builder.setTitle(getTitle()).setView(webView);
        builder.setButton(ResourceIds.StringRes.btn_close, 0, dismissListener);
        
        final AppDialog dialog = builder.create();
        dialog.setOnDismissListener(this);
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reveals only a window that is currently hidden; the delayed post undoes the
                // INVISIBLE set by the dialog listener below.
                if(dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null && 
                        dialog.getWindow().getDecorView().getVisibility() != View.VISIBLE){
                    UiThread.postDelayed(new Runnable() {
                        @Override
                        public void run() { dialog.getWindow().getDecorView().setVisibility(View.VISIBLE); }
                                }, 200L);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null) {
                    return false;
                }

                // A non-empty provisioning ID is added as pid, joined with & if the URL already
                // has a query: page?a=1 becomes page?a=1&pid=X and page becomes page?pid=X.
                String provisionId = ProductInfo.getString(view.getContext(), "provisioning_id");
                if (provisionId != null && !"".equals(provisionId)) {
                    provisionId = "pid=" + provisionId;

                    if (url.contains("?")) {
                        url += "&" + provisionId;
                    } else {
                        url += "?" + provisionId;
                    }

                }
                
                // open link in external browser
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url) ));

                // Returning true keeps the WebView from loading the link itself.
                return true;
            }

        });
        
        builder.setDialogListener(new AppDialog.DialogListener() {
            @Override
            public void onDialog(AppDialog dialog) {
                if(dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
                    dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                }
            }
        });
        
        return dialog;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		DialogInterface.OnDismissListener listener;

		// Read under the same lock that setDismissListener uses, then called outside it.
		synchronized (this) {
			listener = externalDismissListener;
		}
		
		if (listener != null) {
			listener.onDismiss(dialog);
		}
	}

	/**
	 * null by default, which makes canProceed skip the dialog; a subclass returns a path to enable
	 * it.
	 */
	protected String getHelpUrl() {
		return null;
	}
}
