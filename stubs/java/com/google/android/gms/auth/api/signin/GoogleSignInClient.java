/*
 * Stand-in for Google Play services' GoogleSignInClient: its sign-in Intent starts the
 * stand-in SignInActivity and carries the account named by the system property
 * "stub.google.account" ("id;name;email"); with the property unset (or malformed) it carries
 * no account, and the sign-in comes back cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACCOUNT_PROPERTY = "stub.google.account";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(context, SignInActivity.class);
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account != null) {
            String[] fields = account.split(";", -1);
            if (fields.length >= 2 && !fields[0].isEmpty()) {
                intent.putExtra(GoogleSignIn.EXTRA_ID, fields[0]);
                intent.putExtra(GoogleSignIn.EXTRA_NAME, fields[1]);
                if (options.requestEmail && fields.length > 2 && !fields[2].isEmpty()) {
                    intent.putExtra(GoogleSignIn.EXTRA_EMAIL, fields[2]);
                }
            }
        }
        return intent;
    }
}
