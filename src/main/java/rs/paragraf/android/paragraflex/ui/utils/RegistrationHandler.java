/*
 * Runs a registration web-service call on a worker thread and reports the outcome to listeners.
 * The constructor stores the account type and user details, callers add listeners, and then the
 * thread is started. run() chooses the social or plain registration call from the account type.
 * Each listener then gets either the result bean or the RegistrationException, never both, on the
 * thread executing run().
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.common.utils.AccountType;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;

public class RegistrationHandler extends Thread
{
	/**
	 * Because the key is the class name, adding a second listener of the same class replaces the
	 * first.
	 */
	private Map<String, OnRegisterListener> mListeners;

	private AccountType mAccountType;
	private String 		mUserFullName;
	private String 		mUserEmail;

	public RegistrationHandler(AccountType profile, String userFullName, String userEmail)
	{
		super();

		mListeners = new HashMap<String, RegistrationHandler.OnRegisterListener>();

		mAccountType = profile;
		mUserFullName = userFullName;
		mUserEmail = userEmail;
	}

	@Override
	public void run()
	{
		try
		{
			BaseBean result = null;
			// Only the two social account types send the name and email. Every other type,
			// including null, takes the plain call with false.
			if(mAccountType == AccountType.SOCIAL_FB || mAccountType == AccountType.SOCIAL_GP)
			{
				result = WSController.registerSocialUser(mUserFullName, mUserEmail);
			}
			else
			{
				result = WSController.register(false);
			}

			// The result is passed to listeners exactly as the web-service call returned it.
			for(OnRegisterListener l : mListeners.values())
			{
				l.onRegister(result);
			}
		}
		catch(RegistrationException re)
		{
			for(OnRegisterListener l : mListeners.values())
			{
				l.onRegisterException(re);
			}
		}
	}

	/**
	 * Registers a listener, keyed by its class name; a null listener clears all listeners.
	 */
	public void addListener(OnRegisterListener listener)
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

	public Map<String, OnRegisterListener> getListeners()
	{
		return mListeners;
	}

	/**
	 * Listener interface
	 */
	public static interface OnRegisterListener
	{
		public void onRegister(BaseBean result);

		public void onRegisterException(RegistrationException re);
	}
}
