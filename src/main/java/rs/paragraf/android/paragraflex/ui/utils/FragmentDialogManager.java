/*
 * Shows and closes dialog fragments identified by the string tags of DialogTag. Progress and basic
 * dialogs are built from two int values placed in the fragment's argument bundle, while alert
 * dialogs wrap an AlertDialogBuilder that also carries the activity whose support FragmentManager
 * is used. Closing looks the fragment up by the same tag it was shown under, so show and close
 * calls must use the same DialogTag.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;

import rs.paragraf.android.paragraflex.ui.AlertDialogFragment;
import rs.paragraf.android.paragraflex.ui.BasicDialogFragment;
import rs.paragraf.android.paragraflex.ui.ProgressDialogFragment;

public class FragmentDialogManager {

	/**
	 * toString returns the tag string, which is what every show and lookup passes to the
	 * FragmentManager.
	 */
	public static enum DialogTag {

		TAG_DIALOG_BASIC("dialog_basic"), TAG_DIALOG_PROGRESS("dialog_progress"), TAG_DIALOG_ALERT(
				"dialog_alert"),

		TAG_DIALOG_PROGRESS_TXT("dialog_progress_txt"), 
		TAG_DIALOG_PROGRESS_META("dialog_progress_meta"), 
		TAG_DIALOG_PROGRESS_RMRK("dialog_progress_rmrk"),
		TAG_DIALOG_PROGRESS_MRK("dialog_progress_mrk"), 
		TAG_DIALOG_PROGRESS_REL("dialog_progress_rel"), 
		TAG_DIALOG_PROGRESS_COR("dialog_progress_cor");

		private final String mTag;

		private DialogTag(String tag) {
			this.mTag = tag;
		}

		@Override
		public String toString() {

			return mTag;
		}
	}

	public static void closeDialog(FragmentManager fm, DialogTag tag) {
		
		System.out.println("FragmentDialogManager.closeDialog() fm "+ (fm==null));
		
		// If no fragment has this tag, or it has no dialog, nothing happens; otherwise only the
		// dialog is dismissed.
		DialogFragment df = (DialogFragment) fm.findFragmentByTag(tag.toString());

		if (df != null) {
			Dialog d = df.getDialog();
			if (d != null) {
				d.dismiss();
			}
		}
	}
	
	private static boolean isShown(FragmentManager fm, DialogTag tag){

		boolean isShown = false;
		
		try{
			
			// A fragment under this tag that is not a SherlockDialogFragment throws
			// ClassCastException, which is caught, so such a fragment counts as not shown.
			SherlockDialogFragment df = (SherlockDialogFragment) fm.findFragmentByTag(tag.toString());
			
			if(df!=null){
				isShown = df.getDialog().isShowing();
			}			
		}catch(ClassCastException ex){}
		
		return isShown;
	}

	public static class ProgressDialogBuilder {

		private final int mTitle;

		private final int mMessage;

		public ProgressDialogBuilder(int title, int message) {

			this.mTitle = title;
			this.mMessage = message;
		}

		public void showDialog(FragmentManager fm, DialogTag tag) {

			// Check first if progress dialog is alredy shown
			if (isShown(fm, tag))
				return;

			ProgressDialogFragment pdf = new ProgressDialogFragment();

			// The title and message ints travel in the argument bundle under the keys title and
			// message.
			Bundle b = new Bundle();
			b.putInt("title", mTitle);
			b.putInt("message", mMessage);
			pdf.setArguments(b);

			pdf.show(fm, tag.toString());
		}
	}

	public static class AlertDialogBuilder extends AlertDialog.Builder {

		/**
		 * Kept so the show methods can reach the activity's support FragmentManager from the
		 * builder alone.
		 */
		private final FragmentActivity mActivity;

		public AlertDialogBuilder(FragmentActivity activity) {
			super(activity);

			this.mActivity = activity;
		}

		public FragmentActivity getFragmentActivity() {

			return this.mActivity;
		}

		/**
		 * Each call creates a new AlertDialog from the builder's current settings.
		 */
		public AlertDialog getDialog() {

			return this.create();
		}
	}

	public static class BasicDialogBuilder {

		private final int mTitle;

		private final int mMessage;

		public BasicDialogBuilder(int title, int message) {

			this.mTitle = title;
			this.mMessage = message;
		}

		public void showDialog(FragmentManager fm, DialogTag tag) {

			// Unlike the progress builder, this does not check isShown, so repeated calls can add
			// another fragment under the same tag.
			BasicDialogFragment bdf = new BasicDialogFragment();

			Bundle b = new Bundle();
			b.putInt("title", mTitle);
			b.putInt("message", mMessage);
			bdf.setArguments(b);

			bdf.show(fm, tag.toString());
		}

	}

	public static interface OnDialogDismiss {
		public void onDismissDialog();
	}

	
	
	public static void showAlertDialog(AlertDialogBuilder builder, FragmentDialogManager.DialogTag tag) {

		AlertDialogFragment adf = new AlertDialogFragment();
		adf.setBuilder(builder);
		adf.show(builder.getFragmentActivity().getSupportFragmentManager(), tag.toString());
	}
	
	
	public static void showModalAlertDialog(AlertDialogBuilder builder, FragmentDialogManager.DialogTag tag) {

		AlertDialogFragment adf = new AlertDialogFragment();
		adf.setBuilder(builder);
		
		// Set before show, so the dialog cannot be dismissed with the back key or by touching
		// outside it.
		adf.setCancelable(false);
		
		adf.show(builder.getFragmentActivity().getSupportFragmentManager(), tag.toString());
	}

	public static void showAlertDialog(AlertDialogBuilder builder, FragmentDialogManager.DialogTag tag, OnDialogDismiss listener) {

		AlertDialogFragment adf = new AlertDialogFragment();
		adf.setBuilder(builder);
		adf.setOnDismissListener(listener);
		adf.show(builder.getFragmentActivity().getSupportFragmentManager(), tag.toString());
	}
}
