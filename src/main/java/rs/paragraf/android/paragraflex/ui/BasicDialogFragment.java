/*
 * Shows a framed dialog whose title and message come from the fragment's arguments, inflated from
 * a fixed layout. A click listener set beforehand is attached to the layout's button.
 */
package rs.paragraf.android.paragraflex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import rs.paragraf.android.paragraflex.R;

public class BasicDialogFragment extends SherlockDialogFragment {

    private View.OnClickListener mButtonClickListener;

    /**
     * Takes effect only if called before onCreateView, because the listener is attached only while
     * the view is being built.
     */
    public void setButtonClickListener(View.OnClickListener buttonClickListener) {
        mButtonClickListener = buttonClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL, and theme 0 picks the default theme, so the dialog keeps its frame and
        // title.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an arguments bundle holding "title" and "message" strings; with no arguments
        // bundle this line throws.
        getDialog().setTitle(getArguments().getString("title"));
        View dialogBody = inflater.inflate(R.layout.dialog_basic,
                container, false);
        TextView bodyMessage = (TextView) dialogBody.findViewById(R.id.tv_dialog_basic);
        bodyMessage.setText(getArguments().getString("message"));
        // With no listener, the button stays in the layout with no click handler.
        if(mButtonClickListener != null) {
        	Button button = (Button) dialogBody.findViewById(R.id.b_dialog_basic);
        	button.setOnClickListener(mButtonClickListener);
        }
        return dialogBody;
    }

}
