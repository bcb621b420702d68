/*
 * Serves as the MessageDigestSpi behind the ABA provider's SHA1 entry, handing each call to its
 * own JDK SHA-1 instance.
 */
package cmb.net.aba.crypto.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;

/**
 * The provider's SHA1 digest; the JDK's SHA-1 does the hashing.
 */
public class SHA1Digest extends MessageDigestSpi
{
	private MessageDigest sha1;

	public SHA1Digest() throws NoSuchAlgorithmException
	{
		sha1 = MessageDigest.getInstance("SHA-1");
	}

	protected void engineUpdate(byte b)
	{
		sha1.update(b);
	}

	protected void engineUpdate(byte b[], int off, int len)
	{
		sha1.update(b, off, len);
	}

	protected byte[] engineDigest()
	{
		// digest() also resets the JDK instance, which the SPI requires of engineDigest.
		return sha1.digest();
	}

	protected void engineReset()
	{
		sha1.reset();
	}
}
