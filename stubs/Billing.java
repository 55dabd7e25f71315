// Stand-in for the SMS billing service of the phone's operator. It never sends a message and never
// charges anything: every payment answers unpaid, unless a test has switched answerPaid on.
public class Billing {

    // Set only by tests.
    static boolean answerPaid;
    // The last request, for tests to check.
    static String lastNumber;
    static String lastCode;

    public static boolean pay(String number, String text, String code) {
        lastNumber = number;
        lastCode = code;
        return answerPaid;
    }
}
