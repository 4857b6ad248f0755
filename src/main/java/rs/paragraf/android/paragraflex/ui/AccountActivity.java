/*
 * Shows the signed-in account's username and license text and, for accounts that are not social
 * logins, lets the user change the password. onCreate wires the views and starts an
 * AccountHandler. The send button starts a ChangePasswordHandler once the three password fields
 * pass validation. Both workers report back through listener callbacks that hop to the UI thread
 * with runOnUiThread, close the shared progress dialog and then update views or show alerts. The
 * mTranzient flag, set in onStop and cleared in onRestart, suppresses the result alerts while the
 * activity is not visible.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AccountBean;
import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.common.utils.AccountType;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ui.utils.AccountHandler;
import rs.paragraf.android.paragraflex.ui.utils.ChangePasswordHandler;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;

/**
 * Activity that shows account details and offers change password capability <br>
 */
public class AccountActivity extends SherlockFragmentActivity
                             implements AccountHandler.OnAccountListener,
                                        ChangePasswordHandler.OnChangePasswordListener {

    /**
     * Worker that fetches account details, kept so onDestroy can pass null to its addListener. It
     * stays null when loadContent ran while offline.
     */
    private AccountHandler mAccountWorker;
    /**
     * Worker for the latest password change. Each new attempt replaces it, and it is null until
     * the first attempt.
     */
    private ChangePasswordHandler mPassWorker;
    /**
     * New password typed by the user, kept between changePassAction and onPasswordChangeAction so
     * it is written to Preferences only after the server answers with NO_ERROR.
     */
    private String mPasword;
    /**
     * Flag that is set to false by default and will be set to true, when onStop() method
     * of Activity is called. Needed to avoid unnecessary displaying of alert dialog
     */
    private boolean mTranzient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account);
        
        initViews();
        
        loadContent();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Back on screen after onStop, so result alerts may be shown again. onCreate relies on the
        // field's false default instead.
        mTranzient = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // From here on, the result handlers only close the progress dialog and skip their alerts
        // until onRestart clears the flag.
        mTranzient = true;
        
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The null checks cover workers that were never created, for example when the app was
        // offline at startup or no password change was sent.
        if(mAccountWorker != null) mAccountWorker.addListener(null);
        if(mPassWorker != null) mPassWorker.addListener(null);
    }

    /**
     * Checks the old, new and repeat fields in that order and stops at the first failure, shaking
     * that field and showing a toast. Only when all three are non-empty and new equals repeat does
     * it check connectivity and start a ChangePasswordHandler.
     */
    private void changePassAction() {
        
        EditText oldPasswordEdit = (EditText) findViewById(R.id.et_act_account_pass_old);
        String oldPassword =  oldPasswordEdit.getText().toString();
        if(!isValidCredential(oldPassword)) {
                showAnimatedError(oldPasswordEdit, getResources().getString(R.string.error_password));
        }else {
            EditText newPasswordEdit = (EditText) findViewById(R.id.et_act_account_pass_new);
            // Stored in the field even if a later check fails; the next attempt overwrites it.
            mPasword = newPasswordEdit.getText().toString();
            if(!isValidCredential(mPasword)) {
                showAnimatedError(newPasswordEdit, getResources().getString(R.string.error_password));
            }else {
                EditText newPasswordRepeatEdit = (EditText) findViewById(R.id.et_act_account_pass_repeat);
                String newPasswordRepeat =  newPasswordRepeatEdit.getText().toString();
                // The repeat field must be non-empty before the equality test. For example, new
                // "abc" with repeat "abd" reaches the unequal-password message.
                if(!isValidCredential(newPasswordRepeat)) {
                        showAnimatedError(newPasswordRepeatEdit, getResources().getString(R.string.error_password));
                }else if(!mPasword.equals(newPasswordRepeat)) {
                    showAnimatedError(newPasswordRepeatEdit, getResources().getString(R.string.error_unequal_password));
                } else {
                    
                    // The progress dialog opened here is closed by onPasswordChangeAction or
                    // onChangePasswordExceptionAction.
                    if(NetworkService.isOnline()) {
                        
                        new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                            showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                        
                        // Only the old and new passwords go to the handler; the repeat value is
                        // used just for the local comparison.
                        mPassWorker = new ChangePasswordHandler(oldPassword, mPasword);
                        mPassWorker.addListener(this);
                        mPassWorker.start();
                        
                    }else {
                        AlertDialogBuilder builder = new AlertDialogBuilder(this);
                        builder.setTitle(R.string.info)
                            .setMessage(R.string.error_no_internet) 
                            .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    
                                    // Retry re-reads all three fields and repeats the whole
                                    // validation, not just the connectivity check.
                                    changePassAction();
                                }
                            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                
                                public void onClick(DialogInterface dialog, int which) {
                                    //close dialog and do nothing
                                }
                            });
                        FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            }
        }  
        
    }
    
    private void initViews() {
        
        Button changePassword = (Button) findViewById(R.id.b_act_account_pass);
        
        AccountType accountType = Preferences.getAccountType();
        String username = Preferences.getUsername();
        
        // SOCIAL_FB, SOCIAL_GP and usernames prefixed "social_" get no change-password option. The
        // button is hidden and no other listeners are attached, so the send button and checkbox do
        // nothing.
        if(accountType == AccountType.SOCIAL_FB  || 
           accountType == AccountType.SOCIAL_GP ||
           username.startsWith("social_")) {
            
            changePassword.setVisibility(View.GONE);
            
        }else {
            
            final EditText passwordNewEdit = (EditText) findViewById(R.id.et_act_account_pass_new);
            // Each field gets its own TrimText, so spaces are stripped as they are typed.
            passwordNewEdit.addTextChangedListener(new TrimText(passwordNewEdit));
            final EditText passwordOldEdit = (EditText) findViewById(R.id.et_act_account_pass_old);
            passwordOldEdit.addTextChangedListener(new TrimText(passwordOldEdit));
            final EditText passwordConfEdit = (EditText) findViewById(R.id.et_act_account_pass_repeat);
            passwordConfEdit.addTextChangedListener(new TrimText(passwordConfEdit));
                    
            
            CheckBox showCh = (CheckBox) findViewById(R.id.cb_act_account_password);
            showCh.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    
                    // Plain TYPE_CLASS_TEXT shows the characters, and adding
                    // TYPE_TEXT_VARIATION_PASSWORD masks them again. All three fields switch
                    // together.
                    if(isChecked) {
                        passwordNewEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordOldEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordConfEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }else {
                        passwordNewEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordOldEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordConfEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
            
            
            // This button only shows or hides the form; the separate send button submits it.
            changePassword.setOnClickListener(new OnClickListener() {
                
                public void onClick(View view) {
                    toggleChangePass();
                }
            });
            
            Button send = (Button) findViewById(R.id.b_act_account_send);
                    
            send.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePassAction();
                    
                }
            });
        }
        
    }
    
    /**
     * Loads account details, for
     * which all details should be displayed,
     * in separate thread
     */
    private void loadContent() {
        
        // The progress dialog is closed in onAccountReceivedAction or onAccountExceptionAction.
        // When offline, "repeat" calls this method again, which can open another dialog.
        if(NetworkService.isOnline()) {
            
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            
            // A new handler is created on each call, so a retry after being offline replaces the
            // field.
            mAccountWorker = new AccountHandler();
            mAccountWorker.addListener(this);
            mAccountWorker.start();
            
        }else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                .setMessage(R.string.error_no_internet) 
                .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        loadContent();
                    }
                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        //close dialog and do nothing
                    }
                });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }
    
    /**
     * True for any non-null, non-empty string, since equalsIgnoreCase with "" matches only the
     * empty string. Spaces never reach this check because TrimText removes them.
     */
    private boolean isValidCredential(String toValidate) {
        
        return (toValidate != null && !toValidate.equalsIgnoreCase(""));
    }
    
    /**
     * The shake animation marks which field failed, and the toast gives the reason.
     */
    private void showAnimatedError(View onView, String message) {
        onView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    //toggle change password view
    private void toggleChangePass() {
        // Only VISIBLE and INVISIBLE alternate. A layout in any other state, such as GONE, becomes
        // INVISIBLE on the first call.
        View layout = findViewById(R.id.ll_act_account);
        
        if(layout.getVisibility() == View.INVISIBLE)    layout.setVisibility(View.VISIBLE);
        else    layout.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onAccountReceived(final AccountBean acount) {
        
        // runOnUiThread posts the view updates to the UI thread, or runs them at once if the call
        // already arrives there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onAccountReceivedAction(acount);
            }
        });
    }
    
    private void onAccountReceivedAction(AccountBean account) {
        
        // The dialog is closed before the error check, so a failed fetch still removes it. On
        // error the views keep their layout text and no alert is shown.
        FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        
        if(account.getError() == ErrorType.NO_ERROR) {
            
            AccountType accountType = Preferences.getAccountType();

            TextView usernameTextView = (TextView) findViewById(R.id.tv_act_account_username);

            // Social account types show a fixed label instead of the stored username.
            if(accountType == AccountType.SOCIAL_FB) {

                usernameTextView.setText(getString(R.string.info_username) + "\n" +
                                         getString(R.string.info_username_facebook));
                
            }else if(accountType == AccountType.SOCIAL_GP) {

                usernameTextView.setText(getString(R.string.info_username) + "\n" + 
                                         getString(R.string.info_username_google));

            } else {    //registered user

                String username = Preferences.getUsername();
                if(username.startsWith("social_")) {
                    
                    // "social_" is seven characters, so "social_abc" becomes "abc". "social_null"
                    // becomes "null" and is replaced by the info_username_facebook string.
                    username = username.substring(7);
                    if(username.equals("null")) {   //social services related (FB username could be absent)
                        username = getString(R.string.info_username_facebook);
                    }
                }
                
                ((TextView) findViewById(R.id.tv_act_account_username)).
                    setText(getString(R.string.info_username) + "\n" + username);
            }
            
            ((TextView) findViewById(R.id.tv_act_account_license)).
                setText(getString(R.string.info_license) + "\n" +
                        account.getAccountInfo());
        }
    }
    
    @Override
    public void onAccountException(final RegistrationException e) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                onAccountExceptionAction();
            }
        });
    }

    /**
     * Handled as a failed password change: the progress dialog is closed and, if the activity is
     * still visible, the server is reported unreachable.
     */
    private void onAccountExceptionAction() {
        onChangePasswordExceptionAction();
    }

    @Override
    public void onPasswordChanged(final BaseBean bean) {
        
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onPasswordChangeAction(bean);
            }
        });
    }
    
    private void onPasswordChangeAction(BaseBean bean) {
        
        FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        
        // Any error value other than NO_ERROR is reported as a wrong password, whatever its type.
        if(bean.getError() == ErrorType.NO_ERROR) {
            //store new password locally
            Preferences.setPassword(mPasword);
            
            // Hides the form if it was visible; the fields keep their text.
            toggleChangePass();
            
            if(!mTranzient) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                
                builder.setTitle(R.string.warning)
                .setMessage(R.string.password_changed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        //do nothing
                    }
                });
            
                FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
            }
            
        }else {
            if(!mTranzient) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
            
                builder.setTitle(R.string.warning)
                    .setMessage(R.string.error_wrong_password)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            
                            //do nothing
                        }
                    }
                );
                FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
            }
        }
    }

    @Override
    public void onChangePasswordException(RegistrationException ex) {

       // Same UI-thread hop as the other callbacks, because onChangePasswordExceptionAction
       // touches dialogs and views.
       runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onChangePasswordExceptionAction();
            }
        });
        
    }

    private void onChangePasswordExceptionAction() {
        
        // The dialog is closed even when the alert is skipped because the activity is stopped.
        FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        
        if(!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            
            builder.setTitle(R.string.warning)
                .setMessage(R.string.error_server_unreachable) 
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        //do nothing
                    }
                });
        
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }
    
    /**
     * Removes every space character from its field after each edit. Other whitespace such as tabs
     * is left as it is.
     */
    private class TrimText implements TextWatcher {

        private EditText editText;

        TrimText(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // setText below fires afterTextChanged again. The second pass finds no space and
            // stops, so the watcher does not loop.
            if(s.toString().contains(" ")) {
                String trimmedText = s.toString().replaceAll(" ", "");
                editText.setText(trimmedText);
                // Moves the cursor to the end. For example, "ab c" becomes "abc" with the cursor
                // at 3, and a space typed in the middle also sends the cursor to the end.
                editText.setSelection(trimmedText.length());
            }
        }
    }
}
