/*
 * Checks that a second init discards the earlier a and that ab followed by c hash as abc, giving
 * its well-known SHA-1 in lowercase hex.
 */
package cmb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SHA1Test {
    @Test
    public void digoutIsTheHexDigestOfWhatWasGivenSinceInit() throws Exception {
        SHA1 sha = new SHA1();
        sha.init();
        sha.update("a".getBytes("GB2312"));
        sha.init();
        sha.update("ab".getBytes("GB2312"));
        sha.update("c".getBytes("GB2312"));
        sha.finish();
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha.digout());
    }
}
