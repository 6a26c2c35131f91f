/*
 * Holds one success flag, which is false unless the constructor is given true.
 */
package com.ixtevio.kwiltkit.domain;

public class TransferMediaResponse
{
    boolean success = false;

    public TransferMediaResponse()
    {
        success = false;
    }

    public TransferMediaResponse(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
