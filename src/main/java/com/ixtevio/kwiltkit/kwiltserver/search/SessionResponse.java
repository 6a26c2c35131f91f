/*
 * Holds the parsed session reply from createSession. Parsing is non-strict, and account_id is null
 * when the attribute is absent.
 */
package com.ixtevio.kwiltkit.kwiltserver.search;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "session", strict = false)
public class SessionResponse {

    @Attribute(required = false)
    public String account_id;

}
