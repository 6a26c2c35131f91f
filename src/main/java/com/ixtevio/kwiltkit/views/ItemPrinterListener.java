/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.ixtevio.kwiltkit.views;

public interface ItemPrinterListener {
}
