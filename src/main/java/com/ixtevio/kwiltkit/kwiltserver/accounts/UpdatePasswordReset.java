/*
 * Builds the body of a PUT to the password_reset endpoint that sets a new password for an account
 * using a reset code. Callers fill accountId, resetCode and password through the setters.
 * getRequestBody then checks all three and writes them as attributes of a single account element,
 * serialized through KwiltServerXML into an XML request body.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdatePasswordReset extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/password_reset";

    protected Integer accountId;

    protected String resetCode;
    protected String password;

    public UpdatePasswordReset() {
        super(ENDPOINT_SUBPATH, "PUT");
    }

    /**
     * The null checks run before any attribute is set, so a missing value throws
     * KwiltServerRequestException without building a partial body. For example, accountId 42, code
     * abc and password xyz yield one account element with account="42", code="abc" and
     * password="xyz".
     */
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        RequestBody requestBody;

        Document requestDoc = KwiltServerXML.createXmlDocument();
        Element account = requestDoc.createElement("account");

        if (accountId == null) {
            throw new KwiltServerRequestException("Invalid account id in request.");
        }

        if (resetCode == null) {
            throw new KwiltServerRequestException("Invalid password reset code in request.");
        }

        if (password == null) {
            throw new KwiltServerRequestException("Invalid password in request.");
        }

        // accountId is an Integer, so it is turned into text with toString. The null check above
        // guarantees there is a value to convert.
        account.setAttribute("account", accountId.toString());
        account.setAttribute("code", resetCode);
        account.setAttribute("password", password);

        requestDoc.appendChild(account);

        String requestString = KwiltServerXML.getXmlString(requestDoc);

        requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_XML, requestString);

        return requestBody;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public String getResetCode() {
        return resetCode;
    }

    public void setResetCode(String resetCode) {
        this.resetCode = resetCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
