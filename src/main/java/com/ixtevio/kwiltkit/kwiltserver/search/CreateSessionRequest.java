/*
 * Serves as the XML body for session creation. Simple XML writes it as a session element with
 * email and password attributes, and SearchService.createSession posts it.
 */
package com.ixtevio.kwiltkit.kwiltserver.search;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "session")
public class CreateSessionRequest {

    @Attribute
    private String email;

    public CreateSessionRequest(String email, String password) {
        this.email = email;

        this.password = password;
    }

    @Attribute
    private String password;
}
