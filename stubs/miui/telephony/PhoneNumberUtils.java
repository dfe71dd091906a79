package miui.telephony;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Replacement for the system's phone number utilities, which no registry serves: masking, and
 * parsing handed on to libphonenumber. Numbers without a country code are read as Chinese ones.
 */
public class PhoneNumberUtils {
    private static final String DEFAULT_REGION = "CN";
    private static final int MASK_LENGTH = 4;

    /**
     * Replaces up to four digits with '*': the first ones for mode 0, the last ones for mode 1,
     * the middle ones for mode 2. A null number is returned as it is.
     */
    public static String maskPhoneNumber(String number, int mode) {
        if (number == null) {
            return null;
        }
        int count = Math.min(MASK_LENGTH, number.length());
        int start = mode == 0 ? 0 : mode == 1 ? number.length() - count : (number.length() - count) / 2;
        StringBuilder masked = new StringBuilder(number);
        for (int i = start; i < start + count; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    public static class PhoneNumber {
        private final com.google.i18n.phonenumbers.Phonenumber.PhoneNumber mNumber;

        private PhoneNumber(com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number) {
            mNumber = number;
        }

        /**
         * Null when the input is not a phone number.
         */
        public static PhoneNumber parse(String input) {
            try {
                return new PhoneNumber(PhoneNumberUtil.getInstance().parse(input, DEFAULT_REGION));
            } catch (NumberParseException e) {
                return null;
            }
        }

        public boolean isNormalMobileNumber() {
            return PhoneNumberUtil.getInstance().getNumberType(mNumber) == PhoneNumberUtil.PhoneNumberType.MOBILE;
        }
    }
}
