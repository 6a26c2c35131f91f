/*
 * Asks the server for a session from a Facebook access token. The constructor fixes the endpoint
 * subpath and POST method, and getRequestBody turns the token into an XML session document with an
 * optional statistics element. SessionManager builds this request with the account's password
 * coordinate as the token.
 */
package com.ixtevio.kwiltkit.session;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.kwiltserver.accounts.BaseCreateSession;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateFacebookSession extends BaseCreateSession {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/facebook/sessions";

    protected String email;
    protected String token;

    public CreateFacebookSession(String email, String token) {
        super(ENDPOINT_SUBPATH, "POST");
        this.email = email;
        this.token = token;
    }

    /**
     * The body is built as a DOM tree: access_token goes inside access_tokens, which goes inside
     * session, and that is then made the document root.
     */
    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {

        Document requestBodyDocument = KwiltServerXML.createXmlDocument();

//        <session>
//          <access_tokens>
//          <access_token name="access_token" value="xxxxxxxxxxxxxxxxxx" />
//          </access_tokens>
//        </session>

        Element accessTokenElement = requestBodyDocument.createElement("access_token");
        accessTokenElement.setAttribute("name", "access_token");
        accessTokenElement.setAttribute("value", this.token);

        Element accessTokensElement = requestBodyDocument.createElement("access_tokens");
        accessTokensElement.appendChild(accessTokenElement);

        Element sessionElement = requestBodyDocument.createElement("session");
        sessionElement.appendChild(accessTokensElement);

        // The root is attached before statistics is added, so appendElement adds it under a
        // session element that is already in the document.
        requestBodyDocument.appendChild(sessionElement);

        // The statistics element is written only when the inherited localPhotosCount is set.
        // Otherwise the body holds just the token.
        if (this.localPhotosCount != null) {
            Element statisticsElement = KwiltServerXML.appendElement(requestBodyDocument, sessionElement, "statistics");
            statisticsElement.setAttribute("localPhotosCount", this.localPhotosCount.toString());
        }

        String string = KwiltServerXML.getXmlString(requestBodyDocument);
        // Sent with the base class's XML media type.
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, string);
    }

}
