/*
 * Asks the system to run a manual sync for every account on the device, once for each sync
 * authority registered for that account's type. On first use, initializeAuthorities fills two
 * static maps that are then kept for the life of the process: one from account type to the
 * authorities of its sync adapters, and one from account type to its authenticator description.
 * syncAll calls it first, then walks the accounts and sends one requestSync per matching
 * authority.
 */
package com.belrolia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncNowUtil {

    private static HashMap<String, AuthenticatorDescription> mTypeToAuthDescription;
    /**
     * Maps account type to authorities, with one entry per sync adapter; a type served by three
     * adapters maps to a list of three authorities.
     */
    private static HashMap<String, ArrayList<String>> AUTHORITYMAP;

    private static void initializeAuthorities(Context context) {
        // The maps are built only while null, so sync adapters registered later in the same
        // process are not picked up.
        if (AUTHORITYMAP == null) {
            AUTHORITYMAP = new HashMap<String, ArrayList<String>>();

            SyncAdapterType[] availableSyncAdapters = ContentResolver
                    .getSyncAdapterTypes();

            if (availableSyncAdapters != null) {
                ArrayList<String> al = null;
                for (SyncAdapterType sat : availableSyncAdapters) {
                    // Groups adapters by account type, creating the list the first time a type is
                    // seen.
                    if (AUTHORITYMAP.containsKey(sat.accountType)) {
                        al = AUTHORITYMAP.get(sat.accountType);
                    } else {
                        al = new ArrayList<String>();
                        AUTHORITYMAP.put(sat.accountType, al);
                    }
                    al.add(sat.authority);
                }
            }
        }

        if (mTypeToAuthDescription == null) {
            mTypeToAuthDescription = new HashMap<String, AuthenticatorDescription>();
            // Map each account type to its authenticator description.
            AccountManager accountManager = AccountManager.get(context);

            AuthenticatorDescription[] authDescs = accountManager
                    .getAuthenticatorTypes();

            for (int i = 0; i < authDescs.length; ++i)
                mTypeToAuthDescription.put(authDescs[i].type, authDescs[i]);
        }

    }

    public static void syncAll(Context context) {
        initializeAuthorities(context);

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        if (accounts != null) {
            for (Account acc : accounts) {
                // An account whose type has no registered sync adapter gets null here and is
                // skipped.
                ArrayList<String> authorities = AUTHORITYMAP.get(acc.type);
                if (authorities != null) {
                    for (String authority : authorities) {
                        Bundle extras = new Bundle();
                        // A new Bundle is built for each request, and SYNC_EXTRAS_MANUAL marks the
                        // sync as user-requested for the sync framework.
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,
                                true);
                        ContentResolver.requestSync(acc, authority, extras);
                    }
                }
            }
        }
    }
}
