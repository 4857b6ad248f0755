/*
 * Shared base for the app's screens. It builds a navigation drawer whose entries depend on the
 * server domain stored in Preferences, and an options menu that leads to settings, account, help,
 * contact, sharing, rating and logout. Subclasses must call init() once their layout with the
 * drawer views is set, because onConfigurationChanged, onPostCreate, isDrawerOpen and
 * onOptionsItemSelected all use the drawer fields it fills. Screen changes rely on a local
 * ACTION_LOGOUT broadcast: each activity that registered its receiver finishes on it, so sending
 * it before starting a new screen closes the others. The logout and account workers report through
 * listeners that move the work onto the UI thread before they touch dialogs or start activities.
 */
package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AccountBean;
import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.common.data.LastUsedBean;
import rs.paragraf.android.paragraflex.common.data.SessionBean;
import rs.paragraf.android.paragraflex.common.utils.AccountType;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.LocaleManager;
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.ui.utils.AccountHandler;
import rs.paragraf.android.paragraflex.ui.utils.AccountHandler.OnAccountListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.KeyboardHandler;
import rs.paragraf.android.paragraflex.ui.utils.LoginHandler;
import rs.paragraf.android.paragraflex.ui.utils.LogoutHandler;
import rs.paragraf.android.paragraflex.ui.utils.LogoutHandler.OnLogoutListener;
import rs.paragraf.android.paragraflex.ui.utils.NavigationDrawerAdapter;
import rs.paragraf.android.paragraflex.ws.exception.LoginException;
import rs.paragraf.android.paragraflex.ws.exception.LogoutException;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;

/**
 * Base class for activities extending {@link SherlockFragmentActivity}
 * <p>
 * Contains sidebar drawer used for navigation
 * 
 */
@SuppressWarnings("javadoc")
public abstract class BaseActivity extends SherlockFragmentActivity
                                   implements LogoutHandler.OnLogoutListener, OnSharedPreferenceChangeListener {

  /**
   * Sent synchronously through LocalBroadcastManager. Each activity still registered through
   * registerLogoutReceiver calls finish() on receipt, including the sender itself.
   */
  public static final String ACTION_LOGOUT = "rs.paragraf.android.paragraflex.LOGOUT";
  
  private DrawerLayout mDrawerLayout;
  private ListView mDrawerList;
  private SherlockActionBarDrawerToggle mDrawerToggle;
  
  /**
   * Most recent logout worker started by logoutAction. Each new call replaces it, and onDestroy
   * hands it a null listener.
   */
  private LogoutHandler mWorker;
  /**
   * Worker started by contactAction, replaced on every contact request; onDestroy hands it a null
   * listener as well.
   */
  private AccountHandler mAccountWorker;
  // finishes this activity on ACTION_LOGOUT; unregistered in onDestroy
  private BroadcastReceiver mLogoutReceiver;
  
  /**
   * Shown in the action bar while the drawer is open; mTitle is shown again when it closes.
   */
  private CharSequence mDrawerTitle;
  /**
   * Kept current by setTitle, so closing the drawer restores the latest title rather than the one
   * captured in init.
   */
  private CharSequence mTitle;  
  
  /**
   * False until the first onStop, true from onStop until onRestart. onLogoutExceptionAction reads
   * it to skip the retry dialog while the screen is not visible.
   */
  private boolean mTranzient;
  
  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with a locale picked from the enum name of the current server domain,
    // before any resources load. This way every string this activity reads follows the domain.
    super.attachBaseContext(LocaleManager.setLocale(newBase, Preferences.getServerDomain().name(), false));
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets onSharedPreferenceChanged react to preference edits; onDestroy removes the
    // registration.
    Preferences.registerListener(this);
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    mTranzient = false;
  };  
  
  @Override
  protected void onStop() {
    super.onStop();
    // Set after super.onStop so a logout failure arriving while stopped does not try to show a
    // dialog.
    mTranzient = true;
  }
  
  @Override
  protected void onDestroy() {
    // Listeners are cleared before super.onDestroy so workers still running are not left pointing
    // at this activity through these fields.
    if (mWorker != null)
      mWorker.addListener(null);
    if (mAccountWorker != null)
      mAccountWorker.addListener(null);
    Preferences.unregisterListener(this);
    if (mLogoutReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver);
    super.onDestroy();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // mDrawerToggle is only assigned in init, so a subclass that never calls init gets a
    // NullPointerException here.
    mDrawerToggle.onConfigurationChanged(newConfig);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Subclasses that call super receive the basic menu, whose item ids are dispatched in
    // onOptionsItemSelected.
    getSupportMenuInflater().inflate(R.menu.basic, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Initialize side bar drawer
   */
  protected void init() {
    
    // Captured before the drawer can replace the action bar title with mDrawerTitle.
    mTitle = getTitle();
    mDrawerTitle = getString(R.string.drawer_item_choice);
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    
    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    mDrawerList = (ListView) findViewById(R.id.left_drawer);
    
    // Items are fixed for the domain current at init time. A domain change restarts into
    // LexActivity, so a fresh list is built there.
    NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this, getNavigationItems());
    mDrawerList.setAdapter(adapter);
    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    
    // On each open and close the options menu is invalidated so it is rebuilt for the new state,
    // and the title swaps between mTitle and mDrawerTitle. Opening also hides the soft keyboard.
    mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout,
        R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
              invalidateOptionsMenu();
              getSupportActionBar().setTitle(mTitle);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
              invalidateOptionsMenu();
              getSupportActionBar().setTitle(mDrawerTitle);
              KeyboardHandler.hideKeyboard(BaseActivity.this);
            }
      };
    
    // Without this the toggle's open and close callbacks above would never run.
    mDrawerLayout.setDrawerListener(mDrawerToggle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // Only activities that reach this call, or call registerLogoutReceiver themselves, are
    // finished by ACTION_LOGOUT.
    registerLogoutReceiver();
  }
  
  /**
   * Drawer item click listener
   */
  private class DrawerItemClickListener implements ListView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter was built from NavigationDrawerItem values, so each item is cast straight back
      // to that type.
      selectItem((NavigationDrawerItem)parent.getAdapter().getItem(position));
    }
  }
  
  /**
   * Take action according to selected drawer menu item
   * 
   * @param ndi Selected drawer menu item
   */
  @SuppressLint("InlinedApi")
  private void selectItem(NavigationDrawerItem ndi) {
    // The drawer is closed first whatever the chosen item does next.
    mDrawerLayout.closeDrawer(mDrawerList);
    Intent i;
    switch (ndi) {
      case NAV_SEARCH:
        i = new Intent(this, SearchActivity.class);
        break;
      case NAV_LAST_UPDATED:
        i = new Intent(this, LastUpdatedActivity.class);
        break;
      case NAV_LAST_USED:
        i = new Intent(this, LastUsedActivity.class);
        break;
      case NAV_MYLIST:
        i = new Intent(this, MyListActivity.class);
        break;
      case NAV_NEWS:
        // For the ME and BA domains, news opens in the browser and the method returns before the
        // broadcast, so the current screen stays open. For other domains NewsActivity is used.
        if (Preferences.getServerDomain() == ServerEndpoint.ME
           || Preferences.getServerDomain() == ServerEndpoint.BA) {
          forward(getString(R.string.url_news));
          return;
        } else
          i = new Intent(this, NewsActivity.class);
        break;
      // Browser-only items and domain items return early, so they skip the broadcast and keep this
      // activity alive.
      case NAV_CONF:
        forward(getString(R.string.url_conf));
        return;
      case NAV_PRINT:
        forward(getString(R.string.url_print));
        return;
      case NAV_ADDRESSES:
        forward(getString(R.string.url_address));
        return;
      case NAV_NWD:
        forward(getString(R.string.url_nwd));
        return;
      case NAV_SITE:
        forward(getString(R.string.url_site));
        return;
      // Domain changes go through a login attempt; only a successful one leaves this screen.
      case NAV_DOMAIN_RS:
        changeDomainAction(ServerEndpoint.RS);
        return;
      case NAV_DOMAIN_ME:
        changeDomainAction(ServerEndpoint.ME);
        return;
      case NAV_DOMAIN_BA:
        changeDomainAction(ServerEndpoint.BA);
        return;
      default:
        i = new Intent(this, SearchActivity.class);
        break;
    }
    
    // The synchronous broadcast finishes every registered activity, this one included, before the
    // new screen starts. For example, choosing My list from Search finishes Search, then starts
    // MyListActivity as the only screen of that group left.
    Intent logout = new Intent(ACTION_LOGOUT);
    LocalBroadcastManager.getInstance(this).sendBroadcastSync(logout);
    startActivity(i);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // The toggle consumes the home button that opens and closes the drawer. Any other item runs
    // its action from the switch and is then passed to super as well, whose result is returned.
    if (mDrawerToggle.onOptionsItemSelected(item))
      handled = true;
    else {
      switch (item.getItemId()) {
        case R.id.i_menu_letter:
          changeLetterAction();
          break;
        case R.id.i_menu_settings:
          settingsAction();
          break;
        case R.id.i_menu_account:
          accountInfoAction();
          break;
        case R.id.i_menu_colors:
          forward(getString(R.string.url_color));
          break;
        case R.id.i_menu_help:
          helpAction();
          break;
        case R.id.i_menu_contact:
          contactAction();
          break;
        case R.id.i_menu_share:
          shareAction();
          break;
        case R.id.i_menu_rate:
          rateAppAction();
          break;
        case R.id.i_menu_about_app:
          appInfoAction();
          break;
        case R.id.i_menu_logout:
          // Passing this activity as listener routes the worker's reply to onLogout and
          // onLogoutException below.
          logoutAction(true, this);
          break;
      }
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Get navigation items
   * 
   * @return List of navigation items
   */
  private List<NavigationDrawerItem> getNavigationItems() {
    // Each of the three supported domains has its own list of drawer items.
    List<NavigationDrawerItem> result = null;
    
    if (Preferences.getServerDomain() == ServerEndpoint.RS)
      result = NavigationDrawerItem.values_rs();
    else if (Preferences.getServerDomain() == ServerEndpoint.ME)
      result = NavigationDrawerItem.values_me();
    else if (Preferences.getServerDomain() == ServerEndpoint.BA)
      result = NavigationDrawerItem.values_ba();    
    
    return result;
  }
  
  /**
   * Navigate to app page on Google Play
   */
  private void rateAppAction() {
    String appPackageName = getPackageName();
    try {
      // The market scheme opens the store app. If no activity handles it,
      // ActivityNotFoundException makes the code fall back to the web store page for the same
      // package.
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + appPackageName)));
    }
    catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }
  
  /**
   * Set server domain
   * 
   * @param targetDomain Selected server domain
   */
  private void changeDomainAction(final ServerEndpoint targetDomain) {
    // The online check comes first, so when offline the stored domain is never touched and only an
    // alert is shown.
    if (NetworkService.isOnline()) {
      
      ProgressDialogBuilder b = new ProgressDialogBuilder(R.string.info, R.string.loading);
      b.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
      
      // The new domain is saved before the login starts, and the previous one is kept so a failed
      // login can restore it. Example: switching from RS to ME and failing puts RS back and names
      // ME in the message.
      final ServerEndpoint currentDomain = Preferences.getServerDomain();
      Preferences.setServerDomain(targetDomain);
      final LoginHandler worker = new LoginHandler();
      
      worker.addListener(new LoginHandler.OnLoginListener() {
        
        @Override
        public void onLogin(SessionBean result) {
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          // A successful login restarts into LexActivity with a cleared task, so attachBaseContext
          // and init run again with the new domain's locale and drawer items.
          restart(LexActivity.class);
        }
        
        @Override
        public void onLoginException(LoginException le) {
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          Preferences.setServerDomain(currentDomain);
          
          AlertDialogBuilder lab = new AlertDialogBuilder(BaseActivity.this);
          // The message is formatted with the target domain's mName, not the restored current one.
          String message = getString(R.string.error_access_not_allowed, targetDomain.mName);
          lab.setTitle(R.string.warning).setMessage(message).setPositiveButton(R.string.ok,
                                                      new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {}
                                                      });
          FragmentDialogManager.showAlertDialog(lab, DialogTag.TAG_DIALOG_ALERT);
        }
      });
      
      worker.start();
    }
    else {
      AlertDialogBuilder b = new AlertDialogBuilder(this);
      b.setTitle(R.string.info).setMessage(R.string.error_no_internet)
       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {}
       });
      FragmentDialogManager.showAlertDialog(b, DialogTag.TAG_DIALOG_ALERT);
    }
  }
  
  /**
   * Perform intent using Uri to open browser
   * 
   * @param url URL to open
   */
  private void forward(String url) throws ActivityNotFoundException {
    
    // The URL is opened with ACTION_VIEW in the browsable category. If no activity can handle it,
    // ActivityNotFoundException propagates to the caller.
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setData(Uri.parse(url));
    try {
      startActivity(intent);
    } catch(ActivityNotFoundException e) {
      throw e;
    }
  }
  
  /**
   * Take action according to logout response content
   * 
   * @param result Logout response content
   */
  private void onLogoutAction(BaseBean result) {
    // ErrorType.LOGOUT in the response means the logout was not accepted: the progress dialog is
    // closed, a toast is shown, and the credentials stay. Any other result clears credentials and
    // restarts at the login screen.
    if (result.getError() == ErrorType.LOGOUT) {
      FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
      Toast.makeText(this, R.string.error_logout, Toast.LENGTH_LONG).show();
    } else {
      clearCredentials();
      restart(LoginActivity.class);        
    }
  }

    
  /**
   * Take action on {@link LogoutException} - display dialog
   * with retry/cancel options, default is cancel
   * 
   * @param listener Listener for logout handler work done to be set after retry
   */
  private void onLogoutExceptionAction(final OnLogoutListener listener) {
    
    // The progress dialog is always closed. The retry dialog is shown only if the activity has not
    // been stopped, and retry skips the confirmation while reusing the same listener.
    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    
    if (!mTranzient) {    
      AlertDialogBuilder b = new AlertDialogBuilder(this);
      b.setTitle(R.string.warning).setMessage(R.string.error_server_unreachable)
      .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            logoutAction(false, listener);
          }
        }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        });
      FragmentDialogManager.showAlertDialog(b, DialogTag.TAG_DIALOG_ALERT);
    }
  }
  
  /**
   * Clear all current user credentials
   */
  private void clearCredentials() {
    // Username and password are cleared, the account type is reset to SUBSCRIBER, and the
    // last-used entry is dropped, so the next session starts from defaults.
    Preferences.setUsername(null);
    Preferences.setPassword(null);
    Preferences.setAccountType(AccountType.SUBSCRIBER);
    LastUsedBean.setLastUsed(null);
  }
  
  /**
   * Restart activity, clear back stack
   */
  private void restart(Class klass) {
    // NEW_TASK is always set. From HONEYCOMB (API 11) on, CLEAR_TASK empties the task; below it,
    // where that flag is unavailable, the ACTION_LOGOUT broadcast finishes the registered
    // activities instead. This activity is then finished before the new one starts.
    Intent i = new Intent(this, klass);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      Intent logout = new Intent(ACTION_LOGOUT);
      LocalBroadcastManager.getInstance(this).sendBroadcastSync(logout);
    } else
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    
    finish();
    startActivity(i);
  }
  
  /**
   * Create contact URL from account parameters, used when
   * opening url on account data retrieved {@link AccountHandler}
   * Has to be performed on UI thread called from listener invoked
   * outside UI thread
   * 
   * @param bean {@link AccountBean}
   */
  private void openContact(final AccountBean bean) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {        
        String url;
        // A null bean means the account fetch failed, so all three placeholders of the contact URL
        // are filled with empty strings.
        if (bean == null)
          url = String.format(getString(R.string.url_contact), "", "" ,"");
        else {
          String email = bean.getEmail();
          // Addresses containing @facebook.com or @google.com are dropped from the form. Phone and
          // name are URI-encoded, and for FREE accounts the name is blanked. The values fill
          // url_contact in the order email, phone, name.
          if (email.contains("@facebook.com") || email.contains("@google.com"))
              email = "";
          String phone = Uri.encode(bean.getPhone());
          String name = Uri.encode(bean.getName());
          if (Preferences.getAccountType() == AccountType.FREE)
            name = "";
          url = String.format(getString(R.string.url_contact), Uri.encode(email), phone, name);
        }          
        forward(url);
      }
    });    
  }
  
  /**
   * Change current transcription used
   */
  protected void changeLetterAction() {
    // Switching away from the non-Cyrillic setting, when getCyr is false, first shows a remark and
    // flips only on OK. Switching back flips at once. The dialog has no other button, so
    // dismissing it leaves the setting unchanged.
    if (!Preferences.getCyr()) {
      AlertDialogBuilder b = new AlertDialogBuilder(this);
      b.setTitle(R.string.remark).setMessage(R.string.remark_letter)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            changeLetter();
          }
        });
      FragmentDialogManager.showAlertDialog(b, DialogTag.TAG_DIALOG_ALERT);
    } else
      changeLetter();
  }
  
  /**
   * Flip current transcription used
   */
  protected void changeLetter() {
    // Each call inverts the stored flag, so two calls return it to its start value.
    Preferences.setCyr(!Preferences.getCyr());
  }
  
  /**
   * Open account info screen
   */
  protected void accountInfoAction() {
    startActivity(new Intent(this, AccountActivity.class));
  }
  
  /**
   * Open app info screen
   */
  protected void appInfoAction() {
    startActivity(new Intent(this, InfoActivity.class));
  }
  
  /**
   * Open contact form on website
   */
  protected void contactAction() {
    
    // Whether the account data arrives or the request fails, openContact is called. A failure
    // gives the contact form with empty fields.
    mAccountWorker = new AccountHandler();
    mAccountWorker.addListener(new OnAccountListener() {
      
      @Override
      public void onAccountReceived(AccountBean bean) {
        openContact(bean);
      }
      
      @Override
      public void onAccountException(RegistrationException re) {
        openContact(null);
      }
    });
    mAccountWorker.start();    
  }

  
  /**
   * Show share app options
   */
  protected void shareAction() {
    
    String toShare = getResources().getString(R.string.share_text);
    
    // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each time.
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
    sendIntent.setType("text/plain");
    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_app)));
  }
  
  /**
   * Open help dialog
   */
  protected void helpAction() {
    // The WebView loads the help page and is used as the dialog's content view.
    WebView wv = new WebView(this);
    wv.loadUrl(getString(R.string.url_help));

    AlertDialogBuilder builder = new AlertDialogBuilder(this);
    builder.setTitle(R.string.info).setView(wv).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)  {}
        });
    FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
  }

  /**
   * Check if drawer menu is opened
   * 
   * @return True/false
   */
  protected boolean isDrawerOpen() {
    // Depends on init having assigned the drawer fields.
    return mDrawerLayout.isDrawerOpen(mDrawerList);
  }
  
  /**
   * Perform logout from application
   * 
   * @param confirm Show confirmation dialog before logout if set
   * @param listener Listener for {@link LogoutHandler}
   */
  protected void logoutAction(final boolean confirm, final OnLogoutListener listener) {
    // With confirm set, a dialog with a banner layout is shown. OK calls this method again with
    // confirm false, and the neutral button opens the store page. On dismiss the f_banner
    // fragment, if present, is removed from the fragment manager.
    if (confirm) {
      AlertDialogBuilder b = new AlertDialogBuilder(this);
      b.setTitle(R.string.confirm_logout).setView(getLayoutInflater().inflate(R.layout.dialog_banner, null))
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            logoutAction(false, listener);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        }).setNeutralButton(R.string.rate_app, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            rateAppAction();
          }
        });
      
      FragmentDialogManager.showAlertDialog(b, DialogTag.TAG_DIALOG_ALERT,
                                            new FragmentDialogManager.OnDialogDismiss() {
                                              @Override
                                              public void onDismissDialog() {
                                                Fragment f = getSupportFragmentManager().findFragmentById(R.id.f_banner);
                                                if (f != null)
                                                  getSupportFragmentManager().beginTransaction().remove(f).commit();
                                              }
                                            });
    }
    else {
      // When offline, the retry button passes the same confirm flag, which is false in this
      // branch. Example: confirm true, then OK, then offline, then Repeat retries straight away
      // without asking again.
      if (NetworkService.isOnline()) {
        ProgressDialogBuilder b = new ProgressDialogBuilder(R.string.info, R.string.logingout);
        b.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        // The worker uses the session username. The progress dialog shown here is closed by
        // onLogoutAction's error branch or by onLogoutExceptionAction.
        mWorker = new LogoutHandler(Preferences.getSessionUsername());
        mWorker.addListener(listener);
        mWorker.start();
      }
      else {
        AlertDialogBuilder b = new AlertDialogBuilder(this);
        b.setTitle(R.string.info).setMessage(R.string.error_no_internet)
        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            logoutAction(confirm, listener);
          }
        }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        });
        FragmentDialogManager.showAlertDialog(b, DialogTag.TAG_DIALOG_ALERT);
      }
    }
  }

  /**
   * Logout response listener
   */
  @Override
  public void onLogout(final BaseBean bean) {
    // The handling is posted to the UI thread because it closes dialogs, shows a toast or starts
    // activities.
    runOnUiThread(new Runnable() {      
      @Override
      public void run() {
        onLogoutAction(bean);
      }
    });
  }

  /**
   * Logout exception listener
   */
  @Override
  public void onLogoutException(LogoutException e) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // This activity is passed as the listener, so a retry from the dialog reports back here
        // again.
        onLogoutExceptionAction(BaseActivity.this);
      }
    });
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // syncState runs after the state restore in super so the drawer indicator matches the drawer's
    // actual open or closed state. It needs init to have run during onCreate.
    mDrawerToggle.syncState();
  }
  
  /**
   * Register receiver listening for {@link #ACTION_LOGOUT} intent
   */
  protected void registerLogoutReceiver() {
    // Registered once; onDestroy unregisters it.
    if (mLogoutReceiver != null) return;
    // Registered with the in-process LocalBroadcastManager. The receiver ignores the intent's
    // content and only finishes this activity.
    IntentFilter logoutFilter = new IntentFilter(ACTION_LOGOUT);
    LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          finish();
      }
    }, logoutFilter);
  }
  
  @Override
  public void setTitle(CharSequence title) {
    // Overrides the default title handling so the drawer's close callback can restore the latest
    // title.
    mTitle = title;
    getSupportActionBar().setTitle(mTitle);
  }
  
  /**
   * Open settings screen
   */
  protected void settingsAction() {
    startActivity(new Intent(this, SettingsActivity.class));
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the "letter" key leads to a menu rebuild; changes to other keys are ignored here.
    if ("letter".equals(key))
      invalidateOptionsMenu();
  }
  
/**
   * Show exit confirmation dialog with option to rate app
   */
  protected void showExitDialog() {
    
    // OK finishes only this activity, and Cancel does nothing. As in the logout confirmation, the
    // banner fragment is removed when the dialog is dismissed.
    AlertDialogBuilder b = new AlertDialogBuilder(this);
    b.setTitle(R.string.exit_application).setView(getLayoutInflater().inflate(R.layout.dialog_banner, null))
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
      }).setNeutralButton(R.string.rate_app, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          rateAppAction();
        }
      });
    
    FragmentDialogManager.showAlertDialog(b, DialogTag.TAG_DIALOG_ALERT,
                                          new FragmentDialogManager.OnDialogDismiss() {
                                            @Override
                                            public void onDismissDialog() {
                                              Fragment f = getSupportFragmentManager().findFragmentById(R.id.f_banner);
                                              if (f != null)
                                                getSupportFragmentManager().beginTransaction().remove(f).commit();
                                            }
                                          });
  }

}
