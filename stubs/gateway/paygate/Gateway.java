/*
 * Stand-in for the bank's NetPayment gateway, which can't be had here; not the bank's code. Written
 * from what cmb.netpayment.Settle sends and reads, on the JDK alone, with its state in memory: it
 * keeps sessions and orders, settles, cancels, refunds and answers queries. Orders come in through
 * pay requests (POST /pay with CoNo, BillNo, Amount, Date), each answered with the bank's signed
 * notice to the merchant. The signing key and the TLS key are the keystore's that the JDK setting
 * javax.net.ssl.keyStore names. Start it as the README says:
 *   java -Djavax.net.ssl.keyStore=... stubs/gateway/paygate/Gateway.java stubs/gateway/gateway.properties
 */
package paygate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class Gateway implements HttpHandler {
    private static final String CHARSET = "GB2312";

    static class Order {
        String coNo, date, billNo, refNo, state = "unsettled", settleDate = "";
        BigDecimal amount, refunded = BigDecimal.ZERO;

        String row() {
            return String.join(",", date, billNo, amount.toPlainString(), refNo, state, settleDate,
                    refunded.toPlainString()) + "\n";
        }
    }

    static class Session {
        String coNo; // set once logged on
        long last = System.currentTimeMillis();
    }

    private final Properties settings;
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Random random = new SecureRandom();
    private final PrivateKey noticeKey;
    private final List<HttpServer> servers = new ArrayList<>();

    public Gateway(Properties settings) throws Exception {
        this.settings = settings;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), password);
        String alias = keyStore.aliases().nextElement();
        noticeKey = (PrivateKey) keyStore.getKey(alias, password);
        Files.write(Paths.get(settings.getProperty("publickey.file")),
                keyStore.getCertificate(alias).getPublicKey().getEncoded());
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        new Gateway(settings).start();
    }

    public void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("http.port"))), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("https.port"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(javax.net.ssl.SSLContext.getDefault()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this);
            server.start();
            servers.add(server);
        }
        System.out.println("Gateway stand-in: http port " + settings.getProperty("http.port") + ", https port "
                + settings.getProperty("https.port") + ", public key in " + settings.getProperty("publickey.file"));
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            Map<String, String> fields = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), CHARSET).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    fields.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
            synchronized (this) {
                if (path.equals("/NetPayment/ServerName.txt")) {
                    reply = settings.getProperty("host") + ":" + exchange.getLocalAddress().getPort();
                } else if (path.equals("/pay")) {
                    reply = pay(fields);
                } else if (path.equals("/NetPayment/BaseHttp.dll")) {
                    reply = command(exchange.getRequestURI().getQuery(), fields);
                } else {
                    reply = "NNo such page\n";
                }
            }
        } catch (Exception e) {
            reply = "N" + e + "\n";
        }
        byte[] body = reply.getBytes(CHARSET);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A customer pays: records an unsettled order and answers with the signed notice. */
    private String pay(Map<String, String> f) throws Exception {
        if (find(f.get("CoNo"), null, f.get("BillNo")) != null) {
            return "NThe bill number is taken\n";
        }
        Order o = new Order();
        o.coNo = f.get("CoNo");
        o.billNo = f.get("BillNo");
        o.amount = new BigDecimal(f.get("Amount"));
        o.date = f.get("Date");
        o.refNo = String.format("%08d", random.nextInt(100000000));
        orders.add(o);
        String params = "CoNo=" + o.coNo + "&BillNo=" + o.billNo + "&Amount=" + o.amount.toPlainString()
                + "&Date=" + o.date + "&RefNo=" + o.refNo;
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(noticeKey);
        signer.update(params.getBytes(CHARSET));
        StringBuilder notice = new StringBuilder(params).append("&signature=");
        for (byte b : signer.sign()) {
            notice.append(b & 0xff).append('|');
        }
        return notice.toString();
    }

    private String command(String cmd, Map<String, String> f) throws Exception {
        long now = System.currentTimeMillis();
        if (cmd.equals("DirectEnter")) {
            String clientNo = String.valueOf(100000 + random.nextInt(900000));
            String serialNo = String.valueOf(100000 + random.nextInt(900000));
            sessions.put(clientNo + "/" + serialNo, new Session());
            return "Y\n" + clientNo + "\n" + serialNo + "\n";
        }
        String key = f.get("ClientNo") + "/" + f.get("SerialNo");
        Session s = sessions.get(key);
        if (s != null && now - s.last > 1000L * Integer.parseInt(settings.getProperty("idle.seconds"))) {
            sessions.remove(key);
            s = null;
        }
        if (cmd.equals("DirectLogonC")) {
            if (s == null) {
                return "NThe session is not open\n";
            }
            if (!f.get("BranchID").equals(settings.getProperty("branch.id"))
                    || !f.get("CoNo").equals(settings.getProperty("co.no"))
                    || !f.get("Pwd").equals(settings.getProperty("pwd"))) {
                return "NWrong branch, merchant number or password\n";
            }
            s.coNo = f.get("CoNo");
            s.last = now;
            return "Y\n";
        }
        if (s == null || s.coNo == null) {
            return "R\n";
        }
        s.last = now;
        switch (cmd) {
            case "DirectExit":
                sessions.remove(key);
                return "Y\n";
            case "DirectSettleOrder":
            case "DirectSettlePartOrder": {
                Order o = find(s.coNo, null, f.get("BillNo"));
                if (o == null || !o.refNo.equals(f.get("RefNo")) || !o.state.equals("unsettled")) {
                    return "NNo unsettled order with this bill number and RefNo\n";
                }
                if (cmd.equals("DirectSettlePartOrder")) {
                    BigDecimal part = new BigDecimal(f.get("PartAmount"));
                    if (part.compareTo(o.amount) > 0) {
                        return "NThe part amount is more than the order's\n";
                    }
                    o.amount = part;
                } else if (f.get("Validate").equals("N")) {
                    o.state = "cancelled";
                    return "Y\n";
                }
                o.state = "settled";
                o.settleDate = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
                return "Y\n";
            }
            case "DirectRefund": {
                Order o = find(s.coNo, f.get("Date"), f.get("BillNo"));
                if (o == null || !o.state.equals("settled")) {
                    return "NNo settled order with this date and bill number\n";
                }
                String text = f.get("SerialNo") + settings.getProperty("refund.key") + f.get("ClientNo")
                        + settings.getProperty("branch.id") + s.coNo + f.get("Date") + f.get("BillNo")
                        + f.get("Amount") + f.get("Desc");
                StringBuilder vcode = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(CHARSET))) {
                    vcode.append(String.format("%02x", b));
                }
                if (!vcode.toString().equalsIgnoreCase(f.get("Vcode"))) {
                    return "NWrong Vcode\n";
                }
                BigDecimal amount = new BigDecimal(f.get("Amount"));
                if (amount.compareTo(o.amount.subtract(o.refunded)) > 0) {
                    return "NThe amount is more than is left to refund\n";
                }
                o.refunded = o.refunded.add(amount);
                return "Y\n";
            }
            case "DirectQuerySingleOrder": {
                Order o = find(s.coNo, f.get("Date"), f.get("BillNo"));
                return o == null ? "NNo such order\n" : "Y\n" + o.row();
            }
            case "DirectQuerySettledOrder":
                return all(select(s.coNo, "settled", false, f.get("BeginData"), f.get("EndDate")));
            case "DirectQueryUnsettledOrder":
                return all(select(s.coNo, "unsettled", false, "", "99999999"));
            case "DirectQuerySettledOrderByPage":
                return page(select(s.coNo, "settled", f.get("Type").equals("1"), f.get("BeginDate"), f.get("EndDate")), f);
            case "DirectQueryUnsettledOrderByPage":
                return page(select(s.coNo, "unsettled", false, "", "99999999"), f);
            default:
                return "NUnknown command\n";
        }
    }

    private Order find(String coNo, String date, String billNo) {
        for (Order o : orders) {
            if (o.coNo.equals(coNo) && o.billNo.equals(billNo) && (date == null || o.date.equals(date))) {
                return o;
            }
        }
        return null;
    }

    /** The merchant's orders in a state whose order date, or settle date, lies from begin to end. */
    private List<Order> select(String coNo, String state, boolean bySettleDate, String begin, String end) {
        List<Order> found = new ArrayList<>();
        for (Order o : orders) {
            String date = bySettleDate ? o.settleDate : o.date;
            if (o.coNo.equals(coNo) && o.state.equals(state) && date.compareTo(begin) >= 0 && date.compareTo(end) <= 0) {
                found.add(o);
            }
        }
        return found;
    }

    private static String rows(List<Order> list) {
        StringBuilder rows = new StringBuilder();
        for (Order o : list) {
            rows.append(o.row());
        }
        return rows.toString();
    }

    private static String all(List<Order> list) {
        return "Y\n" + list.size() + "\n" + rows(list);
    }

    /** One page from pos (empty: the first), count rows long: the next pos, Y when more follow, the rows. */
    private static String page(List<Order> list, Map<String, String> f) {
        int pos = f.get("pos").isEmpty() ? 0 : Integer.parseInt(f.get("pos"));
        int next = Math.min(list.size(), pos + Integer.parseInt(f.get("count")));
        return "Y\n" + next + "\n" + (next < list.size() ? "Y" : "N") + "\n" + rows(list.subList(pos, next));
    }
}
