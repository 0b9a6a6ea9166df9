package com.ixsarix.utils;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PINUtils;

public class PinMessageMapper extends PINUtils {

    /**
     * Maps a PIN check result to a string resource id. Any other value gives -1, and a null value
     * throws from the switch.
     */
    public static int getPinErrorMessageId(PIN_CHECK pinCheck) {
        int errorMsgId = -1;
        switch (pinCheck) {
            case WRONG_PIN:
                errorMsgId = ResourceIds.StringRes.ws_pin_incorrect_msg;
                break;
            case FORMAT_ERROR:
                errorMsgId = ResourceIds.StringRes.ws_pin_format_error_msg;
                break;
            case TEMP_PIN_EXPIRED:
                errorMsgId = ResourceIds.StringRes.ws_pin_temp_expired_msg;
                break;
        }
        return errorMsgId;
    }

}
