package QSI.QSISecurity;

    /**
    *
    * Class for an RSA key instance used by the QSISecure classes.  Specifically,
    * member variables are the key's Modulus & Exponent.  Accessor methods
    * are provided.
    */
public class RSAKey
   {
     private String m_Modulus;  // Class member holding the Modulus value
     private String m_Exponent; // Class member holding the Exponent value

     /**
      * Default RSAKey C'tor
      */
     public RSAKey()
      {
      }

     /**
      * Non-Default RSAKey C'tor, takes Modulus & Exponent value Strings.
      */
     public RSAKey( String aModulus, String aExponent )
      {
         m_Modulus = new String( aModulus );
         m_Exponent = new String( aExponent );
      }

     /**
      * Set Modulus string.
      */
     public void setModulus( String aModulus )
      {
         m_Modulus = new String( aModulus );
      }

     /**
      * Set Exponent string.
      */
     public void setExponent( String aExponent )
      {
         m_Exponent = new String( aExponent );
      }

     /**
      * Retrieve Modulus String
      *
      * @return String value
      */
     public String getModulus()
      {
         return m_Modulus;
      }

     /**
      * Retrieve Exponent String
      *
      * @return String value
      */
     public String getExponent()
      {
         return m_Exponent;
      }
   }
