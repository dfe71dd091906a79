/*
 * Checked exception with no message and no cause; its type alone tells the caller what happened.
 */
package com.xiaomi.accountsdk.activate;

/**
 * A request was cancelled, timed out or interrupted before its result arrived.
 */
public class OperationCancelledException extends Exception {
    public OperationCancelledException() {
    }
}
