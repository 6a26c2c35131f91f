/*
 * Builds the OAuth session request body from the access tokens or callback address held by the
 * parent class; it overrides only body creation.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateSessionOAuth extends BaseCreateSessionOAuth {

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();
        Element session = doc.createElement("session");
        doc.appendChild(session);

        // With a null or empty token list, the body carries callbackHref when it is set and
        // otherwise at most statistics. With one or more tokens, callbackHref is not sent at all.
        if (accessTokens == null || accessTokens.size() == 0) {
            if (callbackHref != null) {
                session.setAttribute("callbackHref", callbackHref);
            }
        } else {
            Element accessTokensElem = KwiltServerXML.appendElement(doc, session, "access_tokens");
            // Each pair becomes one access_token element, with first as its name and second as its
            // value, in the list's iteration order.
            for (Pair<String, String> accessToken : accessTokens) {
                Element access_token = KwiltServerXML.appendElement(doc, accessTokensElem, "access_token");
                access_token.setAttribute("name", accessToken.first);
                access_token.setAttribute("value", accessToken.second);
            }
        }

        if (localPhotosCount != null) {
            Element statistics = KwiltServerXML.appendElement(doc, session, "statistics");
            statistics.setAttribute("localPhotosCount", localPhotosCount.toString());
        }

        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);
    }

}
