/*
 * Lets each photo stream row type report the layout resource that draws it.
 */
package com.ixtevio.kwiltkit.domain;

public interface PhotoStreamResourceProvider {

    public int getLayoutResource();

}
