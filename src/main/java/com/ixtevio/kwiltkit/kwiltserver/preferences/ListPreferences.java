/*
 * Fetches the account's preferences and parses the XML reply into a name-to-value map. After the
 * inherited transaction runs, parseResponseDocument requires a preferences root and reads the name
 * and value attributes of each preference child. getPreferences returns that map.
 */
package com.ixtevio.kwiltkit.kwiltserver.preferences;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ListPreferences extends KwiltServerTransaction {

	protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/preferences";

	protected HashMap<String, String> preferences;

	public ListPreferences() {
		super(ENDPOINT_SUBPATH);
	}
	
	@Override
	protected ParseStatus parseResponseDocument(Document doc)
	throws KwiltServerResponseException {
		
		ParseStatus status = super.parseResponseDocument(doc);
		if(status != ParseStatus.None) return status;
		
		// The map is replaced before validation, so a rejected response leaves it empty or partly
		// filled. Before any parse, or when the superclass returns early, the previous map
		// remains, which is null at first.
		preferences = new HashMap<String, String>();

		Element docElem = doc.getDocumentElement();

		if(!"preferences".equals(docElem.getTagName())) {
			throw new KwiltServerResponseException(
					"Invalid document element in response");
		}

		for(Element prefElam =
			KwiltServerXML.firstChildElementWithTagName(docElem, "preference");
			prefElam != null;
			prefElam =
				KwiltServerXML.nextSiblingElementWithTagName(prefElam, "preference")) {
			
			String name = KwiltServerXML.getAttributeOrNull(prefElam, "name");
			String value = KwiltServerXML.getAttributeOrNull(prefElam, "value");
			
			if(name == null) {
				throw new KwiltServerResponseException(
						"preference element missing required 'name' attribute value");
			}
			if(value == null) {
				throw new KwiltServerResponseException(
						"preference element missing required 'value' attribute value");
			}
			
			// A repeated name keeps its last value.
			preferences.put(name, value);
		}

		return ParseStatus.Completed;
	}
	
	public Map<String,String> getPreferences() {
		return preferences;
	}
}
