package com.ixsarix.commands;

import android.content.Context;

import com.ixsarix.managers.LocationInfo;
import com.ixsarix.utils.PendingSmsUtils;
import com.ixsarix.utils.StringFormatter;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.resources.R;

/**
 * l: takes a location fix. A text command gets the fix back by text message (sender "allbuddies":
 * every buddy); any other gets it reported to the server.
 */
public class LocationCommand extends WSBaseCommand {

    public enum Keys { bl, ch, ts, rts, sf, lf, cnt, ctsp, set }

    public LocationCommand(Context context) {
        super(context, Commands.L.toString());
    }

    @Override
    public void execute() {
        LocationInfo info = new LocationInfo(context);
        info.setCommand(this);
        info.requestLocation(direction);
    }

    /** A location report that cannot reach the server waits in the command queue. */
    @Override
    public boolean shouldQueueOnFailure() {
        return true;
    }

    /** Texts the fix to the sender of the command. */
    public void sendLocationReply() {
        String text = StringFormatter.format(context.getString(R.string.ws_locate_reply), new String[] {
                LocationInfo.latitude, LocationInfo.longitude, LocationInfo.accuracy, LocationInfo.mcc,
                LocationInfo.mnc, LocationInfo.lac, LocationInfo.cid });
        if ("allbuddies".equals(sender)) {
            PendingSmsUtils.sendSmsToAll(context, text);
        } else {
            CommandDispatcher.sendSms(text, sender, context, false);
        }
    }

    /** Reports the fix to the server. */
    public void onLocationResult(int status) {
        setKeyValue("lat", LocationInfo.latitude);
        setKeyValue("lon", LocationInfo.longitude);
        setKeyValue("acc", LocationInfo.accuracy);
        setKeyValue("mcc", LocationInfo.mcc);
        setKeyValue("mnc", LocationInfo.mnc);
        setKeyValue("lac", LocationInfo.lac);
        setKeyValue("cid", LocationInfo.cid);
        setDirection(Direction.OUTGOING_SERVER_CMD);
        CommandManager.getInstance(context).sendCommand(this, listener);
    }
}
