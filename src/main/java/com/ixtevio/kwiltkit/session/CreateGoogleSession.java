/*
 * Asks the server for a session from a Google authorization code and copies the result into the
 * app configuration. The request body has the same XML shape as the Facebook one, but with the
 * access_token named authorization_code. getResponseBodyDocument lets the base class parse the
 * reply. Then, for each access_token element in the reply, it builds a Properties object and
 * passes it to Lifecycle.setConfiguration: type com.google, identifier from the lifecycle id, this
 * email as username, and the returned token as password.
 */
package com.ixtevio.kwiltkit.session;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.kwiltserver.accounts.BaseCreateSession;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import java.util.Properties;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateGoogleSession extends BaseCreateSession {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/google/sessions";


    protected String email;
    protected String token;

    public CreateGoogleSession(String email, String token) {
        super(ENDPOINT_SUBPATH, "POST");
        this.email = email;
        this.token = token;
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {

        Document requestBodyDocument = KwiltServerXML.createXmlDocument();

//        <session>
//          <access_tokens>
//          <access_token name="authorization_code" value="xxxxxxxxxxxxxxxxxx" />
//          </access_tokens>
//        </session>

        Element accessTokenElement = requestBodyDocument.createElement("access_token");
        // The name is authorization_code here, where the Facebook body uses access_token.
        accessTokenElement.setAttribute("name", "authorization_code");
        accessTokenElement.setAttribute("value", token);

        Element accessTokensElement = requestBodyDocument.createElement("access_tokens");
        accessTokensElement.appendChild(accessTokenElement);

        Element sessionElement = requestBodyDocument.createElement("session");
        sessionElement.appendChild(accessTokensElement);

        requestBodyDocument.appendChild(sessionElement);

        // The statistics element is added only when localPhotosCount is set.
        if (this.localPhotosCount != null) {
            Element statisticsElement = KwiltServerXML.appendElement(requestBodyDocument, sessionElement, "statistics");
            statisticsElement.setAttribute("localPhotosCount", this.localPhotosCount.toString());
        }

        String string = KwiltServerXML.getXmlString(requestBodyDocument);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, string);
    }

    /**
     * Runs after the base class has parsed the reply. The document goes back unchanged, so the
     * base class's own handling still sees the full reply.
     */
    @Override
    protected Document getResponseBodyDocument() throws KwiltServerResponseException {

        Document document = super.getResponseBodyDocument();

        // getElementsByTagName matches access_token elements at any depth, not just direct
        // children of the root.
        NodeList nodes = document.getElementsByTagName("access_token");
        if (nodes != null) {
            // A fresh Properties object is built and passed for each match. With two tokens,
            // setConfiguration is called twice, and the second call carries the second token.
            for (int i = 0; i < nodes.getLength(); i++) {
                // DOM getAttribute returns an empty string, not null, when the value attribute is
                // missing.
                String value = ((Element) nodes.item(i)).getAttribute("value");
                Properties config = new Properties();

                config.setProperty("account.type", "com.google");
                // Properties holds strings only, so opt-out is written as the text "0".
                config.setProperty("account.emailOptIn", "0");

                config.setProperty("account.identifier", Lifecycle.getInstance().getId());
                config.setProperty("account.coordinates.username", email);
                // The server's token is stored under the password key. SessionManager.login reads
                // that key and, on the default branch, passes it as the token of the next
                // CreateGoogleSession.
                config.setProperty("account.coordinates.password", value);
                config.setProperty("kwilt.theme.color", "pink");

                Lifecycle.getInstance().setConfiguration(config);
            }
        }
        return document;
    }
}
