/*
 * Stand-in for the Google sign-in screen: finishes at once, returning the account its Intent
 * carries (RESULT_OK) or, with no account, RESULT_CANCELED and no data, as a user who backs
 * out of the account picker would.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request != null && request.getStringExtra(GoogleSignIn.EXTRA_ID) != null) {
            Intent data = new Intent();
            data.putExtras(request);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
