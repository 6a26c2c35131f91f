/*
 * Holds one parsed page of search results. The root is items, and because parsing is non-strict,
 * unknown content is skipped. Item elements sit inline under the root and fill item, which stays
 * an empty list when there are none; next is null when its attribute is missing.
 */
package com.ixtevio.kwiltkit.kwiltserver.search;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@SuppressWarnings("WeakerAccess")
@Root(name = "items", strict = false)
public class SearchDataReponse {
    @ElementList(inline = true, required = false)
    public List<Item> item = new ArrayList<>();

    @Attribute(required = false)
    public String next;


}
