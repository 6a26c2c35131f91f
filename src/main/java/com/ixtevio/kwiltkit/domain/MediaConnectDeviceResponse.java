/*
 * Maps the attributes of an XML element named kwiltReady to public fields using Simple XML; strict
 * = false lets unknown attributes and elements pass without error. Equality and hashing use
 * productKey alone, so two responses with the same key but different names or models count as one
 * device in sets and in contains checks.
 */
package com.ixtevio.kwiltkit.domain;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "kwiltReady", strict = false)
public class MediaConnectDeviceResponse {

    @Attribute(name = "productKey")
    public String productKey;

    @Attribute(name = "brand")
    public String brand;

    @Attribute(name = "type")
    public String type;

    @Attribute(name = "model")
    public String model;

    @Attribute(name = "friendly_name")
    public String friendlyName;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaConnectDeviceResponse)) return false;
        MediaConnectDeviceResponse otherDevice = (MediaConnectDeviceResponse) obj;
        // Two instances that both have a null productKey are equal.
        return productKey != null ? productKey.equals(otherDevice.productKey) : otherDevice.productKey == null;
    }

    @Override
    public int hashCode() {
        return productKey != null ? productKey.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MediaConnectDeviceResponse{" +
                "productKey='" + productKey + '\'' +
                ", brand='" + brand + '\'' +
                ", type='" + type + '\'' +
                ", model='" + model + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                '}';
    }
}
