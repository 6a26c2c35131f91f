package com.ixtevio.kwiltkit.kwiltserver;

/**
 * A cloud transaction that could not be completed: the request could not be sent or built, or the
 * answer could not be read.
 */
public class KwiltServerTransactionException extends Exception {

    public KwiltServerTransactionException(String message) {
        super(message);
    }
}
