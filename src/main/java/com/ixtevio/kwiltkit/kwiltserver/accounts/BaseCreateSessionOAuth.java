/*
 * Builds an OAuth session request whose URL path is chosen by a service-provider class name, and
 * parses the account id from the reply. The endpoint template is passed to the base as baseURL,
 * and getRequestUrl fills its %s with className. className must be set, directly or from a
 * MediaSourceProduct, before the request is built. Parsing first runs BaseCreateSession's session
 * and expirable-feature checks, and reads the root id only when those complete without server
 * errors.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class BaseCreateSessionOAuth extends BaseCreateSession {

	protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/%s/sessions";

	protected String className;
	protected List<Pair<String, String>> accessTokens = new ArrayList<>();
	protected String callbackHref;
	/**
	 * Stays 0 until a successful parse reads the id.
	 */
	protected int accountId;

	public BaseCreateSessionOAuth() {
		super(ENDPOINT_SUBPATH, "POST");
	}

	@Override
	protected String getRequestUrl() throws KwiltServerRequestException {
		if (className == null)
			throw new KwiltServerRequestException("Invalid className for service provider.");

		// For className "google" the path becomes
		// /4.0/rest/accounts/oauth/serviceproviders/google/sessions, which getEndpointURL turns
		// into the full URL.
		String fullSubPath = String.format(baseURL, className);
		return kwiltServer.getEndpointURL(fullSubPath);
	}

	@Override
	protected ParseStatus parseResponseDocument(Document document)
			throws KwiltServerResponseException {
		ParseStatus status = super.parseResponseDocument(document);
		// Only a fully parsed session goes on to the id lookup; None or any other status is
		// returned as it is.
		if (status != ParseStatus.Completed)
			return status;

		if (!returnedErrors()) {
			String accountIdString = KwiltServerXML.getAttributeOrNull(document.getDocumentElement(), "id");
			if (accountIdString == null) {
				throw new KwiltServerResponseException("Invalid or missing account id in response.");
			}

			try {
				// The id must be a decimal int: "42" gives 42, while "abc" or an out-of-range
				// value is reported as a response exception.
				accountId = Integer.parseInt(accountIdString);
			}
			catch (NumberFormatException e) {
				throw new KwiltServerResponseException("Invalid account id in response.");
			}
		}

		return status;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMediaSourceProduct(MediaSourceProduct product) {
		className = product.getClassName();
	}

	public List<Pair<String, String>> getAccessTokens() {
		return accessTokens;
	}

	public void setAccessTokens(List<Pair<String, String>> accessTokens) {
		// The field's list is emptied and refilled rather than replaced, so lists returned earlier
		// by getAccessTokens show the new contents.
		this.accessTokens.clear();
		this.accessTokens.addAll(accessTokens);
	}

	public void addAccessToken(String name, String value) {
		Pair<String, String> token = new Pair<>(name, value);
		accessTokens.add(token);
	}

	public String getCallbackHref() {
		return callbackHref;
	}

	public void setCallbackHref(String callbackHref) {
		this.callbackHref = callbackHref;
	}

	public int getAccountId() {
		return accountId;
	}
}
