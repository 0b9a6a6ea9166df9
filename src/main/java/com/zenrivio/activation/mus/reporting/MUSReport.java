package com.zenrivio.activation.mus.reporting;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class responsible for holding reporting values
 * 
 */
public class MUSReport {

	private JSONObject data;

	/**
	 * create value wrapper
	 */
	public MUSReport() {
		data = new JSONObject();
		// Every report starts with action and detection_mode both set to -1, so both keys are
		// always present in the data.
		setAction(Action.Invalid);
		setDetectionMode(Triggerer.INVALID);
	}

	/**
	 * Get data.
	 * @return value list
	 */
	public JSONObject getData() {
		return data;
	}

	/**
	 * @param action
	 *            the value to set as action
	 */
	public void setAction(final Action action) {
		// A null action is stored as Invalid (-1) rather than leaving the key out.
		putIntField("action", (null != action ? action.getId() : Action.Invalid.getId()));
	}

	/**
	 * @param mode detection mode
	 */
	public void setDetectionMode(final Triggerer mode) {
		putIntField("detection_mode", (null != mode ? mode.getId() : Triggerer.INVALID.getId()));
	}

	/***
	 * puts an intvalue field
	 * @param key value key
	 * @param value value
	 */
	public void putIntField(final String key, final int value) {
		try {
			data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***
	 * put a string value field
	 * @param key key name
	 * @param value set 
	 */
	public void putStringField(final String key, final String value) {
		try {
			// Null or empty values are stored as "-", because putting a null would remove the key
			// from the JSONObject.
			if (TextUtils.isEmpty(value)) {
				data.put(key, "-");
			} else {
				data.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param trigger detection mode
	 * @return true, if the stored detection mode equals the given one
	 */
	public boolean isDetectionMode(final Triggerer trigger) {
		// optInt returns 0 for a missing key, and no Triggerer has id 0, but the constructor
		// always sets this key.
		final int id = data.optInt("detection_mode");
		// trigger must not be null.
		return id == trigger.getId();
	}

	/**
	 * @return data
	 */
	@Override
	public String toString() {
		return getData().toString();
	}

	/**
	 * Action taken on the detection.
	 */
	public enum Action {
		Invalid(-1), Uninstalled(1), Clean(2), Delete(3), Quarantine(4);

		private final int mId;

		Action(final int id) {
			mId = id;
		}

		/**
		 * @return id integer id
		 */
		public int getId() {
			return mId;
		}

	}

	/** Context used to detect this threat */
	public enum Triggerer {
		INVALID(-1), ON_REALTIME(1), ON_SCHEDULED(2);

		private final int mId;

		Triggerer(final int id) {
			mId = id;
		}

		/**
		 * @return id integer id
		 */
		public int getId() {
			return mId;
		}

	}

}
