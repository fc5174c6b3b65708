package com.brilatia.business.utility;

import com.brilatia.utility.EnumeratedElement;

/**
* The <code>QsiResponse</code> defines the possible response codes returned by
* the QSI Payment Server.
*/
public final class QsiResponse extends EnumeratedElement {

	static final long serialVersionUID = -8464097370494476380L;

	//
	// Instance Variables
	//

	/** The response code. */
	private String m_id;

	/** The response type, one of the {@link QsiResponseType} values. */
	private int m_subtype;

	//
	// Constructor
	//

	protected QsiResponse( String id, int subtype ) {
		// The extent's static block assigns its instance before building any response, so
		// getInstance() is already set when this constructor runs.
		super( QsiResponseExtent.getInstance(), id );
		m_id = id;
		m_subtype = subtype;
	}


	//
	// Accessors
	//
	public String id(){return m_id;}

	/**
	 * Each check compares the subtype with one QsiResponseType value, so exactly one is true for a
	 * response built with one of those five values.
	 */
	public boolean isUnknown(){
		return ( m_subtype == QsiResponseType.UNKNOWN);
	}
	public boolean isApproved(){
		return ( m_subtype == QsiResponseType.APPROVED);
	}
	public boolean isPending(){
		return ( m_subtype == QsiResponseType.PENDING);
	}
	public boolean isCancelled(){
		return ( m_subtype == QsiResponseType.CANCELLED);
	}
	public boolean isDeclined(){
		return ( m_subtype == QsiResponseType.DECLINED);
	}
}
