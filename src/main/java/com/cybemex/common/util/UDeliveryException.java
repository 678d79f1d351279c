/*
 * Unchecked exception that helpers such as SerializationHelper throw to wrap failures; its four
 * constructors only pass message and cause to RuntimeException.
 */
package com.cybemex.common.util;

public class UDeliveryException extends RuntimeException {

    private static final long serialVersionUID = 4932881161991589725L;

    public UDeliveryException() {
        super();
    }

    public UDeliveryException(String detailMessage) {
        super(detailMessage);
    }

    public UDeliveryException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UDeliveryException(Throwable throwable) {
        super(throwable);
    }
}
