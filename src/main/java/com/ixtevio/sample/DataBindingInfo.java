/*
 * Declares no fields or methods, so it carries no data or behaviour.
 */
package com.ixtevio.sample;

public class DataBindingInfo {
}
