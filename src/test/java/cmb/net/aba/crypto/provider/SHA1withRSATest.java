/*
 * Checks SHA1withRSA, with the ABA provider installed, against the JDK's own SHA1withRSA on one
 * fresh key pair: signatures must match byte for byte and verify both ways, altered input must
 * fail, and building SHA1withRSA without the provider must throw ExceptionInInitializerError.
 */
package cmb.net.aba.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class SHA1withRSATest {
    private static final byte[] DATA = "BillNo=000001&Amount=12.50".getBytes();

    @Test
    public void signsAndVerifiesTheSameBytesAsTheJdk() throws Exception {
        java.security.Security.addProvider(new ABAProvider());
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        SHA1withRSA aba = new SHA1withRSA();
        aba.initSign(keys.getPrivate());
        aba.update(DATA);
        byte[] signature = aba.sign();

        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initSign(keys.getPrivate());
        jdk.update(DATA);
        // PKCS#1 v1.5 signatures are deterministic, so the same key and data must give identical
        // bytes.
        assertArrayEquals(jdk.sign(), signature);
        jdk.initVerify(keys.getPublic());
        jdk.update(DATA);
        assertTrue(jdk.verify(signature));

        aba = new SHA1withRSA();
        aba.initVerify(keys.getPublic());
        aba.update(DATA);
        assertTrue(aba.verify(signature));
        // A new initVerify discards earlier input; hashing all but the first byte must then return
        // false rather than throw.
        aba.initVerify(keys.getPublic());
        aba.update(DATA, 1, DATA.length - 1);
        assertFalse(aba.verify(signature));
    }

    @Test
    public void needsTheAbaProviderInstalled() {
        java.security.Security.removeProvider("ABA");
        try {
            new SHA1withRSA();
            fail("built without the ABA provider");
        } catch (ExceptionInInitializerError expected) {
        } finally {
            // Reinstalls the provider so that tests run later in the same JVM still find it.
            java.security.Security.addProvider(new ABAProvider());
        }
    }
}
