package com.ixtevio.kwiltkit.kwiltserver;

/**
 * A cloud request that could not be built from the transaction's values.
 */
public class KwiltServerRequestException extends KwiltServerTransactionException {

    public KwiltServerRequestException(String message) {
        super(message);
    }
}
