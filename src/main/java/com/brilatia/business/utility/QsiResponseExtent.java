package com.brilatia.business.utility;

import com.brilatia.utility.EnumeratedElementExtent;

import java.util.Collection;

/**
* The <code>QsiResponseExtent</code> defines the extent of all 
* response codes returned by
* the QSI Payment Server.
*/
public final class QsiResponseExtent extends EnumeratedElementExtent
{
	// Instance Variables
        private static QsiResponseExtent m_instance;
        /**
         * Every constant below is a blank final and must be assigned exactly once in the static
         * block, or the class does not compile.
         */
        public static final QsiResponse UNKNOWN;
        public static final QsiResponse APPROVED;
    public static final QsiResponse PENDING;
    public static final QsiResponse UNSPECIFIED_FAILURE;
    public static final QsiResponse DECLINED;
    public static final QsiResponse TIMED_OUT;
    public static final QsiResponse EXPIRED_CARD;
    public static final QsiResponse INSUFFICIENT_FUNDS;
    public static final QsiResponse ACQ_SYSTEM_ERROR;
    public static final QsiResponse PS_SYSTEM_ERROR;
    public static final QsiResponse INVALID_TRANSACTION;
    public static final QsiResponse DECLINED_DO_NOT_CONTACT;
    public static final QsiResponse ABORTED;
    public static final QsiResponse CANCELLED;
    public static final QsiResponse DEFERRED_TRANSACTION_RECEIVED;
    public static final QsiResponse AUTHENTICATION_FAILED;
    public static final QsiResponse INVALID_CID;
    public static final QsiResponse LOCK_FAILURE;
    public static final QsiResponse THREE_D_SECURE_NOT_ENROLLED;
    public static final QsiResponse EXCEEDED_RETRY_LIMIT;
    public static final QsiResponse DECLINED_AVS_FAIL;
    public static final QsiResponse DECLINED_CSC_FAIL;
    public static final QsiResponse DECLINED_AVS_CSC_FAIL;
    // Constructors
  private QsiResponseExtent () {}

  // Get methods
  static QsiResponseExtent getInstance()
    {
      return m_instance;
    }

  /**
   * Looks up a response by its code string. For example, "5" gives INSUFFICIENT_FUNDS and "U"
   * gives DECLINED_CSC_FAIL.
   */
  public static QsiResponse qsiResponse( String id ){
          return ( (QsiResponse)m_instance.get( id ) );
          
        }
	
	/** Returns the elements of this extent. */
    public static Collection elements()
    {
        return m_instance.getElements();
    }
  static
    {
      // This must come before any response is built, because each QsiResponse constructor calls
      // getInstance(). If it moved below them, they would receive a null extent.
      m_instance = new QsiResponseExtent ();

      // Codes are compared as strings, so "?" and letters sit beside digits. Many codes share a
      // subtype: 1-9 and F, I, L, N, R, T, U, V are DECLINED, A and C are CANCELLED, and D and P
      // are PENDING. Only APPROVED ("0") is approved, and only "?" is unknown.
      UNKNOWN = new QsiResponse ( "?", QsiResponseType.UNKNOWN ) ;//Unknown transaction
      APPROVED = new QsiResponse ( "0", QsiResponseType.APPROVED );//Approved
      UNSPECIFIED_FAILURE  = new QsiResponse( "1", QsiResponseType.DECLINED );// Declined-unspecified failure
    	DECLINED  = new QsiResponse( "2", QsiResponseType.DECLINED );
        TIMED_OUT  = new QsiResponse( "3", QsiResponseType.DECLINED );  // Declined-timed out
        EXPIRED_CARD  = new QsiResponse( "4", QsiResponseType.DECLINED );  //Declined-expired card
        INSUFFICIENT_FUNDS  = new QsiResponse( "5", QsiResponseType.DECLINED );  //Declined-insufficient funds
        ACQ_SYSTEM_ERROR  = new QsiResponse( "6", QsiResponseType.DECLINED );  //Declined-transaction system error at the acquirer
        PS_SYSTEM_ERROR  = new QsiResponse( "7", QsiResponseType.DECLINED );  //Declined-transaction system error in the payment server
        INVALID_TRANSACTION  = new QsiResponse( "8", QsiResponseType.DECLINED );  //Declined-invalid transaction
        DECLINED_DO_NOT_CONTACT  = new QsiResponse( "9", QsiResponseType.DECLINED );  //Declined-do not contact bank
        ABORTED  = new QsiResponse( "A", QsiResponseType.CANCELLED );  // Aborted transaction
        CANCELLED  = new QsiResponse( "C", QsiResponseType.CANCELLED );  //Cancelled transaction
        DEFERRED_TRANSACTION_RECEIVED  = new QsiResponse( "D", QsiResponseType.PENDING );  // Deferred transaction received
        AUTHENTICATION_FAILED  = new QsiResponse( "F", QsiResponseType.DECLINED );  //Authentication failed
        INVALID_CID  = new QsiResponse( "I", QsiResponseType.DECLINED );  //Invalid card security code
        LOCK_FAILURE  = new QsiResponse( "L", QsiResponseType.DECLINED );  //Lock failure
        THREE_D_SECURE_NOT_ENROLLED  = new QsiResponse( "N", QsiResponseType.DECLINED );  // 3D secure not enrolled
        PENDING  = new QsiResponse( "P", QsiResponseType.PENDING );  //Pending
        EXCEEDED_RETRY_LIMIT  = new QsiResponse( "R", QsiResponseType.DECLINED );  //Exceeded retry limit
        DECLINED_AVS_FAIL  = new QsiResponse( "T", QsiResponseType.DECLINED );  //Declined-AVS Address verification failed
        DECLINED_CSC_FAIL  = new QsiResponse( "U", QsiResponseType.DECLINED );  //Declined- CSC
        DECLINED_AVS_CSC_FAIL  = new QsiResponse( "V", QsiResponseType.DECLINED );  //Declined-AVS and CSC
    }
    
} // end class
