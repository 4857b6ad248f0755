/*
 * Sends one search request to the web service on a worker thread and passes the outcome to
 * listeners. The request comes from the constructor and can be replaced with setRequest before the
 * thread starts. Every listener registered through addListener gets either the SearchResultBean or
 * the SearchException.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.SearchRequestBean;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;

public class SearchHandler extends Thread
{
	private SearchRequestBean mRequest;

	private Map<String, OnResultReceivedListener> mListeners;

	public SearchHandler(SearchRequestBean newRequest)
	{
		super();

		mRequest = newRequest;

		mListeners = new HashMap<String, SearchHandler.OnResultReceivedListener>();
	}

	public SearchRequestBean getRequest()
	{
		return mRequest;
	}

	public void setRequest(SearchRequestBean request)
	{
		mRequest = request;
	}

	/**
	 * This returns the live map rather than a copy, so callers can remove listeners from it
	 * directly.
	 */
	public Map<String, OnResultReceivedListener> getListeners()
	{
		return mListeners;
	}

	/**
	 * Registers a listener, keyed by its class name; a null listener clears all listeners.
	 * 
	 * @param listener
	 */
	public void addListener(OnResultReceivedListener listener)
	{
		if(listener == null)
		{
			mListeners.clear();
		}
		else
		{
			mListeners.put(listener.getClass().getName(), listener);
		}
	}

	@Override
	public void run()
	{
		try
		{
			// The search uses whatever request is current when run() reaches this call.
			SearchResultBean result = WSController.search(mRequest);

			// A Thread can be started only once, so each further search needs a new SearchHandler.
			for(OnResultReceivedListener l : mListeners.values())
			{
				l.onResultReceived(result);
			}
		}
		catch(SearchException se)
		{
			for(OnResultReceivedListener l : mListeners.values())
			{
				l.onResultReceivedException(se);
			}
		}
	}

	public static interface OnResultReceivedListener
	{
		public void onResultReceived(SearchResultBean result);

		public void onResultReceivedException(SearchException se);
	}
}
