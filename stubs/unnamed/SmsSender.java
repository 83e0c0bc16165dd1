/*
 * Stand-in for the phone's SMS payment (MicroEmulator has no javax.wireless.messaging).
 * Nothing is sent and nothing is charged: every send ends unpaid, with a result that differs
 * from the content. Only a test's own call to answerPaid(true) makes it echo the content (paid).
 */
package unnamed;

public class SmsSender implements Runnable {
    /** Address of the last message, "sms://" + number. */
    public static String address;
    private static boolean paid = false;
    /** null while the send is pending; equal to the content only when paid. */
    public volatile String result;
    private final String content;

    public SmsSender(String number, String content) {
        this.content = content;
        address = "sms://" + number;
        new Thread(this).start();
    }

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void run() {
        result = paid ? content : "unpaid:" + content;
    }
}
