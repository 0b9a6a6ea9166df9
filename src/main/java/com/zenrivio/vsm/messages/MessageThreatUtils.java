/*
 * Resolves display details of an SMS or MMS threat by querying the platform's SMS and MMS content
 * providers. The threat's object id is split on ':'. Field 0 is the message _id and field 1 its
 * date. Field 2 is read as a number for part lookups and count checks, and a field 3 of "3" drops
 * the date from the query. Most public methods open a cursor through queryThreatCursor, dispatch
 * on the content type to SMS or MMS readers that read the cursor's current row, and close the
 * cursor in a finally block. Missing subjects and addresses mostly fall back to a shared 'empty
 * value' string resource, while failures are logged or swallowed and yield null or 0.
 */
package com.zenrivio.vsm.messages;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.ResourceIds;

/**
 * Helpers for reading SMS/MMS details of a message threat.
 */
public class MessageThreatUtils {
    /**
     * Resource id of the fallback text used when a subject or address can't be read; it is static
     * and non-final, so every method reads whatever value it currently holds.
     */
    private static int defaultTextResId = ResourceIds.StringRes.vsm_str_empty_value; 
    
    /**
     * Reads the integer _id of the cursor's current row; the caller must have the cursor
     * positioned on a row, otherwise getInt throws.
     */
    private static int readId(final Cursor cursor) {
        int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
        return itemId;
    }
    
    
    /**
     * Returns field 2 of the colon-separated object id as an int, e.g. "12:900:34" gives 34. With
     * fewer than three fields it returns 0, and a non-numeric field makes Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    private static int parseMessageId(Threat threat)
    {
        int messageId = 0;
        String[] ids = TextUtils.split(threat.getObjectId(), ":");
        if(ids.length >= 3) {
            messageId = Integer.valueOf(ids[2]);
            if(Log2.isLoggable("MessageThreatUtils", Log.DEBUG)) {
                Log2.debug("MessageThreatUtils", "ids = : " + ids[0] +":" + ids[1] +":" + ids[2]);
            }
        }
        return messageId;
    }
    
    /**
     * Builds an SMS display subject from the current row in a fixed order of preference: the
     * subject column, then the message body, then the fallback string. An exception from a missing
     * column, a null cursor or a cursor with no row is caught and treated as an empty value, so
     * this method returns the fallback text rather than null.
     */
    private static String getSmsSubject(Context context, Cursor cursor) {
        String subject = null;
        try {
            subject = cursor.getString(cursor.getColumnIndex("subject"));
        }
        catch (Exception ex) {
            subject = null;
        }
        
        if (TextUtils.isEmpty(subject)) {
            try {    
                // empty subject, get sms body as subject
                subject = cursor.getString(cursor.getColumnIndex("body"));
            }
            catch (Exception ex) {
                subject = null;
            }
        }
        
        if (TextUtils.isEmpty(subject)) {    
            // empty subject or sms body, just set as 'empty value'
            subject = context.getResources().getString(defaultTextResId);
        }
        
        return subject;
    }    
    
    /**
     * Get sms or mms subject string. (for display purpose)
     * @param context system context
     * @param threat the message threat
     * @return subject string
     */
    public static String getThreatSubject(Context context, Threat threat) {
        // Stays null when context is null, when the content type is neither MMS nor SMS, or when
        // an exception escapes a reader; the cursor from queryThreatCursor is closed in every case
        // by the finally block.
        String subject = null;
        if (null != context) {
            Cursor cursor = null;
            try {
                cursor = queryThreatCursor(context, threat);
                // The readers take the cursor as returned, already moved to its first row, and
                // read only that row.
                if (threat.getContentType().equals(ContentType.MMS.getTypeString())) {
                    subject = getMmsSubject(context, cursor);
                }
                else if (threat.getContentType().equals(ContentType.SMS.getTypeString())) {
                    subject = getSmsSubject(context, cursor);
                }
            } catch (Exception e) {
                Log2.debug("MessageThreatUtils", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        return subject;
    }
    
    /**
     * Get the recipient ids of a conversation thread.
     */
    private static String getRecipientIds(Context context, String threadId) {
        Cursor cursor = null;
        String ids = null;
        // Asks the mms-sms provider for the recipients of this conversation; only the first row's
        // recipient_ids string is read, so any further rows are ignored.
        Uri uriCanonical = Uri.parse("content://mms-sms/conversations/" + threadId + "/recipients");
        try {
            if (null != context) {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(uriCanonical, null, null, null, null);                
            }

            // The cursor stays null when context is null, so the method then returns null; a
            // provider error is swallowed and gives null the same way.
            if (null != cursor && cursor.moveToNext()) {
                ids = cursor.getString(cursor.getColumnIndex("recipient_ids"));
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        
        return ids;
    }
    
    /**
     * get MMS subject
     */
    private static String getMmsSubject(Context context, Cursor cursor) {
        // MMS rows keep their subject in the 'sub' column; unlike the SMS path there is no body
        // fallback, so an empty or unreadable subject goes straight to the fallback string.
        String subject = null;
        
        try {
            subject = cursor.getString(cursor.getColumnIndex("sub"));
        }catch (Exception e) {
            subject = null;
        }
        
        if (TextUtils.isEmpty(subject)) {
            // empty mms subject, just set as 'empty value'
            subject = context.getResources().getString(defaultTextResId);
        }
        
        return subject;
    }
    
    
    /**
     * Looks up one canonical address by the id appended to the path; getSmsAddress passes the
     * recipient_ids string it read for the conversation. When no row or address is found the
     * fallback string is returned.
     */
    private static String getCanonicalAddress(Context context, String threadId) {
        Cursor cursor = null;
        String address = null;
        Uri uriCanonical = Uri.parse("content://mms-sms/canonical-address/" + threadId);
        try {
            if (null != context) {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(uriCanonical, null, null, null, null);                
            }

            if (null != cursor && cursor.moveToNext()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        
        // empty address, just set as 'empty value'
        if (null == address) {
            // The check is for null only, so an empty address string read from the provider is
            // returned as it is.
            address = context.getResources().getString(defaultTextResId);
        }
        return address;
    }
    /**
     * get address info for threat
     */
    public static String getThreatAddress(Context context, Threat threat) {
        // Returns null for a null context, an unknown content type, or when an exception escapes a
        // reader; getSmsAddress reads the cursor without its own try, so a failed query ends in
        // the catch below.
        String address = null;
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = queryThreatCursor(context, threat);
                if (threat.getContentType().equals(ContentType.SMS.getTypeString())) {
                    address = getSmsAddress(context, cursor);
                }
                else if (threat.getContentType().equals(ContentType.MMS.getTypeString())) {
                    address = getMmsAddress(context, cursor);
                }
            } catch (Exception e) {
                Log2.debug("MessageThreatUtils", e.getMessage());
            } finally {
                if (null != cursor)
                    cursor.close();
            }
        }
        return address;
    }

    /**
     * Get mms address
     */
    private static String getMmsAddress(Context context, Cursor cursor) {
        // Returns null only when context or cursor is null; otherwise the fallback string replaces
        // a missing address. The addr rows are found through the _id of the cursor's current row,
        // and the query itself sits outside the try, so its exceptions reach the caller.
        String address = null;
        if (context != null && cursor != null) {
            Uri uriAddress = Uri.parse("content://mms/"
                    + readId(cursor) + "/addr");
            String[] projection = new String[] { "address" };
            Cursor cursorAddress = context.getContentResolver().query(uriAddress,
                    projection, null, null, null);
            try {
                // Given addr rows null, the placeholder token, then "A", the loop skips the null
                // row, stops at the token and yields the fallback string; getSenderAddress, given
                // the same rows, goes on and returns "A".
                while (null != cursorAddress && cursorAddress.moveToNext()) {
                    address = cursorAddress.getString(cursorAddress.getColumnIndex("address"));
                    // stop at the first non-null address; the placeholder token counts as none
                    if (null != address) {
                        if (address.equals("insert-address-token")) {
                            address = null;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                if (null != cursorAddress) {
                    cursorAddress.close();
                }
            }
            
            // empty mms address, just set as 'empty value'
            if (null == address) {
                address = context.getResources().getString(defaultTextResId);
            }
        }
        return address;
    }
        
    /**
     * get content location of an mms threat
     */
    public static String getThreatContentLocation(Context context, Threat threat) {
        // Only MMS threats get a content location; for SMS or any other type this returns null.
        // The cursor opened here is closed but not read, because the location comes from
        // getMmsPartLocation, which runs its own query.
        String content = null;
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = queryThreatCursor(context, threat);
                if (threat.getContentType().equals(ContentType.MMS.getTypeString())) {
                    content = getMmsPartLocation(context, threat);
                }
            } catch (Exception e) {
                Log2.debug("MessageThreatUtils", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return content;
    }

    /**
     * Querying content location of MMS
     * 
     * @return the content location, NULL if failed.
     */
    private static String getMmsPartLocation(Context context, Threat threat)
    {
        String contentLocation = null;
        Cursor cursor = null;
        try {
            int messageId = parseMessageId(threat);
            Uri uriAddress = Uri.parse("content://mms/part/" + messageId);
            cursor = context
                    .getContentResolver().query(uriAddress, null, null, null, null);
            
            if(cursor.moveToNext()) {
                contentLocation = cursor.getString(cursor.getColumnIndex("cl"));
            }
        }catch (Exception e) {
            //do nothing
        }finally {
            if(null != cursor)
                cursor.close();
        }
        
        return  contentLocation;
    }
    
    /**
     * get sms address
     */
    private static String getSmsAddress(Context context, Cursor cursor) {
        // The address is read with no try, so a null cursor or one without a current row throws to
        // the caller. When the column is empty the address comes from the conversation: thread_id
        // gives the recipient ids and those give a canonical address, with the fallback string
        // used if no recipient ids are found.
        String address = cursor.getString(cursor.getColumnIndex("address"));
        if (TextUtils.isEmpty(address)) {
            String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
            String recipientId = getRecipientIds(context, threadId);
            if (null != recipientId) {
                address = getCanonicalAddress(context, recipientId);
            } else {
                // empty sms address, just set as 'empty value'
                address = context.getResources().getString(defaultTextResId);     
            }
        }
        return address;
    }

    /**
     * get sms or mms Threat subject, address and message content location.
     */
    public static String[] getThreatInfo(Context context, Threat threat) {
        // Returns a three-element array in the order subject, address, content location; any entry
        // may be null, and content is filled only for MMS. One cursor serves both readers, which
        // read the same current row. If getSmsAddress throws after the subject was read, the array
        // keeps the subject and a null address.
        String subject = null;
        String address = null;
        String content = null;
        Cursor cursor = null;
        if (null != context) {
            try {
                cursor = queryThreatCursor(context, threat);
                if (threat.getContentType().equals(ContentType.SMS.getTypeString())) {
                    subject = getSmsSubject(context, cursor);
                    address = getSmsAddress(context, cursor);
                } else if (threat.getContentType().equals(ContentType.MMS.getTypeString())) {
                    subject = getMmsSubject(context, cursor);
                    address = getMmsAddress(context, cursor);
                    //content location is valid for MMS only.
                    content = getMmsPartLocation(context, threat);
                }
            } catch (Exception e) {
                Log2.debug("MessageThreatUtils", "", e);
            } finally {
                if (null != cursor){
                    cursor.close();
                }
            }
        }
        return new String[] { subject, address, content };
    }    
    
    /**
     * Whether message counts > 0
     */
    public static boolean hasPositiveCount(Context context, Threat threat) {
        // True only for SMS or MMS threats whose object id has at least three fields and whose
        // field 2 is a positive integer: "12:900:5" gives true, while "12:900:0" and "12:900" give
        // false. "12:900:x" makes Integer.valueOf throw, which is logged and leaves false.
        boolean isPositive = false;
        if (null != context
                && null != threat) {
            if (threat.getContentType().equals(ContentType.SMS.getTypeString())
                    || threat.getContentType().equals(ContentType.MMS.getTypeString())) {
                String[] ids = TextUtils.split(threat.getObjectId(), ":");
                if(ids != null) {
                    try {
                        isPositive = (ids.length >= 3 && Integer.valueOf(ids[2]) > 0);
                    }catch (Exception e) {
                        Log2.debug("MessageThreatUtils", "", e);
                    }
                }
            }
        }
        return isPositive;
    }
    
    /**
     * Get threat sender address
     */
    public final static String getSenderAddress(Context context, Threat threat) {
        // Reads the address column straight from the provider, without queryThreatCursor and
        // without a fallback string, so it returns null when nothing is found or any Throwable is
        // raised. The resolver comes from the application context.
        String address = null;
        if (context != null
                && threat != null
                && (ContentType.SMS.getTypeString().equals(threat.getContentType()) || ContentType.MMS
                        .getTypeString().equals(threat.getContentType()))) {
            ContentResolver resolver = context.getApplicationContext()
                    .getContentResolver();
            if (resolver != null) {
                String [] args = TextUtils.split(threat.getObjectId(), ":");
                Cursor cursor = null;
                try {
                    if (ContentType.SMS.getTypeString().equals(threat.getContentType())) {
                        Uri uri = Uri.parse("content://sms/");
                        String selection = null;
                        // The selection follows the object id's shape: "7:900:0:3" matches _id 7
                        // with type 3, and "7:900" or "7:900:0:1" match _id 7 and date 900. A
                        // single field "7" matches _id alone, with the whole split array as its
                        // arguments.
                        if (args.length >= 2) {
                            if(args.length >= 4 && args[3].equals(String.valueOf(3)))
                            {
                                // for message type 3 only the id is used to find the message
                                selection = "_id=? and type=3";
                                args = new String[] { args[0] };                                
                            }
                            else
                            {
                                selection = "_id=? and date=?";
                                args = new String[] { args[0], args[1] };
                            }
                            
                        } else {
                            selection = "_id=?";
                        }

                       
                        cursor = resolver.query(uri, new String[] { "address" },
                                selection, args, null);                     

                        if (cursor != null && cursor.moveToFirst()) {
                            address = cursor.getString(cursor.getColumnIndex("address"));
                        }
                        
                    } else if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                        // MMS addresses are looked up by field 0 only; the date field is not used.
                        Uri address_uri = Uri.parse("content://mms/" + args[0]
                                + "/addr");
                        String[] address_projection = { "address" };
                        cursor = resolver.query(address_uri, address_projection,
                                null, null, null);
                        
                        // Unlike getMmsAddress, a placeholder token does not end the loop: it is
                        // cleared and the next row is tried, so the first real address wins.
                        while (cursor != null && cursor.moveToNext()) {
                            address = cursor.getString(cursor.getColumnIndex("address"));
                            if (address != null
                                    && address.equals("insert-address-token")) {
                                address = null;
                            }

                            if (null != address) {
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // ignore, return what was read so far
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
        }

        return address;
    }
    
    /**
     * get message sent date by threat id
     */
    public static long getMessageDate(Context context, Threat threat) {
        // Returns the raw date column of the message whose _id is field 0. It returns 0 when
        // context or threat is null, the resolver is missing, no row matches or the query throws,
        // so 0 is also the not-found value.
        long date = 0;
        Cursor cursor = null;
        if(null != context && null != threat) {
            ContentResolver cr = context.getApplicationContext()
                    .getContentResolver();

            if(null == cr)
            {
                return date;
            }
            
            String where = null;
            Uri uri = null;
            // The date field of the object id is ignored here; SMS and MMS both match on _id
            // alone, against different provider tables. For any other type uri and where stay
            // null, the try issues no query, and 0 is returned.
            String[] selectionArgs = TextUtils.split(threat.getObjectId(), ":");
            if (ContentType.SMS.getTypeString().equals(threat.getContentType())) {
                uri = Uri.parse("content://sms/");
                where = "_id=?";
                selectionArgs = new String[] { selectionArgs[0]};
            } else if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                uri = Uri.parse("content://mms/");
                where = "_id=?";
                selectionArgs = new String[] { selectionArgs[0]};
            }
            
            try {
                if (ContentType.SMS.getTypeString().equals(threat.getContentType())) {
                    cursor = cr.query(uri, new String[] { "date" }, where,
                            selectionArgs, null);
                    
                    if(cursor != null && cursor.moveToFirst()) {
                        date = cursor.getLong(cursor.getColumnIndex("date"));
                    }
                } else if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                    cursor = cr.query(uri, new String[] { "date" }, where,
                            selectionArgs, null);
                    
                    if(cursor != null && cursor.moveToFirst()) {
                        date = cursor.getLong(cursor.getColumnIndex("date"));
                    }
                }
            } catch(Throwable e) {
                date = 0;
            } finally {
                if(null != cursor){
                    cursor.close();
                }
            }
        }
        
        return date;
    }
    
    /**
     * get message sender guide message.
     */
    public final static String getSenderGuideMessage(Context context,
                                                     Threat threat) {
        // Context must be non-null here because both branches format a string with it. A null or
        // empty sender is replaced by the 'me' string, so the same guide message resource is
        // always formatted with one argument.
        String sender = getSenderAddress(context, threat);
        if (!TextUtils.isEmpty(sender)) {
            return context.getString(
                    ResourceIds.StringRes.vsm_str_guide_msg_sender, sender);
        } else {
            return context.getString(
                    ResourceIds.StringRes.vsm_str_guide_msg_sender,
                    context.getString(ResourceIds.StringRes.vsm_str_guide_msg_sender_me));
        }
    }

    /**
     * Query Mms or Sms content of the threat, moved to the first row.
     * 
     * @param context system context
     * @param threat the message threat
     * @return Cursor, null if the query failed
     */
    private static Cursor queryThreatCursor(Context context, Threat threat) {
        // Returns a cursor moved to its first row, or null when the query fails; the caller owns
        // the cursor and must close it. When there is no first row the cursor is still returned,
        // and the readers then fail on their own reads.
        Cursor cursor = null;
        String where = null;
        Uri uri = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] selectionArgs = TextUtils.split(threat.getObjectId(), ":");
            // With two or more fields, the date narrows the match unless field 3 is "3". In that
            // case the _id alone is matched, with the type column (SMS) or msg_box column (MMS)
            // fixed to 3. With a single field only _id is matched.
            if (selectionArgs.length >= 2) {
                if (ContentType.SMS.getTypeString().equals(threat.getContentType())) {
                    uri = Uri.parse("content://sms/");
                    if (selectionArgs.length >= 4
                            && selectionArgs[3].equals(String.valueOf(3))) {
                        // for message type 3 only the id is used to find the message
                        where = "_id=? and type=3";
                        selectionArgs = new String[] { selectionArgs[0] };
                    } else {
                        where = "_id=? and date=?";
                        selectionArgs = new String[] { selectionArgs[0], selectionArgs[1] };
                    }
                } else if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                    uri = Uri.parse("content://mms/");
                    if (selectionArgs.length >= 4
                            && selectionArgs[3].equals(String.valueOf(3))) {
                        // for message box 3 only the id is used to find the message
                        where = "_id=? and msg_box=3";
                        selectionArgs = new String[] { selectionArgs[0] };
                    } else {
                        where = "_id=? and date=?";
                        selectionArgs = new String[] { selectionArgs[0], selectionArgs[1] };
                    }
                }
            } else {
                if (ContentType.SMS.getTypeString().equals(threat.getContentType())) {
                    uri = Uri.parse("content://sms/");
                    where = "_id=?";
                } else if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                    uri = Uri.parse("content://mms/");
                    where = "_id=?";
                }
            }
            // The result of moveToFirst is ignored, so an empty result still returns the cursor. A
            // null cursor makes the next line throw, the exception is logged, and null is
            // returned.
            cursor = cr.query(uri, null, where, selectionArgs, null);
            cursor.moveToFirst();
        
        } catch (Exception ex) {
            Log2.debug("MessageThreatUtils", "", ex);
        }
        
        return cursor;
    }
}
