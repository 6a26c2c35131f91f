/*
 * Sends a Microsoft session request built from a single string, which is either a callback URL or
 * a refresh token. Afterwards it stores each access token in the server's reply into the Lifecycle
 * configuration. getRequestBody picks the body shape from the string's prefix.
 * getResponseBodyDocument runs after the parent has parsed the reply and returns that same
 * document.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import java.util.Properties;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Request to create a new account and/or a new KWILTserver session using an access token granted
 * when the user authenticated with the Microsoft auth service
 */
public class CreateMicrosoftSession extends BaseCreateSession {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/microsoft/sessions";

    /**
     * Must be non-null, because getRequestBody calls startsWith on it without a check.
     */
    protected String url;

    public CreateMicrosoftSession(String url) {
        super(ENDPOINT_SUBPATH, "POST");
        this.url = url;
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();
        // An https URL is a callback; anything else is treated as a refresh token
        if(url.startsWith("https://")){
            Element session = doc.createElement("session");
            session.setAttribute("callbackHref", url);
            doc.appendChild(session);
            // In both branches, statistics is added only when the inherited localPhotosCount is
            // set, and it is placed inside session.
            if (localPhotosCount != null) {
                Element statistics = KwiltServerXML.appendElement(doc, session, "statistics");
                statistics.setAttribute("localPhotosCount", localPhotosCount.toString());
            }

        }else {
            Element access_token = doc.createElement("access_token");
            access_token.setAttribute("name", "refresh_token");
            access_token.setAttribute("value", url);
            Element accessTokens = doc.createElement("access_tokens");
            accessTokens.appendChild(access_token);

            Element session = doc.createElement("session");

            session.appendChild(accessTokens);
            doc.appendChild(session);

            if (localPhotosCount != null) {
                Element statistics = KwiltServerXML.appendElement(doc, session, "statistics");
                statistics.setAttribute("localPhotosCount", localPhotosCount.toString());
            }
        }
        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);

    }

    @Override
    protected Document getResponseBodyDocument() throws KwiltServerResponseException {
        Document doc =  super.getResponseBodyDocument();
        // Each access_token found anywhere in the reply produces a fresh Properties passed to
        // setConfiguration, with the token value as the password coordinate. The identifier and
        // user name are read from the current Lifecycle instance.
        NodeList accessTokensList = doc.getElementsByTagName("access_token");
        if (accessTokensList != null) {
            for (int i = 0; i < accessTokensList.getLength(); i++) {
                Element node = (Element) accessTokensList.item(i);
                String value = node.getAttribute("value");
                Properties configuration = new Properties();
                configuration.setProperty("account.type", "com.microsoft");
                configuration.setProperty("account.emailOptIn", "0");
                configuration.setProperty("account.identifier", Lifecycle.getInstance().getId());
                configuration.setProperty("account.coordinates.username", Lifecycle.getInstance().getUserName());
                configuration.setProperty("account.coordinates.password", value);
                configuration.setProperty("kwilt.theme.color", "pink");
                Lifecycle.getInstance().setConfiguration(configuration);

            }
        }
        return doc;
    }
}
