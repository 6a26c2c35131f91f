/*
 * Sends an email-and-password login request for a new session. The constructor stores the
 * credentials, getRequestBody places both on the session element, and response handling is left to
 * BaseCreateSession.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateSession extends BaseCreateSession {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/sessions";

    protected String email;
    protected String password;

    public CreateSession(String email, String password) {
        super(ENDPOINT_SUBPATH, "POST");

        this.email = email;
        this.password = password;
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();
        Element session = doc.createElement("session");
        // Both values go in as plain attributes of session, not as child elements.
        session.setAttribute("email", email);
        session.setAttribute("password", password);
        doc.appendChild(session);

        // statistics is sent only when the inherited localPhotosCount is set, and it becomes a
        // child of session.
        if (localPhotosCount != null) {
            Element statistics = KwiltServerXML.appendElement(doc, session, "statistics");
            statistics.setAttribute("localPhotosCount", localPhotosCount.toString());
        }

        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);
    }

}
