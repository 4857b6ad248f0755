package rs.paragraf.android.paragraflex.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;

public class AlertDialogFragment extends SherlockDialogFragment {

    private FragmentDialogManager.AlertDialogBuilder mBuilder;
    private FragmentDialogManager.OnDialogDismiss mDismissListener;

    public void setBuilder(FragmentDialogManager.AlertDialogBuilder builder) {
        mBuilder = builder;
    }

    public void setOnDismissListener(FragmentDialogManager.OnDialogDismiss listener) {
        mDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder and the listener live only in fields and are not saved. A fragment the
        // system recreates (rotation, process restore) comes back without them, so it is removed
        // instead of shown.
        if (mBuilder == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment without a builder never gets here (see onCreate). setBuilder must
        // run before every show.
        if (mBuilder == null) {
            throw new NullPointerException(
                    "Must set FragmentDialogManager.AlertDialogBuilder before showing!");
        }
        return mBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class handles its own dismissal first, then the optional listener is told.
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismissDialog();
        }
    }

}
