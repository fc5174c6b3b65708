package com.brilatia.business.utility;

/**
* The <code>QsiResponseType</code> defines the types of response codes returned by
* the QSI Payment Server.
*/
interface QsiResponseType 
{
   /** Undefined transaction = 1 */
   int UNKNOWN = 1;
   /** Approved transaction = 2 */
   int APPROVED = 2;
   /** Pending transaction = 3 */
   int PENDING = 3;
   /** Cancelled transaction = 4 */
   int CANCELLED = 4;
   /** Declined transaction = 5 */
   int DECLINED = 5;
}
