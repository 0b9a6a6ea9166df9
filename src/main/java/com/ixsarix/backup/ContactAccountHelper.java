package com.ixsarix.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ContactAccount;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The accounts contacts can be restored to: the phone itself (no account), then every account whose
 * type syncs contacts.
 */
public final class ContactAccountHelper {
    /** The phone's own contacts have no account: null name and type. */
    public static final String phoneAccountName = null;
    public static final String phoneAccountType = null;

    private ContactAccountHelper() {
    }

    public static Vector<ContactAccount> getContactAccounts(Context context) {
        Vector<ContactAccount> accounts = new Vector<ContactAccount>();
        String phone = context.getString(ResourceIds.StringRes.ws_contact2_phone_account_name);
        accounts.add(new ContactAccount(phone, phone));
        Set<String> contactTypes = new HashSet<String>();
        SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
        for (int i = 0; syncs != null && i < syncs.length; i++) {
            SyncAdapterType sync = syncs[i];
            if (ContactsContract.AUTHORITY.equals(sync.authority) && sync.supportsUploading()) {
                contactTypes.add(sync.accountType);
            }
        }
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (contactTypes.contains(account.type)) {
                accounts.add(new ContactAccount(account.name, account.type));
            }
        }
        return accounts;
    }
}
