package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AppInfoBean;
import rs.paragraf.android.paragraflex.common.data.SessionBean;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.fcm.LexMessagingHelper;
import rs.paragraf.android.paragraflex.ui.utils.AppInfoHandler;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.LoginHandler;
import rs.paragraf.android.paragraflex.ws.exception.AppInfoException;
import rs.paragraf.android.paragraflex.ws.exception.LoginException;

/*
 *  First application activity, shows the splash screen for at least 3 seconds
 *  and handles username and app version checks, then launches next 
 *  screen (LoginActivity, SearchActivity)
 */

public class LexActivity extends SherlockFragmentActivity implements
        LoginHandler.OnLoginListener, AppInfoHandler.OnAppInfoReceivedListener {

    // display splash screen for 3 seconds
    private final static int SPLASH_TIME = 3000;
    // split wait time into 1 second steps
    private final static int SPLASH_WAIT = 1000;

    /**
     * Chosen by the login and app-info callbacks, then read by forward on the UI thread after
     * SplashThread wakes.
     */
    private Class<?> mNextActivity;
    private Bundle mNextActivityBundle;
    /**
     * Guarded by mSynch; it becomes true once a next activity has been chosen and never goes back
     * to false.
     */
    private boolean mInitialized;

    // transient indicates if this activity is temporally in background (eg.
    // rotation event)
    private boolean mTranzient;

    // set when the server was unreachable while hidden, so the retry dialog is shown on return
    private boolean mLoginFailed;

    // WS manager Handlers
    private LoginHandler mLoginWorker;
    private AppInfoHandler mInfoWorker;

    // synchronization object
    private final Object mSynch = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);

        Intent intent = getIntent();
        // The first intent decides between the push-notification path and the normal splash flow.
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Cleared here and set in onStop; while it is set, error dialogs are not shown.
        mTranzient = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        if (mLoginFailed) {
            onLoginExceptionAction(LoginException.TYPE_UNREACHABLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        mTranzient = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * detaches event listeners and performs clean-up
     */
    @Override
    protected void onDestroy() {
        // Each worker exists only once its request has started, so either one may still be null
        // here.
        if (mLoginWorker != null)
            mLoginWorker.addListener(null);

        if (mInfoWorker != null)
            mInfoWorker.addListener(null);

        super.onDestroy();
    }

    /**
     * handle incoming intents
     * 
     * @param intent
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // handle push notification intent
        if ((extras != null) && (extras.getString("url")) != null) {
            // A notification that carries a "url" extra skips the splash, the login and
            // SplashThread; the activity just closes.
            new LexMessagingHelper().handleBackgroundIntentUrl(LexActivity.this,
                    extras.getString("url"));

            // close application activity
            finish();

        } else { // default application start flow
            // The timer starts before init, so the splash wait and the login requests run in
            // parallel.
            new SplashThread().start();
            init();
        }
    }

    /**
     * logs in a stored user or selects the login screen, shows an error
     * dialog when offline
     */
    private void init() {
        // When offline and hidden, no dialog is shown and no target is set, so SplashThread keeps
        // waiting until init runs again.
        if (NetworkService.isOnline()) {
            String username = Preferences.getUsername();

            if (username != null) {
                // A stored username counts as an existing user and triggers an automatic login.
                Preferences.setNotifAppExisted(true);
                login();
            } else {
                setNextActivity(LoginActivity.class, null);
            }

            // if current activity is not Tranzient
        } else if (!mTranzient) {
            FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
                    this);

            // present error message
            builder.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Repeat runs the whole check again, including the online
                                    // test.
                                    init();
                                }
                            })
                    .setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            });

            FragmentDialogManager.showAlertDialog(builder,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * @param activityClass the activity to launch
     * @param bundle passed to target Activity, may be null
     */
    private void setNextActivity(Class<?> activityClass, Bundle bundle) {
        // The fields are written before the lock is released, so SplashThread sees them after it
        // wakes.
        mNextActivity = activityClass;
        mNextActivityBundle = bundle;

        // wake up the waiting SplashThread
        synchronized (mSynch) {
            mInitialized = true;
            // This only ends the current wait early; the thread still waits until SPLASH_TIME has
            // been counted.
            mSynch.notify();
        }
    }

    /**
     * performs actual activity forwarding
     */
    private void forward() {
        // Only called after mInitialized is true, so mNextActivity is set.
        Intent launchNext = new Intent(this, mNextActivity);

        if (mNextActivityBundle != null) {
            launchNext.putExtras(mNextActivityBundle);
        }

        startActivity(launchNext);
        // The splash is finished so Back does not return to it.
        finish();
    }

    /****************************
     * login WS related methods *
     ****************************/

    private void login() {
        // Each attempt, including Repeat, creates a fresh worker and replaces the old reference.
        mLoginWorker = new LoginHandler();
        mLoginWorker.addListener(this);
        mLoginWorker.start();
    }

    @Override
    public void onLogin(final SessionBean session) {
        // Worker callbacks arrive off the UI thread, so the follow-up work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoginAction(session);
            }
        });

    }

    private void onLoginAction(SessionBean session) {
        // login successful
        if (session.getError() == ErrorType.NO_ERROR) {

            // The session credentials are stored before the version request starts.
            Preferences.setSessionUsername(session.getSessionUsername());
            Preferences.setSessionPassword(session.getSessionPassword());

            // request app version
            mInfoWorker = new AppInfoHandler(getResources().getString(
                    R.string.info_version));
            mInfoWorker.addListener(this);
            mInfoWorker.start();

        } else {
            // Any result other than NO_ERROR sends the user to the login screen.
            setNextActivity(LoginActivity.class, null);
        }
    }

    @Override
    public void onLoginException(final LoginException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoginExceptionAction(e.getType());
            }
        });
    }

    private void onLoginExceptionAction(int error) {
        switch (error) {
        // TYPE_AUTH_FAILED goes to the login screen; every other type gets the retry dialog.
        case LoginException.TYPE_AUTH_FAILED:
            setNextActivity(LoginActivity.class, null);
            break;
        default: // server unreachable
            // While hidden, no dialog is shown and no target is set; onStart shows the dialog
            // when the user returns.
            mLoginFailed = mTranzient;
            if (!mTranzient) {
                FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
                        this);

                builder.setTitle(R.string.warning)
                        .setMessage(R.string.error_server_unreachable)
                        .setPositiveButton(R.string.repeat,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        login();
                                    }
                                })
                        .setNegativeButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        finish();
                                    }
                                });

                FragmentDialogManager.showAlertDialog(builder,
                        FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
            }
            break;
        }
    }

    /******************************
     * version WS related methods *
     ******************************/

    // invoked after successful application version check
    @Override
    public void onAppInfoReceived(final AppInfoBean App) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAppInfoReceivedAction(App);
            }
        });
    }

    private void onAppInfoReceivedAction(AppInfoBean App) {
        // pack data to launch into the next activity
        Bundle bundle = new Bundle();
        // The receiving activity has to read the info with this same key.
        bundle.putSerializable("rs.paragraf.android.paragraflex.eainfo", App);

        setNextActivity(SearchActivity.class, bundle);
    }

    @Override
    public void onAppInfoReceivedException(AppInfoException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnAppInfoReceivedExceptionAction();
            }
        });
    }

    /**
     * A failed version check does not block startup; SearchActivity opens with no extras.
     */
    private void OnAppInfoReceivedExceptionAction() {
        // launch main activity without app info
        setNextActivity(SearchActivity.class, null);
    }

    /*****************
     * SplashThread *
     ****************/

    // launches next Activity after mentioned time span
    private class SplashThread extends Thread {

        @Override
        public void run() {
            // The lock is held for the whole loop; wait releases it so setNextActivity can get in.
            synchronized (mSynch) {
                int ticker = 0;

                // wait for vital startup to happen
                // and splash screen to time-out, unless the activity is finishing
                while ((!mInitialized || (ticker < SPLASH_TIME)) && !isFinishing()) {
                    try {
                        mSynch.wait(SPLASH_WAIT);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop goes on.
                        e.printStackTrace();
                    }

                    // The count stops at SPLASH_TIME, so it cannot keep growing while a target is
                    // still missing.
                    if (ticker < SPLASH_TIME) {
                        ticker += SPLASH_WAIT;
                    }
                }

                // forward starts an activity and finishes this one, so it is run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A splash left before the wait ended forwards nowhere.
                        if (!isFinishing()) {
                            forward();
                        }
                    }
                });
            }

        }

    }

}
