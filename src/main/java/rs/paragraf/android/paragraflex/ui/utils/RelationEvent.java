/*
 * An event object carrying a relation event type and an optional Bundle, with a
 * DocumentRelationsFragment as its source. The Bundle stays null until setBundle is called. The
 * BUNDLE_DATA_ constants are key names for entries in that bundle.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.os.Bundle;

import java.util.EventObject;

import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.ui.DocumentRelationsFragment;

public class RelationEvent extends EventObject
{
	private static final long serialVersionUID = 517892121553029617L;

	private RelationEventType mType;
	private Bundle mBundle;
	
	public static final String BUNDLE_DATA_DOCUMENT = "rs.paragraf.android.paragraflex.bdoc";
	public static final String BUNDLE_DATA_DOCUMENT_TYPE = "rs.paragraf.android.paragraflex.bdoctype";
	public static final String BUNDLE_DATA_ACTPART = "rs.paragraf.android.paragraflex.bactpart";
	
	
	/**
	 * The fragment is required as the source, because EventObject throws IllegalArgumentException
	 * for a null source.
	 */
	public RelationEvent(DocumentRelationsFragment source, RelationEventType type)
	{
		super(source);
		mType = type;
	}
	
	public RelationEventType getType()
	{
		return mType;
	}
	
	public void setType(RelationEventType type)
	{
		mType = type;
	}
	
	public Bundle getBundle()
	{
		return mBundle;
	}
	
	public void setBundle(Bundle bundle)
	{
		mBundle = bundle;
	}
}
