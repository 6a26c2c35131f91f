package com.ixtevio.kwiltkit.kwiltserver;

/**
 * A cloud answer that is not the document the transaction expects.
 */
public class KwiltServerResponseException extends KwiltServerTransactionException {

    public KwiltServerResponseException(String message) {
        super(message);
    }
}
