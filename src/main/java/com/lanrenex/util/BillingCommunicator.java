package com.lanrenex.util;

/**
 * Notified when the payment status changes.
 */
public interface BillingCommunicator {
    /**
     * Takes no arguments, so implementers must read the current status themselves.
     */
    void paymentStatusChanged();
}
