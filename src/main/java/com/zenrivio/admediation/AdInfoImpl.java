/*
 * Holds the state of one mediated ad for a placement. The placement id is fixed at construction
 * and every other field is filled in later through setters. The getters for offer id, layout and
 * source URL turn null into an empty string, and equals compares through them, so null and empty
 * count as the same. Equality and hashing cover every field except the timestamp, and the
 * network-specific bundle counts only by its runtime class.
 */
package com.zenrivio.admediation;

import com.zenrivio.admediation.views.AdView;

import java.util.HashSet;
import java.util.Set;

public class AdInfoImpl implements Ad {
	private final String placementId;
	private boolean adLoaded = false;
	/**
	 * Stays 3 until setAdType is called.
	 */
	private int adType = 3;
	private AdNetwork.Type adNetwork;
	private String offerId;
	private Object adBundle;
	/**
	 * getRecommendedViews returns this same set, so anything added to it changes both equality and
	 * hash.
	 */
	private Set<AdView.Type> recommendedViews = new HashSet<>();
	private String layout;
	private String sourceUrl;
	private long timestamp;

	public AdInfoImpl(String placementId) {
		this.placementId = placementId;
	}

	/**
	 * Returns the bundle's class rather than the bundle, so hashCode, like equals, depends only on
	 * the bundle's class and not on its contents.
	 */
	private Object getAdBundleClass() {
		return adBundle != null ? adBundle.getClass() : null;
	}

	/**
	 * Used only by toString; yields an empty string when no bundle is set.
	 */
	private String getAdBundleClassName() {
		return adBundle != null ? adBundle.getClass().toString() : "";
	}

	@Override
	public String getPlacementId() {
		return placementId;
	}

	/**
	 * Set ad type
	 */
	public void setAdType(int adType) {
		this.adType = adType;
	}

	/**
	 * Set timestamp
	 */
	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Set ad network
	 */
	public void setAdNetwork(AdNetwork.Type adNetwork) {
		this.adNetwork = adNetwork;
	}

	/**
	 * Add recommended view
	 */
	public void addRecommendedView(AdView.Type viewType) {
		recommendedViews.add(viewType);
	}

	/**
	 * Set adnetwork-specific bundle
	 */
	public void setAdBundle(Object ad) {
		this.adBundle = ad;
	}

	/**
	 * Set offer Id of this ad
	 */
	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	/**
	 * Set the flag is loaded
	 */
	public void setAdLoaded(boolean isLoaded) {
		this.adLoaded = isLoaded;
	}

	@Override
	public int getAdType() {
		return adType;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	@Override
	public AdNetwork.Type getAdNetwork() {
		return adNetwork;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	@Override
	public String getOfferId() {
		return offerId != null ? offerId : "";
	}

	@Override
	public String getLayout() {
		return layout != null ? layout : "";
	}

	/**
	 * The timestamp is not compared, so two ads that differ only in when they were stamped are
	 * equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (!(other instanceof AdInfoImpl)) {
			return false;
		}

		AdInfoImpl otherAd = (AdInfoImpl) other;

		if (!otherAd.getPlacementId().equals(getPlacementId())) {
			return false;
		}

		if (otherAd.isAdLoaded() != isAdLoaded()) {
			return false;
		}

		if (otherAd.getAdType() != getAdType()) {
			return false;
		}

		// Network types are compared by reference.
		if (otherAd.getAdNetwork() != getAdNetwork()) {
			return false;
		}

		if (!otherAd.getOfferId().equals(getOfferId())) {
			return false;
		}

		// Bundles are compared only by class. An ad with a bundle never equals one without.
		if (otherAd.getAdBundle() != null || getAdBundle() != null) {
			if (otherAd.getAdBundle() != null && getAdBundle() == null) {
				return false;
			}

			if (otherAd.getAdBundle() == null && getAdBundle() != null) {
				return false;
			}

			if (otherAd.getAdBundle().getClass() != getAdBundle().getClass()) {
				return false;
			}
		}

		// The view sets are compared through their string forms.
		if (!otherAd.getRecommendedViews().toString().equals(getRecommendedViews().toString())) {
			return false;
		}

		if (!otherAd.getLayout().equals(getLayout())) {
			return false;
		}

		if (!otherAd.getSourceUrl().equals(getSourceUrl())) {
			return false;
		}

		return true;
	}

	@Override
	public String getSourceUrl() {
		return sourceUrl != null ? sourceUrl : "";
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	/**
	 * Hashes the same fields that equals compares, in the same order, with the bundle reduced to
	 * its class and the timestamp left out.
	 */
	@Override
	public int hashCode() {
		return new org.apache.a.a.a.a_2(43, 11)
				.a(placementId).a(adLoaded)
				.a(adType).a(adNetwork)
				.a(offerId).a(getAdBundleClass())
				.a(recommendedViews).a(layout)
				.a(sourceUrl).a();
	}

	public Set<AdView.Type> getRecommendedViews() {
		return recommendedViews;
	}

	public Object getAdBundle() {
		return adBundle;
	}

	/**
	 * The network name appears only when a network is set. Offer id and layout are printed raw, so
	 * unset values show as null, and source URL and timestamp are not printed.
	 */
	@Override
	public String toString() {
		String retValue;

		retValue = AdInfoImpl.class.getSimpleName() + "[";
		retValue = retValue + "mPlacementId=" + placementId + ", ";
		retValue = retValue + "mIsAdLoaded=" + adLoaded + ", ";
		retValue = retValue + "mAdType=" + adType + ", ";
		if (adNetwork != null) {
			retValue = retValue + "mAdNetwork=" + adNetwork.getName() + ", ";
		}
		retValue = retValue + "mOfferId=" + offerId + ", ";

		retValue = retValue + "mRecommendedViews=" + recommendedViews.toString() + ", ";

		retValue = retValue + "mLayout=" + layout + ", ";

		retValue = retValue + "mAdBundle=" + getAdBundleClassName();

		retValue = retValue + "]";

		return retValue;
	}
}
