/*
 * Runs one merchant session from start to end: checks a bank notice against the public key file,
 * then points Settle at the server, logs in, lists unsettled orders, settles the first, lists
 * settled orders for its date, refunds 1.00 of it and logs out, printing each call's code.
 */
import cmb.netpayment.Security;
import cmb.netpayment.Settle;

/**
 * A merchant's program, as the README runs it against the gateway stand-in.
 * Arguments: server branchId coNo password refundKey publicKeyFile notice
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Security security = new Security(args[5]);
        System.out.println("checkInfoFromBank: " + security.checkInfoFromBank(args[6]));

        Settle settle = new Settle();
        show(settle, "SetOptions", settle.SetOptions(args[0]), null);
        show(settle, "LoginC", settle.LoginC(args[1], args[2], args[3]), null);
        StringBuffer unsettled = new StringBuffer();
        show(settle, "QueryUnsettledOrder", settle.QueryUnsettledOrder(unsettled), unsettled);
        // A row: order date, bill number, amount, RefNo, state, settle date, amount refunded
        String[] order = unsettled.toString().split("\n")[0].split(",");
        // With no unsettled orders the list is empty, so order holds one empty string and order[1]
        // throws ArrayIndexOutOfBoundsException.
        show(settle, "SettleOrder", settle.SettleOrder(order[1], order[3]), null);
        StringBuffer settled = new StringBuffer();
        show(settle, "QuerySettledOrder", settle.QuerySettledOrder(order[0], order[0], settled), settled);
        show(settle, "RefundOrder", settle.RefundOrder(order[0], order[1], "1.00", "refund", args[4]), null);
        show(settle, "Logout", settle.Logout(), null);
    }

    private static void show(Settle settle, String call, int code, StringBuffer buf) {
        // Only a nonzero code is passed to GetLastErr; the buffer, if there is one, is printed
        // after the code line.
        System.out.println(call + ": " + code + (code != 0 ? " " + settle.GetLastErr(code) : ""));
        if (buf != null) {
            System.out.print(buf);
        }
    }
}
