// The phone's identifiers, from the MIDP system properties (null where the phone has none), and
// the SMS purchase settings, from the MIDlet's application properties.
public class DeviceInfo {

    private Midlet midlet;
    private String platform;

    public DeviceInfo(Midlet midlet) {
        this.midlet = midlet;
        // Read once; every later getter parses this copy.
        platform = System.getProperty("microedition.platform");
    }

    // The first of the named system properties that is set.
    private static String property(String[] names) {
        // Names are tried in order, and an empty value counts as unset.
        for (int i = 0; i < names.length; i++) {
            String value = System.getProperty(names[i]);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    private String imei() {
        return property(new String[] {"com.nokia.mid.imei", "com.nokia.IMEI", "phone.imei",
                "com.sonyericsson.imei", "com.samsung.imei", "com.siemens.imei", "com.motorola.IMEI", "IMEI"});
    }

    private String imsi() {
        return property(new String[] {"com.nokia.mid.imsi", "com.nokia.IMSI", "phone.imsi",
                "com.sonyericsson.imsi", "com.siemens.imsi", "IMSI"});
    }

    // {IMEI, IMSI}, an element null where unknown; null when both are.
    public String[] getIds() {
        String imei = imei();
        String imsi = imsi();
        // Both unknown gives null, not an array of two nulls.
        return imei == null && imsi == null ? null : new String[] {imei, imsi};
    }

    // microedition.platform reads "<model>/<revision>", as "Nokia6300/07.21".
    public String getModel() {
        if (platform == null) {
            return null;
        }
        int slash = platform.indexOf('/');
        // Without a slash the whole platform string is the model.
        return slash < 0 ? platform : platform.substring(0, slash);
    }

    public String getRevision() {
        int slash = platform == null ? -1 : platform.indexOf('/');
        // No platform or no slash gives no revision; "Nokia6300/07.21" gives "07.21".
        return slash < 0 ? null : platform.substring(slash + 1);
    }

    // The maker's name leading the model ("Nokia" of "Nokia6300").
    public String getVendor() {
        String model = getModel();
        if (model == null) {
            return null;
        }
        int end = 0;
        // Stops at the first digit, '-', '_' or space. A model starting with one of them has no
        // vendor.
        while (end < model.length() && "0123456789-_ ".indexOf(model.charAt(end)) < 0) {
            end++;
        }
        return end == 0 ? null : model.substring(0, end);
    }

    // The IMEI, or the IMSI where the IMEI is unknown.
    public String getDeviceId() {
        String id = imei();
        return id != null ? id : imsi();
    }

    public String getLocale() {
        return System.getProperty("microedition.locale");
    }

    // {SMS text prefix, number} of purchase index, from the application properties
    // SMS-Prefix-<index> and SMS-Number-<index>; null when either is unset.
    public String[] getSendInfo(int index) {
        String prefix = midlet.getAppProperty("SMS-Prefix-" + index);
        String number = midlet.getAppProperty("SMS-Number-" + index);
        // Both properties must be set; one alone gives null.
        return prefix == null || number == null ? null : new String[] {prefix, number};
    }
}
