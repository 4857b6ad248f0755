package rs.paragraf.android.paragraflex.ui;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.List;

/**
 * Base of the dialogs that let the user check several options of a list.
 */
public abstract class MultiChoiceDialogFragment extends SherlockDialogFragment {

	/**
	 * Host of a multi-choice dialog.
	 */
	public interface NoticeDialogListener<T> {
		/**
		 * Called with the options and the positions of the checked ones.
		 */
		public void onDialogChoices(SherlockDialogFragment dialog, List<T> options, Integer[] checked);
	}
}
