/*
 * Sends a list of name/value preference pairs to the account's preferences endpoint with PUT, as
 * an XML body built in getRequestBody.
 */
package com.ixtevio.kwiltkit.kwiltserver.preferences;

import androidx.core.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SavePreferences extends KwiltServerTransaction {
    private static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/preferences";
    /**
     * The list is kept by reference, so changes the caller makes to it before the body is built
     * are sent.
     */
    private ArrayList<Pair<String, String>> preferences;

    public SavePreferences(ArrayList<Pair<String, String>> preferences) {
        super(ENDPOINT_SUBPATH, "PUT");
        this.preferences = preferences;
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();

        Element docElem = doc.createElement("preferences");

        // A null or empty list still sends an empty preferences root. Pairs are written in list
        // order, and duplicate names become separate elements.
        if (this.preferences != null && this.preferences.size() != 0) {
            for (Pair<String, String> preference : preferences) {
                Element prefElem = KwiltServerXML.appendElement(
                        doc,
                        docElem,
                        "preference");

                prefElem.setAttribute("name", preference.first);
                prefElem.setAttribute("value", preference.second);
            }
        }

        doc.appendChild(docElem);

        String xmlString = KwiltServerXML.getXmlString(doc);

        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlString);
    }
}
