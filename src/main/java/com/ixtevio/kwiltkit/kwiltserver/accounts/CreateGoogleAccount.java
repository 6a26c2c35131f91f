/*
 * Signs up through the google OAuth sessions endpoint by posting one refresh token, and reads the
 * new account id from the reply. The URL is fixed rather than built from a class name, and the
 * token is always labelled refresh_token. The reply must have an account root rather than a
 * session root. getRequestBody builds the XML from the innermost token element outward, and
 * parseResponseDocument runs after the base transaction and fills accountId. userName is kept and
 * exposed but is not sent.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateGoogleAccount extends KwiltServerTransaction{

	protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/google/sessions";

	/**
	 * Taken from the system once at construction and sent as the locale attribute; it cannot be
	 * changed later.
	 */
	protected String locale = getSystemLocale();

	protected String userName;
	protected String token;
	protected boolean emailOptIn;
	protected int accountId;

	public CreateGoogleAccount() {
		super(ENDPOINT_SUBPATH, "POST");
	}

	public CreateGoogleAccount(String userName, String token, boolean emailOptIn) {
		// Chaining to the no-argument constructor fixes the endpoint and POST method before the
		// fields are stored.
		this();
		this.userName = userName;
		this.token = token;
		this.emailOptIn = emailOptIn;
	}

	@Override
	protected RequestBody getRequestBody() throws KwiltServerRequestException {

		//create structure to the xml we're going to send
        /*
        <session create_account ='1' locale='en-US' email_opt_in='0' brand='kwiltkeys'>
            <access_tokens>
                <access_token name='refresh_token' value='[google refresh_token]' />
            </access_tokens>
        </session>
         */

		Document document = KwiltServerXML.createXmlDocument();

		Element accessTokenElement = document.createElement("access_token");
		// The token is sent under the name refresh_token, where the facebook variant uses
		// access_token.
		accessTokenElement.setAttribute("name", "refresh_token");
		accessTokenElement.setAttribute("value", token);

		// Only this one token element is wrapped, so the request carries exactly one token.
		Element accesTokensElement = document.createElement("access_tokens");
		accesTokensElement.appendChild(accessTokenElement);

		Element sessionElement = document.createElement("session");
		sessionElement.setAttribute("create_account", "1");
		sessionElement.setAttribute("locale", locale);
		// The opt-in flag goes out as "1" or "0".
		sessionElement.setAttribute("email_opt_in", emailOptIn ? "1" : "0");
		sessionElement.setAttribute("brand", "kwiltkeys");
		sessionElement.appendChild(accesTokensElement);

		// The session element becomes the root last, after its attributes and token list are
		// complete.
		document.appendChild(sessionElement);

		//Send the document as an XML request body
		String xml = KwiltServerXML.getXmlString(document);
		return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xml);
	}

	@Override
	protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
		ParseStatus status = super.parseResponseDocument(document);
		// Only a None status lets this method read the account; any other status is returned as it
		// is.
		if (status != ParseStatus.None)
			return status;

		Element documentElement = document.getDocumentElement();
		// An account root is required, not the session root that BaseCreateSession expects.
		if (!"account".equals(documentElement.getTagName())) {
			throw new KwiltServerResponseException("Invalid document element in response");
		}

		String accountIdString = KwiltServerXML.getAttributeOrNull(documentElement, "id");
		if (accountIdString == null) {
			throw new KwiltServerResponseException("Invalid or missing account id in response.");
		}

		try {
			// A decimal id such as "1234" is stored as 1234; a value parseInt rejects, including
			// one beyond int range, becomes a response exception.
			accountId = Integer.parseInt(accountIdString);
		}
		catch (NumberFormatException e) {
			throw new KwiltServerResponseException("Invalid account id in response.");
		}

		return ParseStatus.Completed;
	}

	/**
	 * Stays 0 until a reply has been parsed successfully.
	 */
	public int getAccountId() {
		return accountId;
	}

	public boolean isEmailOptIn() {
		return emailOptIn;
	}

	public String getLocale() {
		return locale;
	}

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}
}
