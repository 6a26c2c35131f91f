/*
 * Parses replies that carry a session document and collects their expirable features.
 * parseResponseDocument lets the base transaction look at the document first. Only when the base
 * returns None does it require a session root with an expirableFeatures child, and it then turns
 * each expirableFeature element into an ExpirableFeature added to expirableFeatures.
 * localPhotosCount is never touched by parsing; it is held for subclasses to send, as
 * CreateAccountOAuth does.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseCreateSession extends KwiltServerTransaction {

	/**
	 * Filled by parseResponseDocument; getExpirableFeatures returns this same list, not a copy.
	 */
	protected ArrayList<ExpirableFeature> expirableFeatures = new ArrayList<>();

	protected Integer localPhotosCount;

	public BaseCreateSession(String baseURL) {
		super(baseURL);
	}

	public BaseCreateSession(String baseURL, String method) {
		super(baseURL, method);
	}

	public BaseCreateSession(KwiltServer kwiltServer, String baseURL, String method) {
		super(kwiltServer, baseURL, method);
	}

	@Override
	protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
		ParseStatus status = super.parseResponseDocument(document);
		// A status other than None means the base class already finished with the document, so it
		// is returned unchanged.
		if (status != ParseStatus.None)
			return status;

		Element documentElement = document.getDocumentElement();

		if (!"session".equals(documentElement.getTagName()))
			throw new KwiltServerResponseException("Invalid document element in response");

		//
		// parse expirable features
		//
		Element expirableFeaturesElement = KwiltServerXML.firstChildElementWithTagName(documentElement, "expirableFeatures");
		if (expirableFeaturesElement == null)
			throw new KwiltServerResponseException("expirableFeatures element missing from response");

		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children.
		NodeList nodes = expirableFeaturesElement.getElementsByTagName("expirableFeature");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element featureElement = (Element) nodes.item(i);

			String serviceLevelBitAttributeValue = featureElement.getAttribute("serviceLevelBit");
			if (serviceLevelBitAttributeValue == null)
				throw new KwiltServerResponseException("expirableFeature element missing 'serviceLevelBit' attribute");

			// The attribute must be a decimal int; text that parseInt rejects throws
			// NumberFormatException rather than a response exception.
			int serviceLevelBit = Integer.parseInt(serviceLevelBitAttributeValue);

			String expirationSecondsAttributeValue = featureElement.getAttribute("expirationSeconds");

			ExpirableFeature expirableFeature;
			// An absent or empty expirationSeconds gives a feature with no date. Otherwise the
			// seconds since the epoch are multiplied by 1000L so the product is a long: 2000000000
			// becomes 2000000000000 ms, which would overflow in int arithmetic.
			if (expirationSecondsAttributeValue == null || expirationSecondsAttributeValue.length() == 0) {
				// Feature has no expiration date
				expirableFeature = new ExpirableFeature(serviceLevelBit);
			} else {
				// Expires on a certain date
				Date expirationDate = new Date(Integer.parseInt(expirationSecondsAttributeValue) * 1000L);
				expirableFeature = new ExpirableFeature(serviceLevelBit, expirationDate);
			}

			expirableFeatures.add(expirableFeature);
		}

		// Completed tells subclasses such as BaseCreateSessionOAuth that the session was parsed
		// and that they may read more from it.
		return ParseStatus.Completed;
	}

	public List<ExpirableFeature> getExpirableFeatures() {
		return expirableFeatures;
	}

	public Integer getLocalPhotosCount() { return localPhotosCount; }

	public void setLocalPhotosCount(Integer localPhotosCount) {
		this.localPhotosCount = localPhotosCount;
	}
}
