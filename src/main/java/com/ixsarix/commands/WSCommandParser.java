/*
 * Turns incoming SMS text into commands and decides whether such a message should be kept from
 * other receivers. parseCommands2 sends formatted text to CommandFormatter and, when oxH is true,
 * unformatted text to parseSmsCommands. parseSmsCommands accepts only a SECURE keyword followed by
 * a known command keyword and a PIN. Keywords are resolved through CommandKeywordMap and matched
 * against SMSCommands, and every rejection surfaces as an SMSCommandException carrying a numeric
 * code.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.StringFormatter;

import java.util.Locale;
import java.util.StringTokenizer;

public class WSCommandParser {
    /**
     * Names a keyword may resolve to, each with its Commands type and the token layout passed to
     * parseTokens, such as "pin|m" for LOCK. RESET shares Commands.WIPE with WIPE and is told
     * apart later only through the frt key.
     */
    private enum SMSCommands {
        LOCK(Commands.LK, "pin|m"),
        LOCATE(Commands.L, "pin"),
        WIPE(Commands.WIPE, "pin"),
        UNLOCK(Commands.ULK, "pin"),
        RESET(Commands.WIPE, "pin"),
        ALARM(Commands.AL, "pin"),
        MESSAGE(Commands.SK, "pin|m");

        public final String m_strTokens;
        public final Commands m_cmd;

        SMSCommands(Commands cmd, String strTokens) {
            m_strTokens = strTokens;
            m_cmd = cmd;
        }
    }

    /**
     * Formatted commands are always cancelled. Otherwise, with EWS both enabled and persisted, a
     * message is cancelled only when its first keyword maps to "secure" in any case and more text
     * follows. Whether the next keyword is known only affects the debug log, and a message holding
     * just the secure keyword is not cancelled.
     */
    public static boolean shouldCancelBroadcast(Context context, String messageBody) {
        boolean cancelBroadcast = false;
        if (CommandFormatter.isFormattedCommand(context, messageBody)) {
            // We need to cancel the broadcast as we're working on it
            Log2.debug("WSCommandParser", "WS Command. Cancel Broadcast");
            cancelBroadcast = true;
        } else if (MSSComponentConfig.EWS.isEnabled(context) &&
		        MSSComponentConfig.EWS.isEnabledPersisted(context)) {
            CommandKeywordMap cd = CommandKeywordMap.getInstance(context);
            String keyword = StringFormatter.getFirstToken(messageBody);
            String command = cd.getCommandName(keyword);
            if (command != null) {
                if (command.toLowerCase(Locale.US).equals("secure")) {
                    if (messageBody.length() > keyword.length()) {
                        keyword = messageBody.substring(keyword.length() + 1);
                        keyword = StringFormatter.getFirstToken(keyword);
                        command = cd.getCommandName(keyword);
                        // A message starting with the secure keyword is cancelled even if the command is unknown
                        cancelBroadcast = true;
                        try {
                            if (command != null) {
                                SMSCommands.valueOf(command);
                            }
                            Log2.debug("WSCommandParser", "WS Command. Cancel Broadcast");
                        } catch (IllegalArgumentException e) {
                            // Unknown command, nothing to log
                        }
                    }
                }
            }
        }
        return cancelBroadcast;
    }

    /**
     * The third parameter is tokenized as the message text, while msg becomes the command's
     * sender. Only text whose first keyword maps exactly to "SECURE" is accepted; anything else
     * ends in code 4.
     */
    private static Command[] parseSmsCommands(Context context, String msg, String phoneNumber) throws SMSCommandException {
        Command[] commands = null;
        CommandKeywordMap cd = CommandKeywordMap.getInstance(context);
        String strToken = StringFormatter.getFirstToken(phoneNumber);
        String strCmd = cd.getCommandName(strToken);
        ConfigManager config = ConfigManager.getInstance(context);
        boolean isEmailMugshotEnabled = config.isEmailMugshotEnabled();
        //verify keyword
        if(strCmd != null && strCmd.equals("SECURE")) {
            String msgBody = phoneNumber.substring(strToken.length() + 1);

            // Checks run in this order and the first failure decides the code: not activated gives
            // 0, EWS not persisted gives 6, and EWS not enabled gives 5. Plain text commands being
            // off gives 7 when the subscription has expired and 5 otherwise.
            if(!StateManager.getInstance(context).isActivated()) {
                throw new SMSCommandException(0);
            }
            if(!MSSComponentConfig.EWS.isEnabledPersisted(context)) {
                throw new SMSCommandException(6);
            }
            if(!MSSComponentConfig.EWS.isEnabled(context)) {
                throw new SMSCommandException(5);
            }
            if(!WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(context)) {
                if(StateManager.getInstance(context).isSubscriptionExpired()) {
                    throw new SMSCommandException(7);
                }
                throw new SMSCommandException(5);
            }
            //verify command
            strToken = StringFormatter.getFirstToken(msgBody);
            // strCmd now holds the text after the command keyword; for "secure lock 1234 hi", with
            // lock mapping to LOCK, it is "1234 hi".
            strCmd = msgBody.substring(strToken.length() + 1);
            SMSCommands wsCmd = null;
            String strCommand;
            try {
                strCommand = cd.getCommandName(strToken);
                if (strCommand == null) {
                    throw new IllegalArgumentException();
                }
                wsCmd = SMSCommands.valueOf(strCommand);
            } catch (IllegalArgumentException e) {
                // check the number of tokens. If its more, the message belongs to some other system.
                StringTokenizer st = new StringTokenizer(strCmd);
                // Above two following tokens this gives code 4, otherwise code 1; a lone PIN after
                // an unknown keyword yields 1.
                if (st.countTokens() > 2) {
                    throw new SMSCommandException(4);
                }
                throw new SMSCommandException(1);
            }
            boolean checksOut = true;
            // Each command is gated by its own feature flag and rejected with code 5 plus that
            // feature's code. MESSAGE also passes when email mugshot is enabled, and ALARM has no
            // gate.
            if(wsCmd == SMSCommands.LOCK || wsCmd == SMSCommands.UNLOCK) {
                checksOut = WSFeatureConfig.ELock_Device.isEnabled(context);
                if(!checksOut) {
                    throw new SMSCommandException(5,
                            SMSCommandException.Feature.FEATURE_LOCK.getCode());
                }
            } else if(wsCmd == SMSCommands.WIPE || wsCmd == SMSCommands.RESET) {
                checksOut = WSFeatureConfig.EMainMenu_SecurePhone.isEnabled(context);
                if(!checksOut) {
                    throw new SMSCommandException(5,
                            SMSCommandException.Feature.FEATURE_WIPE.getCode());
                }
            } else if(wsCmd == SMSCommands.LOCATE) {
                checksOut = WSFeatureConfig.ETrack_Location.isEnabled(context);
                if(!checksOut) {
                    throw new SMSCommandException(5,
                            SMSCommandException.Feature.FEATURE_LOCATE.getCode());
                }
            } else if(wsCmd == SMSCommands.MESSAGE) {
                checksOut = WSFeatureConfig.EMugshot.isEnabled(context) || isEmailMugshotEnabled;
                if (!checksOut && !isEmailMugshotEnabled) {
                    throw new SMSCommandException(5,
                            SMSCommandException.Feature.FEATURE_MUGSHOT.getCode());
                }
            }
            if(checksOut) {
                PinLockoutManager m = PinLockoutManager.getInstance(context);
                // A locked-out sender gets code 7 before the PIN is examined, so no further failed
                // attempt is recorded.
                if (m.isLockedOut(msg, context)) {
                    throw new SMSCommandException(7);
                } else {
                    WSBaseCommand cmd =
                            (WSBaseCommand) CommandManager.getInstance(context).createCommand(wsCmd.m_cmd.name().toLowerCase(Locale.US));
                    cmd.setSender(msg);
                    cmd.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);
                    cmd.parseTokens(strCmd, wsCmd.m_strTokens);
                    strCmd = cmd.getValue("pin");
                    // A missing pin gives code 2 without counting a failed attempt.
                    if (strCmd == null) {
                        throw new SMSCommandException(2);
                    }
                    PINUtils.PIN_CHECK ret = PINUtils.checkPin(strCmd);
                    // The SMS PIN is rejected for UNLOCK with code 3 and counted as a failed
                    // attempt; for other commands it is accepted like the correct or temporary
                    // PIN. Any other result counts a failure and gives code 2.
                    if (ret == PINUtils.PIN_CHECK.CORRECT_SMS_PIN) {
                        if (wsCmd.name().equalsIgnoreCase(SMSCommands.UNLOCK.name())) {
                            PinLockoutManager.getInstance(context).registerFailedAttempt();
                            throw new SMSCommandException(3);
                        } else
                            PinLockoutManager.getInstance(context).resetFailedAttempts();
                    } else if (ret != PINUtils.PIN_CHECK.CORRECT_PIN && ret != PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
                        m.registerFailedAttempt();
                        throw new SMSCommandException(2);
                    }
                    m.resetFailedAttempts();
                    // True for both WIPE and RESET. bu is set to "0" and wbf to "1", and frt is
                    // "1" only when the keyword resolved to RESET.
                    if (wsCmd.m_cmd.name().equalsIgnoreCase(SMSCommands.WIPE.m_cmd.name())) {
                        cmd.setKeyValue("bu", "0");
                        cmd.setKeyValue("wbf", "1");
                        if (SMSCommands.RESET.name().equalsIgnoreCase(strCommand)) {
                            cmd.setKeyValue("frt", "1");
                        } else {
                            cmd.setKeyValue("frt", "0");
                        }
                    }
                    commands = new Command[1];
                    commands[0] = cmd;
                }
            }
            return commands;
        }

        throw new SMSCommandException(4);
    }

    public static Command[] parseCommands2(Context context, String subject, String message, boolean oxH) throws SMSCommandException {
        Command[] commands = null;
        try {
            // The subject is tested for the formatted form first. Unformatted text is parsed only
            // when oxH is true, with the subject passed as the text and message as the sender.
            if(CommandFormatter.isFormattedCommand(context, subject)) {
                commands = CommandFormatter.parseCommands(context, subject, message, oxH);
            } else if(oxH) {
                commands = parseSmsCommands(context, message, subject);
            } else {
                throw new SMSCommandException(4);
            }
        } catch (Exception ex) {
            // SMSCommandException codes pass through unchanged; any other failure is logged and
            // reported as code 4.
            if(ex instanceof SMSCommandException) {
                throw (SMSCommandException)ex;
            }
            Log2.error("WSCommandParser", "parseCommands()", ex);
            throw new SMSCommandException(4);
        }
        return commands;
    }
}
