/*
 * Empty final class with no members, state or behavior.
 */
package miui.cloud.finddevice;

public final class GuardLoginLinkReceiver$NakedLink_IA {
}
