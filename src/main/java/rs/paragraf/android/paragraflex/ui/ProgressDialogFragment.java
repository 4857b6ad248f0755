/*
 * Builds an indeterminate ProgressDialog whose title and message are string resource ids read as
 * ints from the arguments under "title" and "message". The arguments must be set before the dialog
 * is shown.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ProgressDialogFragment
    extends SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        ProgressDialog diag = new ProgressDialog(getActivity());
        diag.setTitle(getResources().getString(getArguments().getInt("title")));
        diag.setMessage(getResources().getString(getArguments().getInt("message")));
        diag.setIndeterminate(true);

        return diag;
    }   
    
}
