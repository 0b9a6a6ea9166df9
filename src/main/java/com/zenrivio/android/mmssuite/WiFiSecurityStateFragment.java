/*
 * Shows the security status of the current Wi-Fi connection by switching the header, icon, title,
 * threat text and activity icons among a disconnected, safe, unsecure (open or WEP) and attack
 * screen. Status comes from the shared WiFiRiskManager. It is read on onResume and pushed through
 * WiFiRiskListener callbacks, which are registered between onStart and onStop. Each screen is
 * drawn in a Runnable posted through UiThread.post, and the network name is re-read when it runs,
 * falling back to the disconnected screen if it is null. For medium risk an open-network screen is
 * shown first, and a scan submitted to TaskExecutor may replace it with the WEP variant.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.ui.WifiAttackHelpOutActivity;
import com.zenrivio.wifi.util.WifiUtils2;
import com.ixsarix.utils.CommonPhoneUtils;

public class WiFiSecurityStateFragment
		extends BaseFragment
		implements View.OnClickListener, WiFiRiskManager.WiFiRiskListener {
	private TextView title;
	private TextView description;
	private TextView threatType;
	private TextView recommendations;
	private TextView financeView;
	private TextView chatView;
	private TextView videoView;
	private TextView disconnectButton;
	/**
	 * Single shared manager that supplies the risk level, the connected network and listener
	 * registration for every method below.
	 */
	private WiFiRiskManager wifiMonitor;
	private ViewGroup header;
	private ViewGroup recommendationsContainer;
	private ImageView threatIcon;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Assigned here; onStop and onStart check it for null before adding or removing the listener.
		this.wifiMonitor = WiFiRiskManager.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If the base class inflates no view, no fields are bound and no click listeners are set.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (null == view) {
			return null;
		}
		this.header = view.findViewById(ResourceIds.IdRes.sa_wifi_header);
		this.recommendationsContainer = view.findViewById(ResourceIds.IdRes.recommendations_container);
		threatIcon = view.findViewById(ResourceIds.IdRes.threat_icon);
		this.title = view.findViewById(ResourceIds.IdRes.activity_title);
		this.description = view.findViewById(ResourceIds.IdRes.activity_description);
		disconnectButton = view.findViewById(ResourceIds.IdRes.wifi_disconnect_btn);

        this.threatType = view.findViewById(ResourceIds.IdRes.activity_threat_type);
        // The threat text is clickable. onClick below handles it by checking the view id.
        threatType.setOnClickListener(this);

		this.recommendations = view.findViewById(ResourceIds.IdRes.recommendations);
		this.financeView = view.findViewById(ResourceIds.IdRes.activity_finance);
		this.chatView = view.findViewById(ResourceIds.IdRes.activity_chat);
		this.videoView = view.findViewById(ResourceIds.IdRes.activity_video);
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When getContext() returns null the tap does nothing.
				if (getContext() != null) {
					// API 26 and later opens system Wi-Fi settings plus a toast naming the
					// network. Older versions call WifiUtils2.forgetNetwork instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Open the system Wi-Fi settings and tell the user which network to leave
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						String networkName = getNetworkName();
						ToastFactory.createWithText(
								getContext(),
                                getString(ResourceIds.StringRes.wifi_tutorial_disconnect,
                                new Object[] {networkName}),
                                Toast.LENGTH_LONG).show();
					} else {
						WifiUtils2.forgetNetwork(getContext());
					}
				}
			}
		});

		return view;
	}

	/**
	 * WEP shows the weak-network text, and every other auth type, including NONE, shows the
	 * open-network text. Example: Medium risk first passes NONE (open text), and a later WEP scan
	 * result redraws with WEP (weak text).
	 */
	private void showUnsecureWifi(final WifiAuthType authType) {

		UiThread.post(new Runnable() {
			@Override
			public void run() {
				// Read when the runnable runs, not when it was posted, so a connection lost in
				// between shows the disconnected screen instead of a stale name.
				final String networkName = getNetworkName();
				if (networkName == null) {
					showDisconnectedState();
				} else {
					description.setText(networkName);
					header.setBackgroundResource(ResourceIds.DrawableRes.sa_wifi_remind_bg);
					threatIcon.setImageResource(ResourceIds.DrawableRes.unsecure_wifi);
					title.setText(ResourceIds.StringRes.sa_wifi_unsafe);
					switch (authType) {
						case WEP:
							threatType.setText(ResourceIds.StringRes.sa_wifi_weak_type);
							break;
						default:
							threatType.setText(ResourceIds.StringRes.sa_wifi_open_type);
							break;
					}
					// Unlike the safe screen, the disconnect button is shown. Finance and chat get
					// their "dont" icons while video keeps its normal icon.
					recommendationsContainer.setVisibility(View.VISIBLE);
					disconnectButton.setVisibility(View.VISIBLE);
					recommendations.setText(ResourceIds.StringRes.wifi_open_description);
					financeView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_finance_dont, 0, 0);
					chatView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_chat_dont, 0, 0);
					videoView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_video, 0, 0);
				}
			}
		});
	}

	/**
	 * Not connected → disconnected screen. Connected → screen chosen by the manager's current risk
	 * level.
	 */
	private void refreshState() {
		if (!isWifiConnected()) {
			showDisconnectedState();
		} else {
			applyRiskLevel();
		}
	}

	private void showSafeState() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				final String networkName = getNetworkName();
				if (networkName == null) {
					showDisconnectedState();
				} else {
					description.setText(networkName);
					header.setBackgroundResource(ResourceIds.DrawableRes.sa_wifi_safe_bg);
					threatIcon.setImageResource(ResourceIds.DrawableRes.secure_wifi);
					title.setText(ResourceIds.StringRes.sa_wifi_safe);
					threatType.setText(ResourceIds.StringRes.sa_wifi_safe_type);
					recommendationsContainer.setVisibility(View.VISIBLE);
					// The safe screen hides the disconnect button, and all three activity icons
					// use their normal variants.
					disconnectButton.setVisibility(View.GONE);
					recommendations.setText(ResourceIds.StringRes.sa_wifi_recommendation);
					financeView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_finance, 0, 0);
					chatView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_chat, 0, 0);
					videoView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_video, 0, 0);
				}
			}
		});
	}

	private void showAttackState() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				final String networkName = getNetworkName();
				if (networkName == null) {
					showDisconnectedState();
				} else {
					description.setText(networkName);
					header.setBackgroundResource(ResourceIds.DrawableRes.sa_wifi_risk_bg);
					threatIcon.setImageResource(ResourceIds.DrawableRes.attack_wifi);
					title.setText(ResourceIds.StringRes.sa_wifi_attack);
                    // The threat text is built from the manager's current risk type via WifiUtils2
                    // and applied as styled text, rather than from a fixed string resource.
                    WifiRisk.RiskType riskType = wifiMonitor.getRisk().getRiskType();
                    String str = WifiUtils2.getRiskMessageWithIcon(getContext(), ResourceIds.StringRes.wifi_threat_type_attack, riskType);
                    CommonPhoneUtils.setStyledText(getContext(), threatType, str);
					recommendationsContainer.setVisibility(View.VISIBLE);
					disconnectButton.setVisibility(View.VISIBLE);
					recommendations.setText(ResourceIds.StringRes.wifi_arp_description);
					// At attack level all three activities, including video, get their "dont"
					// icons.
					financeView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_finance_dont, 0, 0);
					chatView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_chat_dont, 0, 0);
					videoView.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableRes.ic_video_dont, 0, 0);
				}
			}
		});
	}

	/**
	 * Does not consult the network name. It only resets the header, icon and texts and hides the
	 * recommendations block.
	 */
	private void showDisconnectedState() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				header.setBackgroundResource(ResourceIds.DrawableRes.sa_wifi_disable_bg);
				threatIcon.setImageResource(ResourceIds.DrawableRes.disconnected_wifi);
				title.setText(ResourceIds.StringRes.sa_wifi_disconnected);
				description.setText("");
				threatType.setText("");
				recommendationsContainer.setVisibility(View.GONE);
			}
		});
	}

	private String getNetworkName() {    //When Device is not in connected state it gives null
		// The credentials' user name is taken as the network name and passed through
		// WifiUtils2.stripQuotes. Null credentials pass null.
		BasicCredentials credentials = wifiMonitor.getConnectedWifi();
        return WifiUtils2.stripQuotes(credentials != null ? credentials.getUserName() : null);
	}

	private boolean isWifiConnected() {
        return wifiMonitor.getConnectedWifi() != null;
	}

	/**
	 * Null credentials submit nothing. The scan runs as a TaskExecutor task, and only a WepWifi
	 * result redraws the screen. A null result or any other risk type leaves the open-network
	 * screen in place.
	 */
	private void checkWepRisk(final BasicCredentials credentials) {
		if (credentials != null) {
			TaskExecutor.submit(new Runnable() {
				@Override
				public void run() {
					OpenWifiScanner scanner = new OpenWifiScanner(getContext());
					WifiRisk wifiRisk = scanner.getRisk(credentials);
					if (wifiRisk != null) {
						if (wifiRisk.getRiskType() == WifiRisk.RiskType.WepWifi)
							showUnsecureWifi(WifiAuthType.WEP);
					}
				}
			});
		}
	}

	/**
	 * High → attack screen. Medium → open-network screen plus a WEP check. Low → safe screen.
	 */
	private void applyRiskLevel() {
		WifiRisk.RiskLevel riskLevel = wifiMonitor.getRiskLevel();
		switch (riskLevel) {
			case High:
				showAttackState();
				break;
			case Medium:
				showUnsecureWifi(WifiAuthType.NONE);
				checkWepRisk(wifiMonitor.getConnectedWifi());
				break;
			case Low:
				showSafeState();
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every resume, because changes that happened while the listener was removed in
		// onStop were never delivered.
		refreshState();
	}

	@Override
	public void onStop() {
		if (wifiMonitor != null) {
			// Removes the listener registered in onStart.
			wifiMonitor.removeListener(this);
		}
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// After registering, a Medium level also starts a WEP check for the connected network.
		if (wifiMonitor != null) {
			wifiMonitor.addListener(this);
			if (wifiMonitor.getRiskLevel() == WifiRisk.RiskLevel.Medium) {
				checkWepRisk(wifiMonitor.getConnectedWifi());
			}
		}
	}

	@Override
	public void onPause() {
		// Only logs. The listener stays registered until onStop.
		if (Log2.isLoggable("WiFiSecurityStateFragment", Log.DEBUG)) {
			Log2.debug("WiFiSecurityStateFragment", "refresh fragment");
		}
		super.onPause();
	}

	@Override
	public void onRiskChanged(final Credentials credentials, final WifiRisk risk, Object arg) {
		// A Medium risk with a WifiAuthType arg draws the unsecure screen with that type directly
		// and skips the WEP scan. Example: Medium + WEP → weak text. Medium with a null arg, or
		// any other level, re-reads the level from the manager through applyRiskLevel, so the
		// passed risk is used only for this test.
		if (risk.getRiskLevel() == WifiRisk.RiskLevel.Medium && arg != null && arg instanceof WifiAuthType) {
			WifiAuthType authType = (WifiAuthType) arg;
			showUnsecureWifi(authType);
		} else {
			applyRiskLevel();
		}
	}

	@Override
	public void onConnect(BasicCredentials credentials) {
		// A new connection redraws from the manager's current level rather than from the passed
		// credentials.
		applyRiskLevel();
	}

	@Override
	public void onConnectionLost() {
		showDisconnectedState();
	}

    @Override
    public void onClick(View view) {
        int id = view.getId();
		// Tapping the threat text opens the help screen only at High risk. At other levels the tap
		// does nothing.
		if (id == ResourceIds.IdRes.activity_threat_type) {
            if (WifiRisk.RiskLevel.High == wifiMonitor.getRiskLevel()) {
                WifiAttackHelpOutActivity.startHelpActivity(getActivity());
            }
        }
    }
}
