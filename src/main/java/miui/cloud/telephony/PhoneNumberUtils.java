/*
 * Wraps the miui.telephony phone-number helpers in this package: maskPhoneNumber is forwarded
 * directly, and PhoneNumber holds a parsed miui.telephony PhoneNumber and delegates queries to it.
 * The three getters supply the mode codes 0, 1 and 2 used as maskPhoneNumber's mode argument.
 */
package miui.cloud.telephony;

public class PhoneNumberUtils {
    public static int get_MASK_PHONE_NUMBER_MODE_HEAD() {
        return 0;
    }

    public static int get_MASK_PHONE_NUMBER_MODE_TAIL() {
        return 1;
    }

    public static int get_MASK_PHONE_NUMBER_MODE_MIDDLE() {
        return 2;
    }

    public static String maskPhoneNumber(String number, int mode) {
        return miui.telephony.PhoneNumberUtils.maskPhoneNumber(number, mode);
    }

    public static class PhoneNumber {
        private miui.telephony.PhoneNumberUtils.PhoneNumber mPhoneNumberCompatted;

        private PhoneNumber(miui.telephony.PhoneNumberUtils.PhoneNumber phoneNumber) {
            this.mPhoneNumberCompatted = phoneNumber;
        }

        public static PhoneNumber parse(String input) {
            miui.telephony.PhoneNumberUtils.PhoneNumber phoneNumberCompatted = miui.telephony.PhoneNumberUtils.PhoneNumber.parse(input);
            // A failed parse returns null instead of a wrapper around null, so callers must
            // null-check before calling isNormalMobileNumber.
            if (phoneNumberCompatted == null) {
                return null;
            }
            return new PhoneNumber(phoneNumberCompatted);
        }

        public boolean isNormalMobileNumber() {
            return this.mPhoneNumberCompatted.isNormalMobileNumber();
        }
    }
}
