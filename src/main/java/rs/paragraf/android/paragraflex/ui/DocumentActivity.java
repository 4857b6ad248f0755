/*
 * Shows one document as a row of swipeable tabs (text, optional remark, metadata, optional extra
 * texts and a relations tab that is always last) and lets the user bookmark it into server-side
 * lists. init builds every tab through TabsPagerAdapter, whose ViewPager, action-bar tabs and
 * navigation spinner are kept on the same position. Relation events replace the fragment shown in
 * the current tab and push it on the fragment back stack, and onBackPressed walks that stack back
 * while the relations tab is selected. The bookmark flow is a chain of network callbacks:
 * favoritesAction fetches the user's lists, loadMyListIds fetches which of them hold this
 * document, and showBookmarkDialog opens the checklist. Adding or removing a list entry restarts
 * the chain so the dialog reopens with fresh state.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.DocumentType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.persistence.DocumentDao.Key;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.BookmarkDocumentDialogFragment.BookmarkDialogListener;
import rs.paragraf.android.paragraflex.ui.DocumentRelationsFragment.OnRelationEventListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;

public class DocumentActivity extends BaseActivity implements OnRelationEventListener,
	BookmarkDialogListener {

	/**
	 * Key for the DocumentBean in the launching intent's extras and in the saved instance state;
	 * handleIntent and reinit read and write the same key.
	 */
	public static final String EXTRAS_DOCUMENT = "document";

	/**
	 * Created in init, so code that uses it (handleIntent on a search, onPrepareOptionsMenu, the
	 * relation handlers) needs init to have run first.
	 */
	private TabsPagerAdapter mAdapter;
	/**
	 * Holds the tab titles in the same order as the adapter's tabs, so a spinner position is also
	 * a pager position.
	 */
	private ArrayAdapter<CharSequence> mSpinnerAdapter;

	private DocumentBean mDocument;
	/**
	 * The related document whose text currently replaces a fragment in the pager; non-null only
	 * after a TYPE_DOCUMENT relation event and cleared by onBackPressed. While set on the last tab
	 * it shows the open menu item and hides the favorite star.
	 */
	private DocumentBean mRelatedDocument;

	/**
	 * IDs of the user's lists that hold mDocument, as last returned by the server in
	 * loadMyListIds; onItemCheck consults it before removing the document from a list.
	 */
	private Set<Integer> mListIds;
	
	/**
	 * True from onStop until onRestart; the network callbacks check it and skip showing dialogs
	 * while the activity is not visible.
	 */
	private boolean mTranzient;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_document);
         
        // Builds the tabs from the intent before the banner is added; when the intent carries no
        // document, nothing is built and mAdapter stays null.
        handleIntent(getIntent());
        
        // The banner fragment is added only on a fresh start; after recreation the fragment
        // manager restores it, so adding it again would create a second banner.
        if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BannerFragment bannerFragment = BannerFragment.newInstance("document", true);
			ft.add(R.id.fl_banner, bannerFragment);
			ft.commit();
		}
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared on return to the foreground so callbacks that finish from now on may show
		// dialogs again.
		mTranzient = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The document is saved under the same key the intent uses.
        outState.putSerializable(EXTRAS_DOCUMENT, mDocument);
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// Set after the tracker stop so later network callbacks stop showing dialogs.
		mTranzient = true;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
	
	/**
     * Loads the document from the intent extras, or passes a search query
     * to the currently selected fragment.
     */
	private void handleIntent(Intent intent) {
		// An intent with no action is a launch carrying a document; ACTION_SEARCH forwards the
		// query to the visible tab instead of rebuilding anything.
		if (intent.getAction() == null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && !bundle.isEmpty()
					&& bundle.containsKey(EXTRAS_DOCUMENT)) {
				mDocument = (DocumentBean) bundle.getSerializable(EXTRAS_DOCUMENT);
				init();
			}
		}
		else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEARCH)) {
			String query = intent.getStringExtra("query");
			// The selected spinner index equals the pager position, so this looks up the fragment
			// shown now; it must implement SearchableFragment or the cast below throws
			// ClassCastException.
			Fragment fragment = mAdapter.getFragment(getSupportActionBar().getSelectedNavigationIndex());
			if (fragment != null) {
				((SearchableFragment) fragment).onSearchQueryReceived(query);
			}
		}
	}
	
	/**
	 * Turns the related document into the main one: this activity finishes and a new
	 * DocumentActivity starts with mRelatedDocument as its extra, so it gets its own full set of
	 * tabs.
	 */
	private void reinit() {
		finish();
		Intent intent = new Intent(this, DocumentActivity.class);
		intent.putExtra(EXTRAS_DOCUMENT, mRelatedDocument);
		startActivity(intent);
	}

	/**
	 * Builds the tabs in a fixed order: text, remark if present, metadata, act metadata if
	 * present, marked text if present, correction if present, then relations last. Other code
	 * detects the relations tab as index getCount() - 1. Example: a document with only a remark
	 * URL gets text 0, remark 1, metadata 2, relations 3.
	 */
	@Override
	protected void init() {

	    TabsViewPager viewPager = (TabsViewPager) findViewById(R.id.pager);
        mAdapter = new TabsPagerAdapter(this, viewPager);
		ActionBar bar = getSupportActionBar();

		bar.setDisplayOptions(
		        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

		bar.setHomeButtonEnabled(true);

		final ArrayList<CharSequence> navListNames = new ArrayList<CharSequence>();

		Bundle bundleText = new Bundle();
		bundleText.putCharSequence("url", mDocument.getUrl());
		bundleText.putCharSequence("urlalt", mDocument.getUrlAlt());
		// The text fragment gets the document type under the same key the TYPE_DOCUMENT relation
		// handler uses when it rebuilds a text fragment's arguments.
		bundleText.putInt("rs.paragraf.android.paragraflex.DTFtype", mDocument.getType());
		mAdapter.addTab(
		        bar.newTab().setText(R.string.label_tab_document_text),
				DocumentTextFragment.class,
				bundleText);
		navListNames.add(getResources().getString(R.string.label_tab_document_text));

		// Optional tabs are skipped only for a null URL; an empty string still adds the tab.
		if (mDocument.getRemarkUrl() != null) {
			Bundle bundleAttachments = new Bundle();
			bundleAttachments.putCharSequence("url", mDocument.getRemarkUrl());
			bundleAttachments.putCharSequence("urlalt", mDocument.getRemarkUrlAlt());
			mAdapter.addTab(
			        bar.newTab().setText(R.string.label_tab_document_remark),
					DocumentRemarkFragment.class,
					bundleAttachments);
			navListNames.add(getResources().getString(R.string.label_tab_document_remark));
		}

		Bundle bundleAbout = new Bundle();
		bundleAbout.putCharSequence("url", mDocument.getAboutUrl());
		bundleAbout.putCharSequence("urlalt", mDocument.getAboutUrlAlt());
		mAdapter.addTab(
		        bar.newTab().setText(R.string.label_tab_document_about),
				DocumentMetadataFragment.class,
				bundleAbout);
		navListNames.add(getResources().getString(R.string.label_tab_document_about));

		if (mDocument.getAboutActUrl() != null) {
			Bundle bundleAboutAct = new Bundle();
			bundleAboutAct.putCharSequence("url", mDocument.getAboutActUrl());
			bundleAboutAct.putCharSequence("urlalt", mDocument.getAboutActUrlAlt());
			mAdapter.addTab(
			        bar.newTab().setText(R.string.label_tab_document_about_act),
					DocumentRemarkFragment.class,
					bundleAboutAct);
			navListNames.add(getResources().getString(R.string.label_tab_document_about_act));
		}

		if (mDocument.getMarkedUrl() != null) {
			Bundle bundleMarked = new Bundle();
			bundleMarked.putCharSequence("url", mDocument.getMarkedUrl());
			bundleMarked.putCharSequence("urlalt", mDocument.getMarkedUrlAlt());
			mAdapter.addTab(
			        bar.newTab().setText(R.string.label_tab_document_marked),
					DocumentRemarkFragment.class,
					bundleMarked);
			navListNames.add(getResources().getString(R.string.label_tab_document_marked));
		}

		if (mDocument.getCorrectionUrl() != null) {
			Bundle bundleCorrection = new Bundle();
			bundleCorrection.putCharSequence("url", mDocument.getCorrectionUrl());
			bundleCorrection.putCharSequence("urlalt", mDocument.getCorrectionUrlAlt());
			mAdapter.addTab(
			        bar.newTab().setText(R.string.label_tab_document_correction),
					DocumentRemarkFragment.class,
					bundleCorrection);
			navListNames.add(getResources().getString(R.string.label_tab_document_correction));
		}

		Bundle bundle = new Bundle();
		// The relations tab gets the document id and type instead of URLs; every relation fragment
		// swapped into it later is built from mDocument's id the same way.
		bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
		bundle.putInt("rs.paragraf.android.paragraflex.bdoctype", mDocument.getType());
		mAdapter.addTab(
		        bar.newTab().setText(R.string.label_tab_document_relations),
				RelationsListFragment.class,
				bundle);
		navListNames.add(getResources().getString(R.string.label_tab_document_relations));

		// The same item layout is used for the closed spinner and its drop-down rows.
		mSpinnerAdapter = new ArrayAdapter<CharSequence>(
				this, R.layout.ab_nav_list_item, navListNames);
		mSpinnerAdapter.setDropDownViewResource(R.layout.ab_nav_list_item);

		// Choosing a spinner item moves the pager; the menu is rebuilt because the star and open
		// items depend on which tab is current.
		OnNavigationListener onSpinnerItemSelected = new OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				mAdapter.mViewPager.setCurrentItem(itemPosition);
				invalidateOptionsMenu();
				return true;
			}
		};
		// List navigation shows the spinner built above; onPrepareOptionsMenu switches between
		// this mode and standard mode as the drawer opens and closes.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setListNavigationCallbacks(mSpinnerAdapter, onSpinnerItemSelected);

		super.init();
	}

    /**
     * The menu comes from the act_document resource; onPrepareOptionsMenu then adjusts it on every
     * rebuild.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.act_document, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * While the drawer is open, the spinner is hidden by standard navigation mode and every
	 * inflated item is hidden. Otherwise the star and open items follow the current tab and
	 * mRelatedDocument.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawer = isDrawerOpen();
		// Counted before the open item may be added, so the loop below only visits the items that
		// were there before.
		int itemCount = menu.size();
		
		if (drawer) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
		}
				
		MenuItem item;
        
		// insert open option
		item = menu.findItem(R.id.i_menu_ctx_open);
		// The open item is added at most once per menu, and only when the relations tab is current
		// and a related document is shown in it.
		if (item == null) {
			if (mAdapter.getCurrentIndex() == mAdapter.getCount() - 1
					&& mRelatedDocument != null) {
				menu.add(0, R.id.i_menu_ctx_open, 0, R.string.menu_ctx_open);
			}
		}
		
		for (int i = 0; i < itemCount; i++) {
			item = menu.getItem(i);
			item.setVisible(!drawer);
			
			switch(item.getItemId()) {
			case R.id.i_menu_favorite:
				// On the relations tab with a related document shown, the star is hidden because
				// favoritesAction always acts on mDocument, not on the related one.
				if (mAdapter.getCurrentIndex() == mAdapter.getCount() - 1
						&& mRelatedDocument != null) {
					item.setVisible(false);
				}
				else {
					// Bitmask test: any overlap with the STYLE_IN_MYLIST bit selects the filled
					// star. Example: style 0b0110 with bit 0b0100 gives 0b0100 > 0.
					if((mDocument.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
						item.setIcon(R.drawable.ic_menu_star_bookmarked);
					} else {
						item.setIcon(R.drawable.ic_menu_star);
					}
				}
				break;
			}	
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Both handled items still fall through to the superclass after their action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.i_menu_favorite:
			favoritesAction();
			break;

		case R.id.i_menu_ctx_open:
			// Opens the related document as a new activity via reinit.
			reinit();
			break;
			
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Later intents take the same path as the first one, so a search intent reaches the visible
	 * tab.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	/**
	 * Each relation event swaps the fragment at the current pager position for a deeper level and
	 * pushes the swap on the back stack, so Back returns one level. Most levels are built from
	 * mDocument's id, and some also take the type, node type or act part from the event's bundle.
	 */
	@Override
	public void onEventAction(RelationEvent relationEvent) {

		Bundle bundle;
		switch (relationEvent.getType()) {
			case TYPE_DOCUMENT:
				bundle = relationEvent.getBundle();
				// A TYPE_DOCUMENT event without a bundle is ignored.
				if (bundle != null) {
					// The incoming bundle is reused: it is cleared, then refilled with the URLs and
					// the document type the text fragment reads.
					DocumentBean doc = (DocumentBean) bundle.getSerializable("rs.paragraf.android.paragraflex.bdoc");
					bundle.clear();
					bundle.putString("url", doc.getUrl());
					bundle.putString("urlalt", doc.getUrlAlt());
					bundle.putInt("rs.paragraf.android.paragraflex.DTFtype", doc.getType());
					mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
							DocumentTextFragment.class,
							bundle);
					// Recorded after the swap; onPrepareOptionsMenu uses it to show the open item
					// and hide the star.
					mRelatedDocument = doc;
					invalidateOptionsMenu();
				}
				break;

			case TYPE_DOCUMENTS:
				bundle = new Bundle();
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				bundle.putInt("rs.paragraf.android.paragraflex.bdoctype", mDocument.getType());
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						DocsTypesDocsRelationsFragment.class,
						bundle);
				break;

			case TYPE_DOCUMENT_TYPES:
				// With no bundle the node type stays 0 and goes to the other-node branch. Only
				// TYPE_ACT_VERSION selects the act-node fragment, which needs no node type.
				int nodeType = 0;
				bundle = relationEvent.getBundle();
				if (bundle != null) {
					nodeType = bundle.getInt("rs.paragraf.android.paragraflex.bdoctype");
				}
				if (nodeType == DocumentType.TYPE_ACT_VERSION) {
					bundle = new Bundle();
					bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
					bundle.putInt("rs.paragraf.android.paragraflex.bdoctype", mDocument.getType());
					mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
							ActNodeDocsRelationsFragment.class,
							bundle);
				} else {
					bundle = new Bundle();
					bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
					bundle.putInt("rs.paragraf.android.paragraflex.bdoctype", mDocument.getType());
					bundle.putInt("rs.paragraf.android.paragraflex.bnodetype", nodeType);
					mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
							OtherNodeDocsRelationsFragment.class,
							bundle);
				}
				break;

			case TYPE_ACTPARTS:
				bundle = new Bundle();
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						ActPartsFragment.class,
						bundle);

				break;

			case TYPE_ACTPART:
				// Without a bundle the act part stays null and is stored as a null string in the
				// new arguments.
				String actPart = null;
				bundle = relationEvent.getBundle();
				if (bundle != null) {
					actPart = bundle.getString("rs.paragraf.android.paragraflex.bactpart");
				}
				bundle = new Bundle();
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				bundle.putString("rs.paragraf.android.paragraflex.bactpart", actPart);
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						ActPartsDocsTypesFragment.class,
						bundle);
				break;

			case TYPE_ACTPART_DOC_TYPES:
				// Both values fall back as above (null act part, node type 0) when the event has
				// no bundle.
				actPart = null;
				nodeType = 0;
				bundle = relationEvent.getBundle();
				if (bundle != null) {
					actPart = bundle.getString("rs.paragraf.android.paragraflex.bactpart");
					nodeType = bundle.getInt("rs.paragraf.android.paragraflex.bdoctype");
				}
				bundle = new Bundle();
				bundle.putString("rs.paragraf.android.paragraflex.bactpart", actPart);
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				bundle.putInt("rs.paragraf.android.paragraflex.bnodetype", nodeType);
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						ActPartRelationsFragment.class,
						bundle);
				break;

			case TYPE_HIERARCHY:
				// The hierarchy type list is created with no arguments.
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						HierarchyRelationTypesFragment.class,
						null);
				break;

			case TYPE_HIERARCHYSUP:
				bundle = new Bundle();
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						HierarchySupRelationDocumentsFragment.class,
						bundle);
				break;
			case TYPE_HIERARCHYSUB:
				bundle = new Bundle();
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						HierarchySubRelationDocumentsFragment.class,
						bundle);
				break;

			case TYPE_HISTORY:
				bundle = new Bundle();
				bundle.putInt("rs.paragraf.android.paragraflex.bdocid", mDocument.getId());
				mAdapter.replaceTabFragment(mAdapter.getCurrentIndex(),
						HistoryRelationDocumentsFragment.class,
						bundle);
				break;

			case TYPE_NO_DOCS_IN_RELATION:
				// Undoes the last relation swap at once, and the pager is then told to re-check
				// which fragments still have views.
				getSupportFragmentManager().popBackStackImmediate();
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
		}
	}
	
	/**
	 * Back closes the whole activity when no relation swap is stacked or when a tab other than
	 * relations is shown. Otherwise it pops one level. Example: on the relations tab with two
	 * swaps stacked, Back pops one and stays; on the text tab with the same stack, the activity
	 * finishes.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0
				|| getSupportActionBar().getSelectedNavigationIndex() != mAdapter.getCount()- 1) {
			finish();
		} else {
			super.onBackPressed();
			// getItemPosition reports POSITION_NONE for fragments without a view, so this makes
			// the pager drop the popped-off state and settle on the fragment that is now attached.
			mAdapter.notifyDataSetChanged();
			mRelatedDocument = null;
			invalidateOptionsMenu();
		}
	}

	/**
	 * First step of the bookmark chain: shows a progress dialog and fetches the user's lists; the
	 * result goes to loadMyListIds. Offline, it shows an alert whose repeat button calls this
	 * method again. addToList and removeDocument call it after success to reopen the refreshed
	 * dialog.
	 */
	private void favoritesAction() {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(
					getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {
				@Override
				public void onMyListReceived(List<MyList> result) {
					// The progress dialog is closed here and loadMyListIds opens a new one for its
					// own request.
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					loadMyListIds(result);
				};

				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListCreated(MyList myList) { }

				@Override
				public void onMyListDeleted() { }

				@Override
				public void onMyListUpdated(MyList myList) { }
			});
			worker.readMy(true);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
		        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	favoritesAction();
		            }
		        })
		        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Second step of the bookmark chain: asks the server which lists hold mDocument, syncs the
	 * local list mark, then passes both lists to showBookmarkDialog. The fetched lists travel
	 * through unchanged so the offline repeat button can retry with them.
	 */
	private void loadMyListIds(final List<MyList> list) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info,
					R.string.loading).showDialog(getSupportFragmentManager(),
					DialogTag.TAG_DIALOG_PROGRESS);

			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {

				// Reached when the server returns the IDs of the lists that hold the document; the
				// result is kept in mListIds for onItemCheck.
				@Override
				public void onGetListIds(Set<Integer> result) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);

					mListIds = result;
					
					// remove My List mark if there are none lists that contain this document
					if (mListIds.isEmpty() && (mDocument.getStyle()
							& DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
						mDocument.setStyle(mDocument.getStyle()
								^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
						DocumentDao model = new DocumentDao(DocumentActivity.this);
						model.open();
						model.updateDocument(mDocument.getId(), Key.STYLE, mDocument.getStyle());
						model.close();
						invalidateOptionsMenu();
					}

					// The dialog opens even when the document is in no list, with nothing checked.
					showBookmarkDialog(list, mListIds);
				}

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
					// While the activity is stopped, the error is dropped and only the progress
					// dialog is closed.
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(
								DocumentActivity.this);
						builder.setTitle(R.string.warning).setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder,
								DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentUpdated() {}

				@Override
				public void onDocumentDeleted() {}
			});
			
			worker.getListIds(mDocument.getId());
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
		        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	loadMyListIds(list);
		            }
		        })
		        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * The dialog checks items by position, so list IDs are turned into indexes in list. Example:
	 * list IDs [7, 12, 30] with myListIds {12, 30} give marked {1, 2}; IDs missing from list are
	 * skipped.
	 */
	private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {
		Set<Integer> marked = new HashSet<Integer>();
		for (Integer item : myListIds) {
			for (int j = 0; j < list.size(); j++) {
				// equals compares the Integer IDs by value, which reference comparison would not
				// reliably do.
				if (list.get(j).getId().equals(item)) {
					marked.add(j);
					break;
				}
			}
		}
		
		BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.
				newInstance(getResources().getString(R.string.move_document_title),
				list, marked);

		// Skipped while stopped, because showing a dialog fragment after the activity's state is
		// saved fails in the support fragment manager.
		if (!mTranzient) {
			dialog.show(getSupportFragmentManager(), "BookmarkDialogListener");
		}
	}
	
	/**
	 * Sends the document's new membership for the given list IDs. On success the local style gains
	 * the list mark and favoritesAction reruns the chain, so the dialog reopens with fresh checks.
	 * Offline, the repeat button retries with the same arguments.
	 */
	private void addToList(final int documentId, final List<Integer> listIds, final boolean showBookmarkDialog) {
		if (NetworkService.isOnline()) {
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				
				@Override
				public void onGetListIds(Set<Integer> result) { }
				
				@Override
				public void onDocumentError(String error) {
					// closes the progress dialog addList opened before this call
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
						builder.setTitle(R.string.warning)
							.setMessage(error)
					        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            }
					        });
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentUpdated() {
					// OR sets the mark whether or not it was already set, so repeated successes
					// leave the style unchanged.
					mDocument.setStyle(mDocument.getStyle()
							| DocumentStyle.STYLE_IN_MYLIST.getStyle());
					DocumentDao model = new DocumentDao(DocumentActivity.this);
					model.open();
					model.updateDocument(mDocument.getId(), Key.STYLE, mDocument.getStyle());
					model.close();
					
					invalidateOptionsMenu();
					
					favoritesAction();
				}
				
				@Override
				public void onDocumentDeleted() { }
			});

			worker.update(documentId, listIds);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
		        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	addToList(documentId, listIds, showBookmarkDialog);
		            }
		        })
		        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Asks for a new list title and checks it before creating anything: the length must lie
	 * between MIN_TITLE_LENGTH and MAX_TITLE_LENGTH, and it must not match a cached list title,
	 * ignoring case. Example: "tax" is rejected when "Tax" exists. A failed check shows a toast
	 * and returns before dismiss, so the edit dialog stays open.
	 */
	private void addListAction() {
		Bundle bundle = new Bundle();
		bundle.putString("title", 
				getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
		bundle.putString("confirm", 
				getResources().getString(R.string.add_list));
		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
			@Override
			public void onEdit(SherlockDialogFragment dialog, String input) {
				if (input.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(),
							DocumentActivity.this.getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (input.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(),
							DocumentActivity.this.getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Checks only the lists cached by MyListHandler, which the favoritesAction fetch
				// fills before this dialog can be opened.
				for (MyList list : MyListHandler.getCached()) {
					if (list.getTitle().equalsIgnoreCase(input)) {
						 Toast.makeText(getApplicationContext(),
								 DocumentActivity.this.getString(R.string.info_same_list_title, input),
								 Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// The dialog is dismissed only after addList is started.
				addList(input);
				dialog.dismiss();
			}
		});
		
		dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}
	
	/**
	 * Creates a list on the server; when it is created, the document is added to that one list
	 * through addToList, which then reopens the bookmark dialog.
	 */
	private void addList(final String title) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(
					getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {
				@Override
				public void onMyListReceived(List<MyList> result) { }

				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}
				
				@Override
				public void onMyListUpdated(MyList myList) { }
				
				@Override
				public void onMyListDeleted() { }
				
				@Override
				public void onMyListCreated(MyList myList) {
					List<Integer> listIds = new ArrayList<Integer>();
					listIds.add(myList.getId());
					addToList(mDocument.getId(), listIds, true);
				}
			});
			worker.create(title);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
		        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	addList(title);
		            }
		        })
		        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
			builder.setTitle(R.string.warning)
				.setMessage(error)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Removes the document from one list. On success favoritesAction reruns the chain, and
	 * loadMyListIds drops the local mark if no list holds the document any more. On a server error
	 * a fixed unreachable message is shown instead of the error text.
	 */
	private void removeDocument(final int documentId, final int listId) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(
					getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				@Override
				public void onGetListIds(Set<Integer> result) { }

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
						builder.setTitle(R.string.warning)
								.setMessage(R.string.error_server_unreachable)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder,
								DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentUpdated() {}

				@Override
				public void onDocumentDeleted() {
					favoritesAction();
				}

			});
			
			worker.delete(documentId, listId);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
		        .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	removeDocument(documentId, listId);
		            }
		        })
		        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/* Bookmark Dialog callbacks */
	
	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment dialog, List<MyList> items,
			int item, boolean isChecked) {

		// Checking an item adds the document to that single list. Unchecking sends a delete only
		// when the server reported the document in that list, and the item is set back to checked
		// before the request. The dialog is dismissed in every case because the chain reopens it
		// after the server answers.
		Integer selectedItem = items.get(item).getId();
		if (isChecked) {
			List<Integer> listIds = new ArrayList<Integer>();
			listIds.add(selectedItem);
			addToList(mDocument.getId(), listIds, false);
		}
		else {
			final MyList list = items.get(item);
			if (mListIds.contains(list.getId())) {
				dialog.setItemChecked(item, true);
				
				dialog.dismiss();
				
				removeDocument(mDocument.getId(), list.getId());
			}
		}
		
		dialog.dismiss();
	}

	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog,
			List<MyList> items, Integer[] selectedCheckedChoices) {
	}

	@Override
	public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
		addListAction();
	}

	@Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
	}
	
	/* Adapter for swipe ViewPager navigation */
	private class TabsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Class and arguments of one tab; getItem builds each tab's fragment from them.
		 */
		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> clss, Bundle args) {
				this.clss = clss;
				this.args = args;
			}
		}

		final class TabListener implements ActionBar.TabListener {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Selecting an action-bar tab moves the pager to the same position.
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}

		final class TabsPagerListener implements ViewPager.OnPageChangeListener {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// A swipe restores list navigation and selects the matching spinner item, so the
				// spinner follows the pager.
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				mActionBar.setSelectedNavigationItem(position);
			}
		}
		
		/**
		 * Set each time the pager instantiates a page. Fragment tags are built as
		 * "android:switcher:" + containerId + ":" + position, the naming FragmentPagerAdapter
		 * gives its fragments when item IDs equal positions. Until the first page is built it is
		 * 0, so lookups find nothing.
		 */
		int containerId;

		final SherlockFragmentActivity mContext;
		final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		final ActionBar mActionBar;
		final TabsViewPager mViewPager;

		/**
		 * Binds itself to the pager through the TabsPagerAdapter overload of setAdapter, because
		 * the plain overload in TabsViewPager throws.
		 */
		TabsPagerAdapter(SherlockFragmentActivity activity, TabsViewPager pager) {
			super(getSupportFragmentManager());
			mContext = activity;
			mActionBar = activity.getSupportActionBar();
			mViewPager = pager;
			mViewPager.setAdapter(this);
			notifyDataSetChanged();
			mViewPager.setOnPageChangeListener(new TabsPagerListener());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			containerId = container.getId();
			return super.instantiateItem(container, position);
		}
		
		/**
		 * The tab info is stored both as the tab's tag and in mTabs, whose order defines pager
		 * positions; the pager is notified before the tab appears in the action bar.
		 */
		void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			tab.setTag(info);
			tab.setTabListener(new TabListener());
			mTabs.add(info);
			notifyDataSetChanged();
			mActionBar.addTab(tab);
		}
		
		/**
		 * Detaches the fragment under the tab's tag and adds the new one under the same tag, so
		 * getFragment and later swaps find the newest level. Because the transaction is on the
		 * back stack, popping it reattaches the old fragment. executePendingTransactions applies
		 * it at once so notifyDataSetChanged sees the new state.
		 */
		void replaceTabFragment(int tab, Class<?> clss, Bundle args) {
			Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + containerId + ":" + tab);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.detach(oldFragment);
			Fragment fr = Fragment.instantiate(mContext, clss.getName(), args);
			ft.add(containerId, fr, "android:switcher:" + containerId + ":" + tab);
			ft.addToBackStack(null);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
			notifyDataSetChanged();
		}
		
		/**
		 * Returns null when no fragment with this position's tag exists yet.
		 */
		Fragment getFragment(int tab) {
			return getSupportFragmentManager().findFragmentByTag("android:switcher:" + containerId + ":" + tab);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}
		
		public int getCurrentIndex() {
			return mViewPager.getCurrentItem();
		}

		@Override
		public Fragment getItem(int position) {
			// Called by FragmentPagerAdapter only when no fragment with the position's tag exists;
			// each call creates a fresh instance from the stored class and arguments.
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // A fragment with no view (such as one detached by replaceTabFragment) reports
		    // POSITION_NONE, so the pager drops it on the next notifyDataSetChanged; others keep
		    // the default answer.
		    Fragment fragment = (Fragment ) object;
		    if (fragment.getView() == null) {
		        return PagerAdapter.POSITION_NONE;
		    }
		    return super.getItemPosition(object);
		}
	}
	
	/**
	 * A ViewPager that accepts only TabsPagerAdapter, so canScroll can reach the current tab's
	 * fragment through it.
	 */
	public static class TabsViewPager extends ViewPager {
		
		/**
		 * A tab's fragment can implement this to decide whether it takes a horizontal drag of dx
		 * itself instead of letting the pager swipe.
		 */
		interface OnPageIsToScrollListener {
			public boolean canScroll(int dx);
		}

	    private TabsPagerAdapter mAdapter;

	    public TabsViewPager(Context context) {
	        super(context);
	    }

	    public TabsViewPager(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    
	    /**
	     * Any other adapter type is rejected.
	     */
	    @Override
        public void setAdapter(PagerAdapter adapter) {
	        throw new IllegalArgumentException();
        }

        public void setAdapter(TabsPagerAdapter adapter) {
	    	mAdapter = adapter;
	        super.setAdapter(adapter);
	    }

		/**
		 * Asks the fragment in the current tab whether it scrolls by the negated dx, the sign
		 * convention ViewPager uses when it asks child views. A true answer keeps the pager from
		 * swiping. Fragments that do not implement the interface throw ClassCastException, which
		 * is swallowed so the default check applies.
		 */
		@Override
 		protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
			if (mAdapter != null) {
				try {
					OnPageIsToScrollListener currentFragment = 
							(OnPageIsToScrollListener) mAdapter.getFragment(getCurrentItem());
					if (currentFragment != null) {
						return currentFragment.canScroll(-dx);
					}
				} catch (ClassCastException e) { }
			}
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
	
}
