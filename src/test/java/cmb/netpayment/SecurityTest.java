/*
 * Plays the bank: signs the parameters with SHA1withRSA and appends each signature byte after
 * signature= as an unsigned decimal followed by a bar. It then checks that Security accepts this
 * notice, as a String or as bytes, and rejects altered or unsigned ones.
 */
package cmb.netpayment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class SecurityTest {
    @Test
    public void checksTheBanksSignedNotice() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File keyFile = File.createTempFile("publickey", ".dat");
        keyFile.deleteOnExit();
        Files.write(keyFile.toPath(), keys.getPublic().getEncoded());
        String params = "CoNo=000123&BillNo=000001&Amount=12.50&Date=20261215";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(params.getBytes());
        StringBuilder notice = new StringBuilder(params).append("&signature=");
        for (byte b : signer.sign()) {
            // b & 0xff lifts a negative byte such as -1 to 255, so every number lies from 0 to
            // 255.
            notice.append(b & 0xff).append('|');
        }

        Security security = new Security(keyFile.getPath());
        assertTrue(security.checkInfoFromBank(notice.toString()));
        assertTrue(security.checkInfoFromBank(notice.toString().getBytes()));
        // An amount changed after signing, a notice with no signature part, and one without
        // ampersands must each give false rather than throw.
        assertFalse(security.checkInfoFromBank(notice.toString().replace("12.50", "12.51")));
        assertFalse(security.checkInfoFromBank(params));
        assertFalse(security.checkInfoFromBank(params.replace('&', ';')));
    }

    @Test
    public void aKeyFileThatCantBeReadThrows() {
        try {
            new Security(new File("no-such-dir", "publickey.dat").getPath());
            fail("no exception");
        } catch (Exception e) {
            // The constructor reports an unreadable key file with an exception whose message
            // starts with this prefix.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Load publickey files failed because: "));
        }
    }
}
