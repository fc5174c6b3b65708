package QSI.QSISecurity;

/**
 * Builds the DER encoded DigestInfo of an MD5 digest, as PKCS#1 signatures carry it: the
 * AlgorithmIdentifier of MD5 (1.2.840.113549.2.5, NULL parameters) followed by the digest.
 */
class MD5DigestInfo
{
	private static final byte[] PREFIX = {
		0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d,
		0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };

	public static byte[] encodeDigest(byte[] digest)
	{
		byte[] digestInfo = new byte[PREFIX.length + digest.length];
		System.arraycopy(PREFIX, 0, digestInfo, 0, PREFIX.length);
		System.arraycopy(digest, 0, digestInfo, PREFIX.length, digest.length);
		return digestInfo;
	}
}
