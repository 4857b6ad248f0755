/*
 * Runs the sign-in screen: the user logs in or registers with a username and password, or signs in
 * through Facebook or Google, and is then sent on to SearchActivity. A ViewSwitcher holds the
 * login form as child 0 and the registration form as child 1. Each request validates its input,
 * stores the credentials in Preferences, shows a tagged progress dialog and starts a background
 * worker with this activity as its listener. Worker callbacks are moved to the UI thread with
 * runOnUiThread and then handled by a matching private *Action method, which closes the progress
 * dialog or chains the next worker. A successful login stores the session, fetches app info and
 * forwards to the search screen, while mTranzient stops alert dialogs from being shown while the
 * activity is stopped.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AppInfoBean;
import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.common.data.SessionBean;
import rs.paragraf.android.paragraflex.common.utils.AccountType;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.LocaleManager;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.rest.FirebaseTokenRegistration;
import rs.paragraf.android.paragraflex.ui.utils.AppInfoHandler;
import rs.paragraf.android.paragraflex.ui.utils.ErrorInfoHandler;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.LoginHandler;
import rs.paragraf.android.paragraflex.ui.utils.RegistrationHandler;
import rs.paragraf.android.paragraflex.ws.exception.AppInfoException;
import rs.paragraf.android.paragraflex.ws.exception.LoginException;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;

public class LoginActivity extends SherlockFragmentActivity
    implements LoginHandler.OnLoginListener, AppInfoHandler.OnAppInfoReceivedListener,
        RegistrationHandler.OnRegisterListener, ErrorInfoHandler.OnErrorInfoListener {

  /**
   * Wraps the base context in the locale of the current server domain's name, so every resource
   * lookup uses that domain's language; this is why the domain menu items must call recreate() for
   * a change to show.
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleManager.setLocale(base, Preferences.getServerDomain().name(), false));
  }

  /**
   * Request code that marks the Google sign-in result in onActivityResult; every other request
   * code is handed to the Facebook callback manager.
   */
  private static final int RC_SIGN_IN = 0;

  /**
   * Child 0 is the login form and child 1 is the registration form; onBackPressed depends on index
   * 1 meaning the registration page.
   */
  private ViewSwitcher mSwitcher;
  /**
   * Worker references are kept in fields so onDestroy can detach this activity from them; each one
   * is replaced whenever a new request of that kind starts.
   */
  private LoginHandler mLoginWorker;
  private AppInfoHandler mInfoWorker;
  private RegistrationHandler mRegistrationWorker;
  /**
   * True from onStop until onRestart, and false before the first stop; result handlers check it
   * and skip showing alert dialogs while the activity is not visible.
   */
  private boolean mTranzient;
  /**
   * Created anew on each Facebook button press in facebookLoginAction, and stays null until the
   * first press.
   */
  private CallbackManager mCallbackManager;
  private GoogleSignInClient mGoogleSignInClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The Facebook SDK is initialised before the layout is set and before any LoginManager call in
    // facebookLoginAction.
    FacebookSdk.sdkInitialize(getApplicationContext());
    // Default sign-in plus requestEmail, so that account.getEmail() in handleGoogleSignInResult
    // can return the address.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
    mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    setContentView(R.layout.act_login);
    init();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The activity is coming back into view, so alert dialogs may be shown again.
    mTranzient = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Analytics start and stop are paired with onStart and onStop.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // From here until onRestart, result handlers only close the progress dialog and do not open
    // alerts.
    mTranzient = true;
    EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  protected void onDestroy() {
    // Passes null to addListener on every worker this activity started. This detaches the activity
    // from results that arrive after it is destroyed.
    if (mLoginWorker != null) {
      mLoginWorker.addListener(null);
    }

    if (mInfoWorker != null) {
      mInfoWorker.addListener(null);
    }

    if (mRegistrationWorker != null) {
      mRegistrationWorker.addListener(null);
    }
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.login, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Menu item 0 shows the flag of the stored domain; for any other endpoint, the icon from the
    // menu resource is left as it is.
    if (Preferences.getServerDomain() == ServerEndpoint.BA) {
      menu.getItem(0).setIcon(R.drawable.ic_flag_ba);
    } else if (Preferences.getServerDomain() == ServerEndpoint.ME) {
      menu.getItem(0).setIcon(R.drawable.ic_flag_me);
    } else if (Preferences.getServerDomain() == ServerEndpoint.RS) {
      menu.getItem(0).setIcon(R.drawable.ic_flag_rs);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every case falls through to the superclass call, whose value is returned.
    switch (item.getItemId()) {
      case R.id.i_menu_help:
        helpAction();
        break;
      case R.id.i_menu_contact:
        contactAction();
        break;
      case R.id.i_menu_about_app:
        appInfoAction();
        break;
      case R.id.i_menu_domain_rs:
        Preferences.setServerDomain(ServerEndpoint.RS);

        //relaunch the activity so that it gets to use the locale of the new domain
        recreate();
        break;
      case R.id.i_menu_domain_me:
        Preferences.setServerDomain(ServerEndpoint.ME);

        //relaunch the activity so that it gets to use the locale of the new domain
        recreate();
        break;
      case R.id.i_menu_domain_ba:
        Preferences.setServerDomain(ServerEndpoint.BA);

        //relaunch the activity so that it gets to use the locale of the new domain
        recreate();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void init() {
    // Called once from onCreate after setContentView, because every lookup here needs the inflated
    // layout. The fade animations apply to every page switch.
    mSwitcher = (ViewSwitcher) findViewById(R.id.vs_act_login);
    mSwitcher.setInAnimation(Lex.getContext(), android.R.anim.fade_in);
    mSwitcher.setOutAnimation(Lex.getContext(), android.R.anim.fade_out);

    // LOGIN layout objects
    Button toRegister = (Button) findViewById(R.id.tv_act_login_toregister);
    // toRegister, login, toLogin and register are null-checked; the other views below are used
    // directly, so they must exist in act_login.
    if (toRegister != null) {
      toRegister.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          // Moves from the login page (child 0) to the registration page (child 1).
          mSwitcher.showNext();
          setTitle(R.string.registration);
        }

      });
    }

    Button login = (Button) findViewById(R.id.b_act_login);
    if (login != null) {
      login.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          loginAction();
          // loginAction runs first, so the title is reset even when validation fails.
          setTitle(R.string.login);
        }

      });
    }

    TextView lostPassword = (TextView) findViewById(R.id.tv_act_login_lost_pass);
    lostPassword.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LoginActivity.this, LostPasswordActivity.class);
        startActivity(intent);
      }

    });

    /* begin show password login*/

    final EditText passwordLoginEdit = (EditText) findViewById(R.id.et_act_login_password);
    // Checked shows the password as plain text; unchecked puts back the password variation so the
    // field is masked again.
    CheckBox showLoginCh = (CheckBox) findViewById(R.id.cb_act_login_password);
    showLoginCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          passwordLoginEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
          passwordLoginEdit.setInputType(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
      }
    });
    /* end show password login*/

    /* begin social media login button */
    ImageButton facebook = (ImageButton) findViewById(R.id.ib_social_fb);
    // Starts the Facebook login flow; its result comes back through onActivityResult and the
    // callback manager.
    facebook.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        facebookLoginAction();
      }
    });

    ImageButton gmail = (ImageButton) findViewById(R.id.ib_social_g);
    // Starts the Google sign-in activity; its result comes back in onActivityResult under
    // RC_SIGN_IN.
    gmail.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        signInWithGoogleAction();
      }
    });

    // REGISTER layout objects
    Button toLogin = (Button) findViewById(R.id.tv_act_login_tologin);
    if (toLogin != null) {
      toLogin.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          // Returns from the registration page to the login page.
          mSwitcher.showPrevious();
          setTitle(R.string.login);
        }

      });
    }

    Button register = (Button) findViewById(R.id.b_act_login_reg);
    if (register != null) {
      register.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          registerAction();
        }

      });
    }

    /* begin show password register*/
    final EditText passwordRegEdit = (EditText) findViewById(R.id.et_act_login_reg_password);
    final EditText passwordRegConfEdit = (EditText) findViewById(R.id.et_act_login_reg_password_again);
    CheckBox showRegCh = (CheckBox) findViewById(R.id.cb_act_register_password);
    // One checkbox controls both registration password fields, so they are always shown or masked
    // together.
    showRegCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          passwordRegEdit.setInputType(InputType.TYPE_CLASS_TEXT);
          passwordRegConfEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
          passwordRegEdit.setInputType(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          passwordRegConfEdit.setInputType(InputType.TYPE_CLASS_TEXT
                  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
      }
    });
    /* end show password register*/

    //Make links in the registration remark clickable.
    TextView registerRemark = (TextView) findViewById(R.id.tv_act_login_register_remark);
    registerRemark.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Validates the username and then the password, and stops at the first empty one, so only one
   * error is shown. Both values are saved to Preferences before login(), since LoginHandler is
   * built with no arguments. The retry dialog in onLoginExceptionAction calls this again, so it
   * reads the fields afresh.
   */
  private void loginAction() {
    final EditText usernameEdit = (EditText) findViewById(R.id.et_act_login_username);
    String username = usernameEdit.getText().toString();
    if (!isValidCredential(username)) {
      showAnimatedError(usernameEdit, getResources().getString(R.string.error_username));
    } else {
      final EditText passwordEdit = (EditText) findViewById(R.id.et_act_login_password);
      String password = passwordEdit.getText().toString();
      if (!isValidCredential(password)) {
        showAnimatedError(passwordEdit, getResources().getString(R.string.error_password));
      } else {
        Preferences.setPassword(password);
        Preferences.setUsername(username);
        login();
      }
    }
  }

  /**
   * Shows the progress dialog under TAG_DIALOG_PROGRESS so that the result handlers can close it
   * by tag. The listener is attached before start() so that a result cannot come back before a
   * listener is set.
   */
  private void login() {
      new ProgressDialogBuilder(R.string.info, R.string.loading)
      .showDialog(getSupportFragmentManager(),
      DialogTag.TAG_DIALOG_PROGRESS);

      mLoginWorker = new LoginHandler();
      mLoginWorker.addListener(this);
      mLoginWorker.start();
  }

  /**
   * Checks in this order: the username is not empty, the username matches the email pattern, the
   * password is not empty, the confirmation is not empty, and the two are equal. Only the first
   * failure is shown. On success it stores the credentials, sets the account type to FREE and
   * starts registration with no name or email.
   */
  private void registerAction() {
    final EditText usernameEdit = (EditText) findViewById(R.id.et_act_login_reg_username);
    String username = usernameEdit.getText().toString();
    if (!isValidCredential(username)) {
      showAnimatedError(usernameEdit, getResources().getString(R.string.error_username));
    } else if (!isEmailValid(username)) {
      showAnimatedError(usernameEdit, getResources().getString(R.string.error_invalid_email));
    } else {
      final EditText passwordEdit = (EditText) findViewById(R.id.et_act_login_reg_password);
      String password = passwordEdit.getText().toString();
      if (!isValidCredential(password)) {
        showAnimatedError(passwordEdit, getResources().getString(R.string.error_password));
      } else {
        final EditText passwordConfirmEdit = (EditText) findViewById(R.id.et_act_login_reg_password_again);
        String passwordConfirm = passwordConfirmEdit.getText().toString();
        if (!isValidCredential(passwordConfirm)) {
          showAnimatedError(passwordConfirmEdit, getResources().getString(R.string.error_password));
        } else if (!password.equals(passwordConfirm)) {
          showAnimatedError(passwordConfirmEdit, getResources().getString(R.string.error_unequal_password));
        } else {
          Preferences.setPassword(password);
          Preferences.setUsername(username);
          // The FREE type is stored here; onRegistredAction reads it back to choose between the
          // verify-email dialog and an immediate login.
          Preferences.setAccountType(AccountType.FREE);
          new ProgressDialogBuilder(R.string.info, R.string.loading)
              .showDialog(getSupportFragmentManager(),
              DialogTag.TAG_DIALOG_PROGRESS);
          // register a new user
          mRegistrationWorker = new RegistrationHandler(AccountType.FREE, null, null);
          mRegistrationWorker.addListener(this);
          mRegistrationWorker.start();
        }
      }
    }
  }

  /**
   * Returns true for any non-null, non-empty string; equalsIgnoreCase("") is the same as an
   * emptiness check, so a single space " " still passes.
   */
  private boolean isValidCredential(String toValidate) {
    return toValidate != null && !toValidate.equalsIgnoreCase("");
  }

  private boolean isEmailValid(String email) {
    Pattern emailPattern = Pattern.compile(".+@.+\\.[a-zA-Z]{2,6}+");
    return emailPattern.matcher(email).matches();
  }

  /**
   * Shakes the offending field and shows the message in a short toast; nothing else changes, so
   * the user can correct the field and try again.
   */
  private void showAnimatedError(View onView, String message) {
    onView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * appInfo is null when fetching app info failed. finish() removes the login screen, so Back from
   * SearchActivity does not return here.
   */
  private void forward(AppInfoBean appInfo) {
    Intent intent = new Intent(this, SearchActivity.class);
    intent.putExtra("rs.paragraf.android.paragraflex.eainfo", appInfo);
    startActivity(intent);
    finish();
  }

  /**
   * Shows the help text with an OK button that only closes the dialog.
   */
  private void helpAction() {
    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
    dialogBuilder
      .setTitle(R.string.info)
      .setMessage(R.string.help_login)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
      });

    FragmentDialogManager.showAlertDialog(
        dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
  }

  protected void appInfoAction() {
    startActivity(new Intent(this, InfoActivity.class));
  }

  /**
   * Opens the contact page through any app that can view a browsable URI. If none exists, the
   * ActivityNotFoundException leaves this method unchanged.
   */
  protected void contactAction() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);

    // The contact URL string is formatted with three empty strings as its arguments.
    String uri = String.format(getString(R.string.url_contact), "", "", "");
    intent.setData(Uri.parse(uri));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      throw e;
    }
  }

  /**
   * Handles three cases. NO_ERROR stores the session credentials, registers the FCM token and
   * fetches app info, and the progress dialog stays up until forward() finishes the activity.
   * NEEDEMAIL closes the progress dialog and asks for an email. Any other error asks
   * ErrorInfoHandler for a message for the stored username, and that worker's callbacks close the
   * progress dialog.
   */
  private void onLoginAction(final SessionBean session) {
    if (session.getError() == ErrorType.NO_ERROR) {
      Preferences.setSessionPassword(session.getSessionPassword());
      Preferences.setSessionUsername(session.getSessionUsername());

      //send token to server
      FirebaseTokenRegistration firebaseTokenRegistration = new FirebaseTokenRegistration();
      firebaseTokenRegistration.sendRegistrationToBackend(Preferences.getFcmId());

      // The worker gets the app's version string from resources, and its result goes to
      // onAppInfoReceived or onAppInfoReceivedException.
      mInfoWorker = new AppInfoHandler(getResources().getString(R.string.info_version));
      mInfoWorker.addListener(this);
      mInfoWorker.start();
    } else if (session.getError() == ErrorType.NEEDEMAIL) {
      FragmentDialogManager.closeDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      forceEmail();
    } else {
      // something went wrong but, we don't know what
      ErrorInfoHandler errorWorker = new ErrorInfoHandler(Preferences.getUsername());
      errorWorker.addListener(this);
      errorWorker.start();
    }
  }

  @Override
  public void onLogin(final SessionBean session) {
    // The handler touches dialogs, Preferences-driven UI and views, so the work is moved to the UI
    // thread, as are all of the listener callbacks below.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        onLoginAction(session);
      }

    });
  }

  /**
   * An authentication failure asks the server for a readable message and leaves the progress
   * dialog open until that answer arrives. Any other failure closes it and, if the activity is
   * visible, offers Repeat, which reruns loginAction on the login form fields, or Close.
   */
  private void onLoginExceptionAction(int type) {
    switch (type) {
    case LoginException.TYPE_AUTH_FAILED:
      ErrorInfoHandler errorWorker = new ErrorInfoHandler(Preferences.getUsername());
      errorWorker.addListener(this);
      errorWorker.start();
      break;
    default:
      FragmentDialogManager.closeDialog(getSupportFragmentManager(),
        DialogTag.TAG_DIALOG_PROGRESS);
       if (!mTranzient) {
         AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(LoginActivity.this);
         dialogBuilder
           .setTitle(R.string.warning)
           .setMessage(R.string.error_server_unreachable)
           .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
               loginAction();
             }
           })
           .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {

             }
           });
         FragmentDialogManager.showAlertDialog(
           dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
       }
      break;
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

  @Override
  public void onAppInfoReceived(final AppInfoBean appInfo) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        onAppInfoReceivedAction(appInfo);
      }

    });
  }

  @Override
  public void onAppInfoReceivedException(final AppInfoException e) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        OnAppInfoReceivedExceptionAction();
      }

    });
  }

  /**
   * Success and failure of the app info fetch both lead to the search screen; only the extra
   * passed along differs.
   */
  private void onAppInfoReceivedAction(AppInfoBean appInfo) {
    forward(appInfo);
  }

  private void OnAppInfoReceivedExceptionAction() {
    // Passes null, so SearchActivity gets a null app info extra.
    forward(null);
  }

  @Override
  public void onErrorInfoReceived(final String error) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        onErrorInfoReceivedAction(error);
      }

    });
  }

  @Override
  public void onErrorInfoException(final LoginException e) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        onErrorInfoExceptionAction();
      }

    });
  }

  /**
   * Shows the error text returned by the server as is, after closing the progress dialog left open
   * by the login or auth-failure path.
   */
  private void onErrorInfoReceivedAction(String error) {
    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
        DialogTag.TAG_DIALOG_PROGRESS);
    if (!mTranzient) {
      AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(LoginActivity.this);
      dialogBuilder
        .setTitle(R.string.warning)
        .setMessage(error)
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });
      FragmentDialogManager.showAlertDialog(
        dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * The error message itself could not be fetched, so a generic server-unreachable warning is
   * shown in its place.
   */
  private void onErrorInfoExceptionAction() {
    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
        DialogTag.TAG_DIALOG_PROGRESS);
    if (!mTranzient) {
      AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(LoginActivity.this);
      dialogBuilder
        .setTitle(R.string.warning)
        .setMessage(R.string.error_server_unreachable)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });
      FragmentDialogManager.showAlertDialog(
        dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  @Override
  public void onRegister(final BaseBean result) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        onRegistredAction(result);
      }

    });
  }

  @Override
  public void onRegisterException(RegistrationException e) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        onRegistraionExceptionAction();
      }

    });
  }

  /**
   * On success, the domain is set to RS and the options menu is invalidated, so
   * onPrepareOptionsMenu redraws the flag icon. FREE accounts (set only by registerAction) must
   * verify by email and get a dialog instead of a login. Social account types are logged in at
   * once with the credentials registerSocialUser stored. Any error result is reported as an
   * existing username.
   */
  private void onRegistredAction(BaseBean result) {
    if (result.getError() == ErrorType.NO_ERROR) {
      Preferences.setServerDomain(ServerEndpoint.RS);
      invalidateOptionsMenu();
      if (Preferences.getAccountType() == AccountType.FREE) {
        // user is not valid, needs to verified via mail
        FragmentDialogManager.closeDialog(getSupportFragmentManager(),
            DialogTag.TAG_DIALOG_PROGRESS);
        if (!mTranzient) {
          AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(LoginActivity.this);
          dialogBuilder
            .setTitle(R.string.warning)
            .setMessage(R.string.verify_account)
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // This dialog only follows form registration, so OK switches from the registration
                // page back to the login page.
                mSwitcher.showPrevious();
              }
            });
          FragmentDialogManager.showAlertDialog(
            dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
          }
      } else {
        // login() opens its own progress dialog under the same tag before starting LoginHandler.
        login();
      }
    } else {
      FragmentDialogManager.closeDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      if (!mTranzient) {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(LoginActivity.this);
        dialogBuilder
          .setTitle(R.string.warning)
          .setMessage(R.string.error_username_exists)
          .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
          });
        FragmentDialogManager.showAlertDialog(
          dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
      }
    }
  }

  /**
   * Closes the progress dialog and, if the activity is visible, offers Repeat, which calls
   * registerAction and so reads the registration form fields again.
   */
  private void onRegistraionExceptionAction() {
    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
        DialogTag.TAG_DIALOG_PROGRESS);
    if (!mTranzient) {
      AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(LoginActivity.this);
      dialogBuilder
        .setTitle(R.string.warning)
        .setMessage(R.string.error_server_unreachable)
        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            registerAction();
          }
        })
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });
      FragmentDialogManager.showAlertDialog(
        dialogBuilder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  @Override
  public void onBackPressed() {
    // On the registration page, Back returns to the login page instead of leaving the activity.
    if (mSwitcher.getDisplayedChild() == 1) {
      mSwitcher.showPrevious();
      setTitle(R.string.login);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The Google sign-in result is identified by RC_SIGN_IN; every other result is passed to the
    // Facebook CallbackManager, which dispatches it to FacebookLoginCallback.
    if (requestCode == RC_SIGN_IN)  {
      // The Task returned from this call is always completed, no need to attach a listener.
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleGoogleSignInResult(task);
    } else {
      mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * A new CallbackManager and FacebookLoginCallback are registered on each press. Only the "email"
   * read permission is requested, and the result arrives through onActivityResult.
   */
  private void facebookLoginAction() {
    mCallbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookLoginCallback());

    List<String> permissions = new ArrayList<String>();
    permissions.add("email");
    LoginManager.getInstance().logInWithReadPermissions(this, permissions);
  }

  /**
   * Requests the id, name and email of the logged-in Facebook user asynchronously, and
   * FacebookGraphCallback receives the answer. Without a current access token it only shows the
   * login error toast.
   */
  private void fetchUserData() {
    if (AccessToken.getCurrentAccessToken() != null) {
      GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new FacebookGraphCallback());
      Bundle parameters = new Bundle();
      parameters.putString("fields", "id,name,email");
      graphRequest.setParameters(parameters);
      graphRequest.executeAsync();
    } else {
      Toast.makeText(getApplicationContext(),R.string.error_fb_login, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The request code lets onActivityResult route this result to handleGoogleSignInResult.
   */
  private void signInWithGoogleAction() {
    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
    startActivityForResult(signInIntent, RC_SIGN_IN);
  }

  private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);

      // Signed in successfully, register the social user.
      String username = account.getId() + "@google.com";
      String email = account.getEmail();
      String name = account.getDisplayName();
      registerSocialUser(AccountType.SOCIAL_GP, username, name, email);
    } catch (ApiException e) {
      // The ApiException status code indicates the detailed failure reason.
      // Please refer to the GoogleSignInStatusCodes class reference for more information.
      Log.w("Google Sign In", "signInResult:failed code=" + e.getStatusCode());
    }
  }

  /**
   * Stores the fixed password "public", the built username and the social account type, then
   * starts RegistrationHandler with the name and email. Its result reaches onRegistredAction,
   * where the non-FREE type leads straight to login() with these stored values.
   */
  private void registerSocialUser(AccountType accountType, String username, String name, String email) {
    Preferences.setPassword("public");
    Preferences.setUsername(username);
    Preferences.setAccountType(accountType);
    new ProgressDialogBuilder(R.string.info, R.string.loading)
            .showDialog(getSupportFragmentManager(),
                    DialogTag.TAG_DIALOG_PROGRESS);
    // register a new user
    mRegistrationWorker = new RegistrationHandler(accountType, name, email);
    mRegistrationWorker.addListener(this);
    mRegistrationWorker.start();

  }

  /**
   * Opens a non-cancelable dialog asking for an email when login returned NEEDEMAIL. Back and
   * outside taps do not close it; only the negative button dismisses it.
   */
  private void forceEmail() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final AlertDialog dialog;
    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_email, null);
    builder.setCancelable(false);
    builder.setView(dialogView);
    Button btn_positive = (Button)dialogView.findViewById(R.id.dialog_email_positive_btn);
    Button btn_negative = (Button)dialogView.findViewById(R.id.dialog_email_negative_btn);
    final EditText et_email = (EditText) dialogView.findViewById(R.id.dialog_email_et_name);
    // The dialog is created before the listeners are set, so the final reference used by the
    // negative button already holds it.
    dialog = builder.create();

    btn_positive.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        String email = et_email.getText().toString();
        // The same pattern as form registration applies, so an invalid address only shakes the
        // field and the dialog stays open.
        if (!isEmailValid(email)) {
          showAnimatedError(et_email, getResources().getString(R.string.error_invalid_email));
        } else {
          new ProgressDialogBuilder(R.string.info, R.string.loading)
                  .showDialog(getSupportFragmentManager(),
                          DialogTag.TAG_DIALOG_PROGRESS);

          // Login is retried with the email attached, and the result comes back through onLogin as
          // usual; a second NEEDEMAIL opens this prompt again.
          mLoginWorker = new LoginHandler();
          mLoginWorker.setEmail(email);
          mLoginWorker.addListener(LoginActivity.this);
          mLoginWorker.start();

        }
      }

    });

    btn_negative.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Success moves on to the Graph request for the user's details; cancel and error both end with
   * the same toast and nothing else.
   */
  private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    @Override
    public void onSuccess(LoginResult loginResult) {
      fetchUserData();
    }

    @Override
    public void onCancel() {
      Toast.makeText(getApplicationContext(),R.string.error_fb_login, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(FacebookException error) {
      Toast.makeText(getApplicationContext(),R.string.error_fb_login, Toast.LENGTH_LONG).show();
    }
  }

  private class FacebookGraphCallback implements GraphRequest.GraphJSONObjectCallback {
    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
      String username = object.optString("id");
      username += "@facebook.com";
      String name = object.optString("name");
      String email = object.optString("email");

      registerSocialUser(AccountType.SOCIAL_FB, username, name, email);
    }
  }
}
