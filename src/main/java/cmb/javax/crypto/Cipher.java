/*
 * Finds the cipher only in the named provider and never falls back to others, then builds the
 * class that provider registered for it; callers then call init with a mode and key before
 * doFinal.
 */
package cmb.javax.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

/**
 * A cipher taken from a named installed provider. Mode 1 encrypts (signs with a private key), mode
 * 2 decrypts (verifies with a public key).
 */
public abstract class Cipher
{
	public static Cipher getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Provider p = Security.getProvider(provider);
		if (p == null)
			throw new NoSuchProviderException("Provider " + provider + " is not installed.");
		Provider.Service s = p.getService("Cipher", algorithm);
		if (s == null)
			throw new NoSuchAlgorithmException("Cipher " + algorithm + " is not available from " + provider);
		// The instance comes from the provider's registered class, and a class that doesn't extend
		// this Cipher fails the cast with ClassCastException.
		return (Cipher) s.newInstance(null);
	}

	public abstract void init(int mode, Key key) throws InvalidKeyException;

	public abstract byte[] doFinal(byte input[]) throws GeneralSecurityException;
}
