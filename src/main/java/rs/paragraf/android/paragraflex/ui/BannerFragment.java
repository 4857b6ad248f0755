/*
 * Shows one advertising zone's HTML banner inside a WebView, and the banner becomes visible only
 * when the page's own script reports that it has content. The zone name and the closable flag come
 * from XML attributes in onInflate, or from the arguments set by newInstance, read in onCreate.
 * The view is inflated once and kept in mBuilder-free field mView, and onActivityCreated then
 * loads the asset page into it with this fragment exposed to the page as "JSI". The page's call
 * back to onBannerLoaded(true) switches the layout to visible, while the REST BannerListener
 * callbacks are ignored.
 */
package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.Banner;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.rest.BannerHandler;

/**
 * Lint is silenced because loadContent turns JavaScript on for the banner page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BannerFragment extends SherlockFragment implements BannerHandler.BannerListener {

    /**
     * Base URL handed to loadDataWithBaseURL, so relative links and scripts in the asset HTML
     * resolve against it.
     */
    private static final String BANNER_SERVER_URL = "http://banners.example/banner/";

    /**
     * Kept across view recreation, so the same layout instance is returned by every onCreateView.
     */
    private RelativeLayout mView;
    private String mZone;
    private boolean mClosable;

    /**
     * The keys "zone" and "closable" must match what onCreate reads back.
     */
    public static BannerFragment newInstance(String zone, boolean isClosable) {

        BannerFragment bannerFragment = new BannerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("zone", zone);
        bundle.putBoolean("closable", isClosable);
        bannerFragment.setArguments(bundle);
        return bannerFragment;
    }

    /**
     * Runs only when the fragment is declared in a layout XML; an absent closable attribute means
     * false, and recycle returns the TypedArray to the system.
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray ta = activity.obtainStyledAttributes(attrs, R.styleable.Banner);
        mZone = ta.getString(R.styleable.Banner_bannerZone);
        mClosable = ta.getBoolean(R.styleable.Banner_closable, false);
        ta.recycle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when created through newInstance; for an XML-declared fragment they
        // are null, so the values from onInflate stay.
        Bundle args = getArguments();
        if (args != null) {
            mZone = args.getString("zone");
            mClosable = args.getBoolean("closable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (container == null && savedInstanceState != null) {
            // Restored into a layout without a container, so no
            // reason to create our view hierarchy.
            return null;
        }

        // The layout is inflated once with attachToRoot false, because the fragment manager
        // attaches it; reusing it is why onDestroyView detaches it from its old parent.
        if (mView == null) {
            mView = (RelativeLayout) inflater.inflate(R.layout.frag_banner, container, false);
        }
        // Closing only hides the banner; the fragment itself stays in place.
        if (mClosable) {
            View close = mView.findViewById(R.id.iv_close);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mView.setVisibility(View.GONE);
                }
            });
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Runs after onCreateView, so mView already holds the WebView that loadContent looks up.
        loadContent();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) mView.getParent()).removeView(mView);

        super.onDestroyView();
    }

    private void loadContent() {

        // When offline nothing is loaded and the banner keeps its layout visibility.
        if (NetworkService.isOnline()) {

            final WebView webView = (WebView) mView.findViewById(R.id.wv_banner);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.addJavascriptInterface(this, "JSI");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(false);

            // The server domain picks the asset folder; for example zone "home" on RS loads
            // "banner-rs/home.htm", and any other domain loads nothing.
            if(Preferences.getServerDomain() == ServerEndpoint.RS) {
                webView.loadDataWithBaseURL(BANNER_SERVER_URL, getDataFromAsset("banner-rs/" + mZone + ".htm"), null, "UTF-8", null);
            } else if(Preferences.getServerDomain() == ServerEndpoint.ME) {
                webView.loadDataWithBaseURL(BANNER_SERVER_URL, getDataFromAsset("banner-me/" + mZone + ".htm"), null, "UTF-8", null);
            } else if (Preferences.getServerDomain() == ServerEndpoint.BA) {
                webView.loadDataWithBaseURL(BANNER_SERVER_URL, getDataFromAsset("banner-ba/" + mZone + ".htm"), null, "UTF-8", null);
            }
        }
    }

    /**
     * Lines are appended without their line breaks; on any exception the text read so far,
     * possibly empty, is returned.
     */
    private String getDataFromAsset(String filePath) {
        StringBuffer strContent = new StringBuffer();
        InputStream in =  null;
        BufferedReader reader =  null;

        try {
            in = Lex.getContext().getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(in));

            String line;

            while ((line = reader.readLine()) != null) {
                strContent.append(line);
            }
        } catch (Exception e) {
            Log.d("E", e.getMessage());
        } finally {
            // Closing the reader also closes the wrapped stream, and the second close is guarded
            // separately.
            if (reader != null) {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.d("E", e.getMessage());
                }
            }
            if (in != null) {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log.d("E", e.getMessage());
                }
            }
        }
        return strContent.toString();
    }

    /* BEGIN Javascript Interface */

    @JavascriptInterface
    public void onBannerLoaded(boolean isNotEmpty) {
        // JavaScript bridge calls arrive on a background thread, so the visibility change is
        // posted to the UI thread; false leaves the banner as it is.
        if (isNotEmpty) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /* /END Javascript Interface */

    @Override
    public void onBannerLoaded(Banner banner) {
        // do nothing, ignoring Banner object
    }

    @Override
    public void onBannerError(String errorMessage) {
        // do nothing
    }

    /**
     * Opens the link in any app that can browse it, and shows a toast when no such app is
     * installed.
     */
    public void openLinkAction(String link) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(link));
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error_intent_start_page, Toast.LENGTH_LONG).show();
        }
    }
}
