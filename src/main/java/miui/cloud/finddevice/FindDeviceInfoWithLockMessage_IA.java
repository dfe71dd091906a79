/*
 * Declares an empty final class with no fields or methods.
 */
package miui.cloud.finddevice;

public final class FindDeviceInfoWithLockMessage_IA {
}
