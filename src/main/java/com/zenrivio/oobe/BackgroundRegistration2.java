package com.zenrivio.oobe;

import org.json.JSONObject;

/**
 * Registers the device in the background with the given registration data.
 */
interface BackgroundRegistration2 {
    BackgroundRegistrationError.ResultCode register(JSONObject data);
}
