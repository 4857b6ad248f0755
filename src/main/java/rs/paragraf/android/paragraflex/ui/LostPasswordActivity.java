/*
 * Lets a user request a password reset by username, then shows either a confirmation panel or an
 * error. The reset button runs resetPasswordAction, which validates the field, shows a progress
 * dialog and starts a PasswordLostHandler worker with this activity as its listener. The worker
 * reports back through onPasswordRenewed or onPasswordRenewedException, and both forward the work
 * to the UI thread. Both result paths first close the progress dialog. A reply with no error flips
 * the ViewSwitcher to the confirmation panel. A reply with an error shakes the username field, and
 * an exception shows a retry/close dialog, but only while the screen is not stopped.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.UserBean;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.PasswordLostHandler;

public class LostPasswordActivity extends SherlockFragmentActivity implements
		PasswordLostHandler.OnPasswordRenewListener {
	/** true while the activity is in background */
	private boolean mTranzient;
	/** is used to move between confirmation screens */
	private ViewSwitcher switcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_lost_password);
		initView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared only on a restart from the stopped state; a first start keeps the default false,
		// so the screen counts as visible.
		mTranzient = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Set on every stop, so a worker exception that arrives while the screen is hidden
		// produces no dialog.
		mTranzient = true;
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * initializes layout view
	 */
	private void initView() {
		switcher = (ViewSwitcher) findViewById(R.id.vs_act_lost_password);
        // Fade animations for the ViewSwitcher; they play when showNext moves to the confirmation
        // panel.
        switcher.setInAnimation(Lex.getContext(), android.R.anim.fade_in);
        switcher.setOutAnimation(Lex.getContext(), android.R.anim.fade_out);
        
		((Button) findViewById(R.id.b_act_lost_password))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetPasswordAction();
					}
				});
	}

	/**
	 * validated string used for user credentials
	 * 
	 * @param toValidate
	 * @return true if validated parameter is not null or empty
	 */
	private boolean isValidCredential(String toValidate) {
		// Matches only a literally empty string, so null and "" fail while whitespace such as " "
		// passes.
		return toValidate != null && !toValidate.equalsIgnoreCase("");
	}

	/**
	 * invoked when password is changed
	 * 
	 * @param user
	 */
	private void onPasswordChangedAction(UserBean user) {
		// Closed before any branch, so the progress dialog never stays over the confirmation panel
		// or the error toast.
		FragmentDialogManager.closeDialog(getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

		if (user.getError() == ErrorType.NO_ERROR) {
			// Moves from the input panel to the confirmation panel; its confirm button gets a
			// listener only at this point.
			switcher.showNext();
			((Button) findViewById(R.id.b_act_lost_password_confirm))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish(); // exit on confirm
						}
					});
		} else {
			// An error carried in the returned bean, as opposed to an exception, is reported as an
			// unknown username on the input field.
			showAnimatedError(findViewById(R.id.et_act_lost_password),
					LostPasswordActivity.this.getResources().getString(
							R.string.wrong_username));
		}
	}

	/**
	 * invoked when WS call results in exception
	 */
	private void onPasswordChangedExceptionAction() {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

		// display error dialog if activity is visible
		if (!mTranzient) {
			// When hidden, the failure is dropped with no dialog and no automatic retry; the user
			// must press the button again.
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);

			builder.setTitle(R.string.warning)
					.setMessage(R.string.error_server_unreachable)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Retry re-runs the full validation and worker start, reading
									// whatever text the field holds now.
									resetPasswordAction();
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
	 * requests a password reset for the entered username
	 */
	private void resetPasswordAction() {
		final EditText usernameEdit = (EditText) findViewById(R.id.et_act_lost_password);
		// Read at call time, so each retry from the dialog uses the current field contents.
		String username = usernameEdit.getText().toString();

		// check inserted username
		if (isValidCredential(username)) {
			// show info dialog
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSupportFragmentManager(),
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			// run password lost worker
			PasswordLostHandler worker = new PasswordLostHandler(username);
			// The listener is registered before start(), so it is in place before the worker
			// begins.
			worker.addListener(this);
			worker.start();

		} else {
			showAnimatedError(usernameEdit,
					getResources().getString(R.string.error_username));
		}
	}

	/**
	 * displays temporal error with animation
	 * 
	 * @param view which is to be animated and displayed in error
	 * @param msg
	 */
	private void showAnimatedError(View view, String msg) {
		// R.anim.shake plays on the given view, and a short toast shows the message next to it.
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPasswordRenewed(final UserBean user) {
		// The callback is not assumed to run on the main thread; runOnUiThread posts the handling
		// there, where dialogs, toasts and views may be touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onPasswordChangedAction(user);
			}
		});
	}

	@Override
	public void onPasswordRenewedException(Exception e) {
		// The exception itself is not passed on; every failure type gets the same
		// server-unreachable dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onPasswordChangedExceptionAction();
			}
		});
	}
}
