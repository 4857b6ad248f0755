package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;

/**
 * Displays online content carried with given web-address (URL).
 */
public class WebResourceActivity extends BaseActivity {

	/**
	 * Bundle parameter. Holds web-address to fetch for, URI.
	 */
	public static final String KEY_BUNDLE_URL_RESOURCE = "url_resource";
	
	/**
	 * Bundle parameter. Holds resource title string.
	 */	
	public static final String KEY_BUNDLE_TITLE = "title";
	
	/**
	 * View for displaying web-content.
	 */    	
	private PagerWebView mWebView;
	
	/**
	 * World Wide Web resource which content is displayed.
	 */
	private String mResource = null;
	
	/**
	 * Handles received intent.
	 */
	private void handleIntent(Intent intent) {
		// Shared logic.
		super.init();
		
		// Intent specific.
		mResource = intent.getStringExtra(KEY_BUNDLE_URL_RESOURCE);
		CharSequence title = intent.getStringExtra(KEY_BUNDLE_TITLE);
		// Any title containing "www" is treated as a web address.
		if (title.toString().contains("www")) { // Title is actually web address.
			title = linkify(title.toString());
		}

		setTitle(title);
		// initViews must run before loadContent, because loadContent uses mWebView.
		initViews();
		loadContent();    	
	}
	
    /**
     * Initializes UI components.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
    	// Initialize web-view.
    	mWebView = (PagerWebView)
    			findViewById(R.id.wv_fragment_document_text);
    	mWebView.setWebViewClient(new WebResourceClient());
		// Pages loaded here may run JavaScript.
		mWebView.getSettings().setJavaScriptEnabled(true); 
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLoadWithOverviewMode(true); 		
    }
	
	/**
	 * Applies link-like color and underline spans to the string and
	 * returns the styled text.
	 */
	private CharSequence linkify(String string) {		    	
    	SpannableStringBuilder spanStr = new SpannableStringBuilder(string);		    	
    	// ForegroundColorSpan takes a packed ARGB color int; both spans cover the whole string.
    	spanStr.setSpan(new ForegroundColorSpan(-12303105), 0, string.length(), 0);
    	spanStr.setSpan(new UnderlineSpan(), 0, string.length(), 0); // make it underline    	    	
    	return spanStr;
	}

    /*
     * Loads the web resource, or offers to retry when offline.
     */
	private void loadContent() {
    	if (NetworkService.isOnline()) {
    		// The URL from the intent extra is loaded exactly as given.
    		mWebView.loadUrl(mResource);
    	} else {
            FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
            .setMessage(R.string.error_no_internet)
            .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	// Retry checks connectivity again and may show this same dialog again.
                	loadContent();
                }
            })            
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int id) {
                          }
                      });
			FragmentDialogManager.showAlertDialog(builder,
					FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
    	}    	    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set before handleIntent, because initViews looks up the web view by
		// id.
		setContentView(R.layout.act_web_resource);   
		
		handleIntent(getIntent());
    }

	@Override
	public void onBackPressed() {
		// Back does not finish the activity directly; it always shows the exit dialog.
		showExitDialog();
	}
	
	/**
	 * Custom web-view client that keeps page navigation inside the web-view.
	 */
	private class WebResourceClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// No credentials are sent; the challenge is refused so the load ends.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// Returning false lets the WebView load the URL itself, so followed links open in this
			// view and not in another app.
			return false;
		}
	}    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:  
			break;			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
