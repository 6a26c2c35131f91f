/*
 * Holds a map of preferences, sends it as an XML preferences document, and replaces it with the
 * server's returned preferences once the reply is parsed. Callers fill the map through
 * setPreference or setPreferences before the inherited transaction runs. getRequestBody turns each
 * entry into a preference element, and parseResponseDocument rebuilds the map from the response
 * with the same checks as ListPreferences.
 */
package com.ixtevio.kwiltkit.kwiltserver.preferences;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs a batch of preferences to save.
 */
public class SetPreferences extends KwiltServerTransaction {

	protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/preferences"; 
	
	protected HashMap<String, String> preferences;
	
	public SetPreferences() {
		super(ENDPOINT_SUBPATH);
		
		preferences = new HashMap<String, String>();
	}

	@Override
	protected RequestBody getRequestBody()
	throws KwiltServerRequestException {
		Document doc = KwiltServerXML.createXmlDocument();
		Element docElem = doc.createElement("preferences");

		// HashMap iteration order is unspecified, so the order of preference elements in the body
		// is not fixed.
		for(Map.Entry<String, String> pref : preferences.entrySet()) {
			String name = pref.getKey();
			String value = pref.getValue();

			// HashMap accepts a null key and null values, so these checks are where such entries
			// are rejected, before any XML is sent.
			if(name == null) {
				throw new KwiltServerRequestException(
						"Invalid preference name in request.");
			}

			if(value == null) {
				throw new KwiltServerRequestException(
						"Missing preference value in request.");
			}

			Element prefElem = KwiltServerXML.appendElement(
					doc,
					docElem,
					"preference");

			prefElem.setAttribute("name", name);
			prefElem.setAttribute("value", value);
		}

		doc.appendChild(docElem);

		String xmlString = KwiltServerXML.getXmlString(doc);

		return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlString);
	}
	
	@Override
	protected ParseStatus parseResponseDocument(Document doc)
	throws KwiltServerResponseException {
		
		ParseStatus status = super.parseResponseDocument(doc);
		if(status != ParseStatus.None) return status;
		
		// A new map replaces the old one, so a map returned earlier by getPreferences no longer
		// reflects this object. A rejected response leaves the new map empty or partly filled.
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
			
			preferences.put(name, value);
		}

		return ParseStatus.Completed;
	}
	
	/**
	 * Copies the entries into the existing map, so later changes to the argument are not seen. A
	 * null argument makes putAll throw NullPointerException.
	 */
	public void setPreferences(Map<String, String> preferences) {
		this.preferences.clear();
		this.preferences.putAll(preferences);
	}
	
	/**
	 * Returns the live map, so changes made through it before the transaction runs are sent in the
	 * request.
	 */
	public Map<String, String> getPreferences() {
		return preferences;
	}
	
	public String getPreference(String name) {
		return preferences.get(name);
	}
	
	public void setPreference(String name, String value) {
		preferences.put(name, value);
	}
}
