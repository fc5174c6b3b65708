package QSI.QSISecurity;

/**
 * Provides information for supplying cryptographic functionality
 * to classes in the API. Provides information "both ways" in the
 * conversation between "their" objects and "our" objects, and allows
 * asymmetric key algorithms to be specified independently of the
 * symmetric algorithms.
 * The supported cryptographic operations are defined in the 
 * <code>CryptoService</code> interface.
 */
interface CryptoProviderConfig {
	public String getAsymmProvider();
	public String getTheirTransfrm();
	public String getOurTransfrm();

	public String getOurSgAlgorithm();
	public String getTheirSgAlgorithm();

	public String getSymmProvider ();
	public String getSymmTransfrm ();

	public String getOurDigest();

	/**
	 * The IV to use in symmetric encryption algorithms,
	 * or empty string to initialize the cipher without an IV.
	 */
	public String getInitialVector();
}
