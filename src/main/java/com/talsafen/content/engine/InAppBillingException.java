/*
 * Thrown by getPurchaseDetails when the helper call fails; it carries no message.
 */
package com.talsafen.content.engine;

public class InAppBillingException extends Exception {
    private static final long serialVersionUID = 1L;
}
