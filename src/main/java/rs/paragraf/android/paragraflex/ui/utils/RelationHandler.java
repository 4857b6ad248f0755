/*
 * Fetches the relations of one document, by id and type, from the web service on a worker thread,
 * then notifies listeners. Listeners are added before the thread starts. run() makes a single call
 * and hands every listener either the RelationBean or the RelationException.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.RelationBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class RelationHandler extends Thread
{
	/**
	 * These two fields are package-private, unlike the listener map, so classes in this package
	 * can read or change them before run() uses them.
	 */
	int mDocumentId;
	int mDocumentType;
	
	private Map<String, OnRelationsReceivedListener> mListeners;
	
	public RelationHandler(int id, int type)
	{
		super();
		
		mDocumentId = id;
		mDocumentType = type;
		
		mListeners = new HashMap<String, 
				RelationHandler.OnRelationsReceivedListener>();
	}
	
	@Override
	public void run()
	{
		try
		{
			RelationBean response = 
					WSController.getDocumentRelations(mDocumentId, mDocumentType);
			
			// HashMap iteration order is unspecified, so listeners must not rely on being called
			// in the order they were added.
			for(OnRelationsReceivedListener l : mListeners.values())
			{
				l.onRelationsReceived(response);
			}
		}
		catch(RelationException re)
		{
			for(OnRelationsReceivedListener l : mListeners.values())
			{
				l.onRelationsException(re);
			}
		}
	}
	
	public Map<String, OnRelationsReceivedListener> getListeners()
	{
		return mListeners;
	}
	
	/**
	 * Registers a listener, keyed by its class name; a null listener clears all listeners.
	 * 
	 * @param listener
	 */
	public void addListener(OnRelationsReceivedListener listener)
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
	
	public static interface OnRelationsReceivedListener
	{
		public void onRelationsReceived(RelationBean bean);
		
		public void onRelationsException(RelationException re);
	}
}
