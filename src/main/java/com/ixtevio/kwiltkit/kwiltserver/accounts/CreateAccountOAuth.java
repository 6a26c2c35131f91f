/*
 * Asks the OAuth sessions endpoint to create an account as well as a session. The user is
 * identified by the stored access tokens or, when there are none, by a callback link. The provider
 * class name still picks the URL path. The reply is parsed by BaseCreateSessionOAuth, so it must
 * be a session document with expirable features and an account id. Locale defaults to the system
 * locale but, unlike CreateAccount, can be overridden, as can the opt-in flag and an optional
 * friendly name.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateAccountOAuth extends BaseCreateSessionOAuth {
	protected String locale = getSystemLocale();
	protected boolean emailOptIn;
	protected String friendlyName;

	public CreateAccountOAuth() {
		super();
	}

	@Override
	protected String getRequestUrl() throws KwiltServerRequestException {
		// The %s in the endpoint template needs a provider name, so building the request fails
		// early when className was never set.
		if (className == null)
			throw new KwiltServerRequestException("Invalid className for service provider.");

		String fullSubPath = String.format(baseURL, className);
		return kwiltServer.getEndpointURL(fullSubPath);
	}

	@Override
	protected RequestBody getRequestBody() throws KwiltServerRequestException {
		Document document = KwiltServerXML.createXmlDocument();

		Element sessionElement = document.createElement("session");
		sessionElement.setAttribute("locale", locale);
		sessionElement.setAttribute("email_opt_in", emailOptIn ? "1" : "0");
		sessionElement.setAttribute("brand", "kwiltkeys");
		// This attribute asks the endpoint to create the account in the same call, unlike a plain
		// session request.
		sessionElement.setAttribute("create_account", "1");

		if (friendlyName != null)
			sessionElement.setAttribute("friendly_name", friendlyName);

		// Tokens take precedence over callbackHref. With no tokens and no callbackHref, the
		// session is sent with neither.
		if (accessTokens == null || accessTokens.size() == 0) {
			if (callbackHref != null) {
				// No access tokens supplied, so send the callback link instead
				sessionElement.setAttribute("callbackHref", callbackHref);
			}
		}
		else {
			// Each pair becomes one access_token child carrying its name and value, so two pairs
			// give two elements in list order.
			Element accessTokensElement = KwiltServerXML.appendElement(document, sessionElement, "access_tokens");
			for(Pair<String,String> tokenData : accessTokens) {
				Element tokenElement = KwiltServerXML.appendElement(document, accessTokensElement, "access_token");
				tokenElement.setAttribute("name", tokenData.first);
				tokenElement.setAttribute("value", tokenData.second);
			}
		}

		// A statistics child is added only after a photo count was set through
		// setLocalPhotosCount.
		if (localPhotosCount != null) {
			KwiltServerXML.appendElement(document, sessionElement, "statistics").setAttribute("localPhotosCount", localPhotosCount.toString());
		}

		// The session becomes the document root only after all its children and attributes are in
		// place, just before serialising.
		document.appendChild(sessionElement);

		String xml = KwiltServerXML.getXmlString(document);

		return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xml);
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean isEmailOptIn() {
		return emailOptIn;
	}

	public void setEmailOptIn(boolean emailOptIn) {
		this.emailOptIn = emailOptIn;
	}
}
