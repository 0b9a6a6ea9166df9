package com.ixsarix.fragments;

/**
 * Holds whether an MLS promo activation was asked for and is still to be launched; the promo
 * banner marks it pending when it shows the activation.
 */
public class MlsPromoLauncher {
	private static final MlsPromoLauncher instance = new MlsPromoLauncher();
	private boolean pending = false;

	public static MlsPromoLauncher getInstance() {
		return instance;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
}
