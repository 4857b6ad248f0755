package rs.paragraf.android.paragraflex.ui;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

import rs.paragraf.android.paragraflex.R;

/**
 * Base of the document tabs that show a web page. DocumentActivity hands them the text to find,
 * and they can print their page.
 */
public abstract class SearchableFragment extends SherlockFragment {
	
	/**
	 * Called with the query of a search started on this tab.
	 */
	public abstract void onSearchQueryReceived(String query);
	
	/**
	 * Sends the page of the web view to the system print service, as a job named after the app and
	 * the page title. Printing needs API 19; below it nothing happens.
	 */
	@SuppressWarnings("deprecation")
	protected void createWebPrintJob(WebView webView) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		String jobName = getString(R.string.app_name) + " " + webView.getTitle();
		// The named adapter exists from API 21.
		PrintDocumentAdapter adapter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				? webView.createPrintDocumentAdapter(jobName)
				: webView.createPrintDocumentAdapter();
		PrintManager printManager = (PrintManager) getSherlockActivity()
				.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
	}
}
