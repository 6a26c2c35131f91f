/*
 * Creates an email and password account by POSTing an XML account document, then reads back the
 * new account id. getRequestBody serialises the stored email, password, system locale and opt-in
 * flag. After the base transaction leaves the document unhandled, parseResponseDocument accepts
 * only an account root that carries an integer id.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateAccount extends KwiltServerTransaction{

	protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts";

	/**
	 * Captured once when the object is constructed; there is no setter, so every request from this
	 * object uses that value.
	 */
	protected String locale = getSystemLocale();

	protected String userName;
	protected String password;
	protected boolean emailOptIn;
	protected int accountId;

	public CreateAccount() {
		super(ENDPOINT_SUBPATH, "POST");
	}
	
	public CreateAccount(String userName, String password, boolean emailOptIn) {
		// Chaining to the no-argument constructor means the endpoint and POST method are always
		// set.
		this();
		this.userName = userName;
		this.password = password;
		this.emailOptIn = emailOptIn;
	}

	@Override
	protected RequestBody getRequestBody() throws KwiltServerRequestException {
		Document document = KwiltServerXML.createXmlDocument();

		Element accountElement = document.createElement("account");
		accountElement.setAttribute("email", userName);
		accountElement.setAttribute("password", password);
		accountElement.setAttribute("locale", locale);
		// The flag is sent as "1" or "0", not as true or false.
		accountElement.setAttribute("email_opt_in", emailOptIn ? "1" : "0");
		accountElement.setAttribute("brand", "kwiltkeys");
		document.appendChild(accountElement);

		String xml = KwiltServerXML.getXmlString(document);
		return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xml);
	}

	@Override
	protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
		ParseStatus status = super.parseResponseDocument(document);
		// Any status other than None means the base class has already dealt with the document, so
		// it is passed back unchanged.
		if (status != ParseStatus.None)
			return status;

		Element documentElement = document.getDocumentElement();
		if (!"account".equals(documentElement.getTagName())) {
			throw new KwiltServerResponseException("Invalid document element in response");
		}

		String accountIdString = KwiltServerXML.getAttributeOrNull(documentElement, "id");
		if (accountIdString == null) {
			throw new KwiltServerResponseException("Invalid or missing account id in response.");
		}

		try {
			// An id of "1234" is stored as 1234; a non-numeric or out-of-range id becomes a
			// response exception instead of a NumberFormatException.
			accountId = Integer.parseInt(accountIdString);
		}
		catch (NumberFormatException e) {
			throw new KwiltServerResponseException("Invalid account id in response.");
		}

		return ParseStatus.Completed;
	}

	public int getAccountId() {
		return accountId;
	}

	public boolean isEmailOptIn() {
		return emailOptIn;
	}

	public String getLocale() {
		return locale;
	}

	public String getPassword() {
		return password;
	}

	public String getUserName() {
		return userName;
	}
}
