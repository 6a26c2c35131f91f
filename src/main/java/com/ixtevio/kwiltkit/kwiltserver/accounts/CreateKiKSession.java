/*
 * Builds the XML body for a Kik-backed session request and, once the server answers, copies each
 * returned access token into the app-wide Lifecycle configuration. The constructor only stores the
 * three credentials. getRequestBody chooses between the stored account token and the username plus
 * signed-data pair. getResponseBodyDocument post-processes the document the parent has parsed and
 * then returns it unchanged. The response step reads the identifier and user name from the current
 * Lifecycle instance, so those values end up in every configuration it writes.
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
 * when the user authenticated with the KiK auth service
 */
public class CreateKiKSession extends BaseCreateSession {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/kik/sessions";

    protected String username;
    protected String signedData;
    protected String accesstoken;

    public CreateKiKSession(String username, String signedData, String accesstoken) {
        super(ENDPOINT_SUBPATH, "POST");
        this.username = username;
        this.signedData = signedData;
        this.accesstoken = accesstoken;
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();
        Element accessTokens = doc.createElement("access_tokens");
        // A missing token, or the marker "INVALID" in any letter case such as "invalid", falls
        // back to sending two tokens, username and signed_data. Any other value is sent alone as
        // account_token.
        if( accesstoken == null || accesstoken.equalsIgnoreCase("INVALID") ){
            Element access_token = doc.createElement("access_token");
            access_token.setAttribute("name", "username");
            access_token.setAttribute("value", username);
            Element secondAccess_token = doc.createElement("access_token");
            secondAccess_token.setAttribute("name", "signed_data");
            secondAccess_token.setAttribute("value", signedData);
            accessTokens.appendChild(access_token);
            accessTokens.appendChild(secondAccess_token);
        }else {
            Element access_token = doc.createElement("access_token");
            access_token.setAttribute("name", "account_token");
            access_token.setAttribute("value", accesstoken);
            accessTokens.appendChild(access_token);
        }

        Element session = doc.createElement("session");

        session.appendChild(accessTokens);
        doc.appendChild(session);

        // The statistics child is added only when the inherited localPhotosCount has been set, and
        // it is placed after access_tokens inside session.
        if (localPhotosCount != null) {
            Element statistics = KwiltServerXML.appendElement(doc, session, "statistics");
            statistics.setAttribute("localPhotosCount", localPhotosCount.toString());
        }
        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);

    }
    @Override
    protected Document getResponseBodyDocument() throws KwiltServerResponseException {
        Document doc =  super.getResponseBodyDocument();
        // Every access_token element anywhere in the response is matched, not only direct children
        // of the root. Each match builds a fresh Properties and calls setConfiguration, so with
        // two tokens it is called twice and the last call carries the second token's value, stored
        // both as password and as accesstoken.
        NodeList accessTokensList = doc.getElementsByTagName("access_token");
        if (accessTokensList != null) {
            for (int i = 0; i < accessTokensList.getLength(); i++) {
                Element node = (Element) accessTokensList.item(i);
                String value = node.getAttribute("value");
                Properties configuration = new Properties();
                configuration.setProperty("account.type", "com.kik");
                configuration.setProperty("account.emailOptIn", "0");
                configuration.setProperty("account.identifier", Lifecycle.getInstance().getId());
                configuration.setProperty("account.coordinates.username", Lifecycle.getInstance().getUserName());
                configuration.setProperty("account.coordinates.password", value);
                configuration.setProperty("account.coordinates.accesstoken", value);
                configuration.setProperty("kwilt.theme.color", "pink");
                Lifecycle.getInstance().setConfiguration(configuration);

            }
        }
        return doc;
    }
}
