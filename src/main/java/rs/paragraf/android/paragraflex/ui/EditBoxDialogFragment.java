/*
 * Asks the user for one line of text in an AlertDialog; the KEY_* arguments set the title, the
 * initial text or a hint, and the confirm label. onStart replaces the positive button's click
 * handler, so pressing it does not close the dialog. Instead it passes the typed text to the
 * OnEditListener given through setListener.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

import rs.paragraf.android.paragraflex.R;

public class EditBoxDialogFragment extends SherlockDialogFragment {
	public static final String TAG = ClassLoader.class.getName();

	public static final String KEY_EDIT_TEXT = "text";
	public static final String KEY_EDIT_HINT = "hint";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BUTTON_CONFIRM = "confirm";

	private View mView;
	private OnEditListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment restored without a container builds no view.
		if (container == null && savedInstanceState != null) {
			return null;
		}
		// When shown as a dialog the layout comes from onCreateDialog; embedded use inflates the
		// same layout once and reuses it.
		if (getShowsDialog()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			if (mView == null) {
				mView = inflater.inflate(R.layout.fragment_editbox_dialog, container, false);
			}
			return mView;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// The click handler in onStart reads the text from this mView, so it must be the dialog's
		// own layout.
		mView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.fragment_editbox_dialog, null);
		builder.setView(mView);

		String title = getArguments().getString(KEY_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}

		String preEditText = getArguments().getString(KEY_EDIT_TEXT);

		// Initial text takes precedence over a hint; when neither is given, the hint falls back to
		// the list_name string.
		if (preEditText == null) {
			String hint = getArguments().getString(KEY_EDIT_HINT);
			if (hint == null) {
				hint = getResources().getString(R.string.list_name);
			}
			((EditText) mView.findViewById(R.id.et_editbox_dialog)).setHint(hint);
		} else {
			((EditText) mView.findViewById(R.id.et_editbox_dialog)).setText(preEditText);
		}

		String confirm = getArguments().getString(KEY_BUTTON_CONFIRM);
		if (confirm == null) {
			confirm = getSherlockActivity().getResources().getString(R.string.ok);
		}

		// the positive click is handled in onStart
		builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// AlertDialog buttons exist only after the dialog is shown, which super.onStart() does, so
		// the handler can only be replaced here.
		AlertDialog dialog = ((AlertDialog) getDialog());
		if (dialog != null) {
			Button positiveButon = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a listener the positive button does nothing and the dialog stays
					// open.
					if (mListener != null) {
						String edit = ((EditText) mView.findViewById(R.id.et_editbox_dialog)).getText().toString();
						mListener.onEdit(EditBoxDialogFragment.this, edit);
					}
				}
			});
		}
	}

	public void setListener(OnEditListener listener) {
		this.mListener = listener;
	}

	public static interface OnEditListener {
		void onEdit(SherlockDialogFragment fragment, String text);
	}
}
