/*
 * Wraps one JDK SHA-1 MessageDigest; init must come first because update and finish use md, and
 * digout reads the digest that finish stored.
 */
package cmb;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest as Settle.RefundOrder uses it: init, update, finish, then digout gives the digest
 * as 40 hexadecimal digits.
 */
public class SHA1
{
    private MessageDigest md;
    private byte digest[];

    public void init() throws NoSuchAlgorithmException
    {
        md = MessageDigest.getInstance("SHA-1");
        digest = null;
    }

    public void update(byte b[])
    {
        md.update(b);
    }

    public void finish()
    {
        digest = md.digest();
    }

    public String digout()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
            // Masking with 15 drops the sign bits that a negative byte carries, so byte -87 (0xa9)
            // gives 10 and 9, which forDigit writes as a9.
            sb.append(Character.forDigit((digest[i] >> 4) & 15, 16));
            sb.append(Character.forDigit(digest[i] & 15, 16));
        }
        return sb.toString();
    }
}
