package cmb.netpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import paygate.Gateway;

/** Settle's jobs against the gateway stand-in of stubs/gateway, on ports 80 and 443. */
public class SettleTest {
    private static Properties settings = new Properties();
    private static Gateway gateway;
    /**
     * Static so that bill numbers never repeat within a run, since the gateway refuses a bill
     * number that is already taken.
     */
    private static int bills;

    @BeforeClass
    public static void startGateway() throws Exception {
        try (InputStream in = new FileInputStream("stubs/gateway/gateway.properties")) {
            settings.load(in);
        }
        settings.setProperty("http.port", "80");
        settings.setProperty("https.port", "443");
        // Needs the javax.net.ssl keystore system properties, and writes the public key file that
        // Security reads later.
        gateway = new Gateway(settings);
        gateway.start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /** A customer pays a new order; returns its bill number, RefNo and the bank's notice. */
    private static String[] pay(String amount, String date) throws Exception {
        // %06d zero-pads the counter, so the third order gets bill number 000003.
        String billNo = String.format("%06d", ++bills);
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost/pay").openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(("CoNo=" + settings.getProperty("co.no") + "&BillNo=" + billNo + "&Amount=" + amount
                    + "&Date=" + date).getBytes("GB2312"));
        }
        String notice;
        try (InputStream in = con.getInputStream()) {
            notice = new String(in.readAllBytes(), "GB2312");
        }
        // The notice holds ...&RefNo=digits&signature=..., so the pattern keeps just the digits
        // between RefNo= and the next ampersand.
        String refNo = notice.replaceAll(".*&RefNo=([0-9]+)&.*", "$1");
        return new String[] {billNo, refNo, notice};
    }

    /** Logged in over plain HTTP, the server found through the root name. */
    private static Settle login() {
        Settle settle = new Settle();
        settle.testit();
        assertEquals(0, settle.SetOptions("www.paygate.example"));
        assertEquals(0, settle.LoginC(settings.getProperty("branch.id"), settings.getProperty("co.no"),
                settings.getProperty("pwd")));
        return settle;
    }

    private static String single(Settle settle, String date, String billNo) {
        StringBuffer buf = new StringBuffer();
        assertEquals(0, settle.QuerySingleOrder(date, billNo, buf));
        return buf.toString();
    }

    @Test
    public void logsInAndOut() {
        Settle settle = login();
        // LoginC on a Settle that is already logged in gives 2 even with meaningless arguments,
        // and a second Logout gives 3.
        assertEquals(2, settle.LoginC("x", "y", "z"));
        assertEquals(0, settle.Logout());
        assertEquals(3, settle.Logout());

        // An empty server name, and then an empty merchant number, are each refused with 6.
        assertEquals(6, settle.SetOptions(""));
        assertEquals(6, settle.LoginC(settings.getProperty("branch.id"), "", "x"));
        settle.SetOptions("localhost");
        // The gateway answers a wrong password with N and its reason, which GetLastErr(4) puts
        // after its own prefix.
        assertEquals(4, settle.LoginC(settings.getProperty("branch.id"), settings.getProperty("co.no"), "wrong"));
        assertEquals("Login failed: Wrong branch, merchant number or password", settle.GetLastErr(4));
        // Nothing listens on port 1, so LoginC fails to connect and gives 1.
        settle.SetOptions("localhost:1");
        assertEquals(1, settle.LoginC(settings.getProperty("branch.id"), settings.getProperty("co.no"), "x"));
    }

    @Test
    public void logsInOverHttps() {
        Settle settle = new Settle();
        settle.SetOptions("www.paygate.example");
        assertEquals(0, settle.LoginC(settings.getProperty("branch.id"), settings.getProperty("co.no"),
                settings.getProperty("pwd")));
        assertEquals(0, settle.Logout());
    }

    @Test
    public void settlesSettlesPartAndCancels() throws Exception {
        // Three unsettled orders on one date: a is settled whole, b is settled in part and c is
        // cancelled.
        String[] a = pay("12.50", "20261101"), b = pay("30.00", "20261101"), c = pay("8.00", "20261101");
        Settle settle = new Settle();
        assertEquals(3, settle.SettleOrder(a[0], a[1]));
        settle = login();
        // A RefNo that doesn't match gives 11, and GetLastErr adds the gateway's reason after its
        // own prefix.
        assertEquals(11, settle.SettleOrder(a[0], "99999999"));
        assertTrue(settle.GetLastErr(11).startsWith("Can't settle or cancel this order bill: No unsettled order"));
        assertEquals(0, settle.SettleOrder(a[0], a[1]));
        assertEquals(11, settle.CancelOrder(a[0], a[1]));
        // An empty or zero part amount gives 6; settling 20.00 of the 30.00 lowers b's amount to
        // 20.00.
        assertEquals(6, settle.SettlePartOrder(b[0], b[1], ""));
        assertEquals(6, settle.SettlePartOrder(b[0], b[1], "0"));
        assertEquals(0, settle.SettlePartOrder(b[0], b[1], "20.00"));
        assertEquals(0, settle.CancelOrder(c[0], c[1]));

        // Rows hold order date, bill number, amount, RefNo, state, settle date and refunded
        // amount; cancelling leaves the settle date empty.
        assertTrue(single(settle, "20261101", a[0]).matches("20261101," + a[0] + ",12.50," + a[1] + ",settled,\\d{8},0\n"));
        assertTrue(single(settle, "20261101", b[0]).startsWith("20261101," + b[0] + ",20.00," + b[1] + ",settled,"));
        assertTrue(single(settle, "20261101", c[0]).startsWith("20261101," + c[0] + ",8.00," + c[1] + ",cancelled,,"));
        assertEquals(12, settle.QuerySingleOrder("20261102", a[0], new StringBuffer()));
    }

    @Test
    public void refundsWithTheRightKeyOnly() throws Exception {
        String[] a = pay("50.00", "20261102");
        Settle settle = login();
        // Refunding an order that is not yet settled gives 13, even with the right refund key.
        assertEquals(13, settle.RefundOrder("20261102", a[0], "10.00", "too early", settings.getProperty("refund.key")));
        assertEquals(0, settle.SettleOrder(a[0], a[1]));
        // With a wrong refund key the Vcode differs from the gateway's own, and GetLastErr carries
        // the gateway's reason.
        assertEquals(13, settle.RefundOrder("20261102", a[0], "10.00", "wrong key", "not-the-key"));
        assertEquals("Can't do refund for this order: Wrong Vcode", settle.GetLastErr(13));
        assertEquals(0, settle.RefundOrder("20261102", a[0], "10.00", "broken cup", settings.getProperty("refund.key")));
        // The last field, the amount refunded so far, now reads 10.00 of the order's 50.00.
        assertTrue(single(settle, "20261102", a[0]).endsWith(",10.00\n"));
    }

    @Test
    public void queriesSettledOrdersByOrderDateAcrossPages() throws Exception {
        Settle settle = login();
        // A fourth order stays unsettled, so settled queries must return exactly three rows.
        String[][] orders = {pay("1.00", "20261103"), pay("2.00", "20261103"), pay("3.00", "20261103")};
        pay("4.00", "20261103");
        for (String[] o : orders) {
            assertEquals(0, settle.SettleOrder(o[0], o[1]));
        }
        StringBuffer paged = new StringBuffer();
        // Three rows in pages of 2: the first call appends two rows and leaves m_bIsLastPage
        // false, and the second appends the third and sets it.
        settle.PageReset();
        assertEquals(0, settle.QuerySettledOrderByPage("20261103", "20261103", 2, paged));
        assertFalse(settle.m_bIsLastPage);
        assertEquals(0, settle.QuerySettledOrderByPage("20261103", "20261103", 2, paged));
        assertTrue(settle.m_bIsLastPage);
        StringBuffer all = new StringBuffer(), one = new StringBuffer();
        assertEquals(0, settle.QuerySettledOrder("20261103", "20261103", all));
        assertEquals(0, settle.QuerySettledOrder0("20261103", "20261103", one));
        // All three queries must equal the single-order rows joined in the order the orders were
        // paid.
        String expected = single(settle, "20261103", orders[0][0]) + single(settle, "20261103", orders[1][0])
                + single(settle, "20261103", orders[2][0]);
        assertEquals(expected, paged.toString());
        assertEquals(expected, all.toString());
        assertEquals(expected, one.toString());
        assertEquals(8, settle.QuerySettledOrderByPage("2026110", "20261103", 2, paged));
    }

    @Test
    public void queriesBySettleDateAndTransactions() throws Exception {
        Settle settle = login();
        String[] a = pay("5.00", "20261001");
        assertEquals(0, settle.SettleOrder(a[0], a[1]));
        String row = single(settle, "20261001", a[0]);
        // The sixth field is the settle date the gateway stamped, so the test doesn't depend on
        // the clock.
        String today = row.split(",")[5];
        StringBuffer[] bufs = {new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer()};
        assertEquals(0, settle.QuerySettledOrderBySettleDate(today, today, bufs[0]));
        settle.PageReset();
        assertEquals(0, settle.QuerySettledOrderBySettleDateByPage(today, today, 100, bufs[1]));
        assertEquals(0, settle.QueryTransact(today, bufs[2]));
        settle.PageReset();
        assertEquals(0, settle.QueryTransactByPage(today, 100, bufs[3]));
        for (StringBuffer buf : bufs) {
            assertTrue(buf.toString(), buf.toString().contains(row));
        }
        StringBuffer byOrderDate = new StringBuffer();
        // Queried by settle date over the order date, the row must be absent, as long as the two
        // dates differ.
        assertEquals(0, settle.QuerySettledOrderBySettleDate("20261001", "20261001", byOrderDate));
        assertFalse(byOrderDate.toString().contains(row));
        assertEquals(8, settle.QueryTransactByPage("201612", 100, new StringBuffer()));
    }

    @Test
    public void queriesUnsettledOrders() throws Exception {
        Settle settle = login();
        String[] a = pay("6.00", "20261104"), b = pay("7.00", "20261104");
        String rows = single(settle, "20261104", a[0]) + single(settle, "20261104", b[0]);
        StringBuffer all = new StringBuffer(), paged = new StringBuffer(), one = new StringBuffer();
        assertEquals(0, settle.QueryUnsettledOrder(all));
        settle.PageReset();
        while (!settle.m_bIsLastPage) {
            assertEquals(0, settle.QueryUnsettledOrderByPage(1, paged));
        }
        assertEquals(0, settle.QueryUnsettledOrder0(one));
        // The checks use contains rather than equals, because other tests leave their own
        // unsettled orders in the shared gateway.
        for (StringBuffer buf : new StringBuffer[] {all, paged, one}) {
            assertTrue(buf.toString(), buf.toString().contains(rows));
        }
    }

    @Test
    public void logsInAgainWhenTheSessionIsGone() throws Exception {
        Settle settle = login();
        // The new gateway starts empty and answers R for Settle's old session, so SettleOrder can
        // succeed only if Settle logs in again. The order is paid after the restart so that it
        // exists in the new gateway.
        gateway.stop();
        gateway = new Gateway(settings);
        gateway.start();
        String[] a = pay("9.00", "20261105");
        assertEquals(0, settle.SettleOrder(a[0], a[1]));
        assertTrue(single(settle, "20261105", a[0]).contains(",settled,"));
    }

    @Test
    public void payNoticeVerifiesWithSecurity() throws Exception {
        String notice = pay("15.00", "20261106")[2];
        // The gateway wrote this key file from its keystore, and changing the amount must break
        // the signature.
        Security security = new Security(settings.getProperty("publickey.file"));
        assertTrue(security.checkInfoFromBank(notice));
        assertFalse(security.checkInfoFromBank(notice.replace("15.00", "16.00")));
    }
}
