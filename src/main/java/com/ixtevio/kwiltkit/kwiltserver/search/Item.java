/*
 * Represents one search result read by Simple XML from element attributes. Every attribute is
 * optional, so any field is null when it is missing. storage_provider_id is parsed into a Long,
 * and the items are collected in SearchDataReponse.item.
 */
package com.ixtevio.kwiltkit.kwiltserver.search;

import org.simpleframework.xml.Attribute;

public class Item {

    @Attribute(required = false)
    public String id;

    @Attribute(required = false)
    public String name;

    @Attribute(required = false)
    public String source_url;

    @Attribute(required = false)
    public String mime_type;

    @Attribute(required = false)
    public String thumbnail_url;

    @Attribute(required = false)
    public String type;

    @Attribute(required = false)
    public String sorting_time;

    @Attribute(required = false)
    public Long storage_provider_id;


}
