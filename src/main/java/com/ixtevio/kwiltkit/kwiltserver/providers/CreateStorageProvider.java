/*
 * Builds the XML body for a POST that creates a storage provider on the account's storageProviders
 * endpoint. Callers set the class, name, callback, credentials and token pairs through setters
 * before the inherited transaction logic calls getRequestBody. The body is a single
 * storage_provider element whose attributes and child access_tokens elements depend on which of
 * those fields are non-null.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateStorageProvider extends KwiltServerTransaction {
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/storageProviders";
    protected String className;
    protected String friendlyName;
    protected String callbackHref;
    protected String userName;
    protected String passWord;
    /**
     * Starts as an empty list and is only cleared and refilled, never replaced, so getRequestBody
     * can call size() on it.
     */
    protected List<Pair<String, String>> accessTokens = new ArrayList<>();

    public CreateStorageProvider() {
        super(ENDPOINT_SUBPATH, "POST");
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document document = KwiltServerXML.createXmlDocument();

        Element newProviderElement = document.createElement("storage_provider");
        newProviderElement.setAttribute("class", this.className);
        if (friendlyName != null)
            newProviderElement.setAttribute("friendly_name", friendlyName);

        // Credentials are sent only when both are set, as two access_token children named email
        // and password; with only one of them set, neither is sent.
        if (this.userName != null && this.passWord != null) {
            Element accessTokensElement = KwiltServerXML.appendElement(document, newProviderElement, "access_tokens");

            Element accessTokenEmail = KwiltServerXML.appendElement(document,
                    accessTokensElement,
                    "access_token");
            accessTokenEmail.setAttribute("name", "email");
            accessTokenEmail.setAttribute("value", this.userName);

            Element accessTokenPwd = KwiltServerXML.appendElement(document,
                    accessTokensElement,
                    "access_token");
            accessTokenPwd.setAttribute("name", "password");
            accessTokenPwd.setAttribute("value", this.passWord);
        }
        // When token pairs exist they go into a further access_tokens element, so with credentials
        // also set the provider gets two access_tokens children; for example one pair (k, v) plus
        // credentials gives email, password in the first and k in the second.
        if (accessTokens != null && accessTokens.size() != 0) {
            Element accessTokensElement = KwiltServerXML.appendElement(document, newProviderElement, "access_tokens");
            for (Pair<String, String> pair : accessTokens) {
                Element accessTokenElement = KwiltServerXML.appendElement(document,
                        accessTokensElement,
                        "access_token");

                accessTokenElement.setAttribute("name", pair.first);
                accessTokenElement.setAttribute("value", pair.second);
            }
        } else {
            // callbackHref is written only when there are no token pairs; a non-empty token list
            // drops it from the body even if it was set.
            if (callbackHref != null) {
                newProviderElement.setAttribute("callbackHref", callbackHref);
            }
        }
        document.appendChild(newProviderElement);

        String xml = KwiltServerXML.getXmlString(document);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xml);
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        // The password is replaced by a fixed marker so this string can be logged, while the user
        // name and token values are printed as they are.
        return "CreateStorageProvider{" +
                "className='" + className + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", callbackHref='" + callbackHref + '\'' +
                ", userName='" + userName + '\'' +
                ", passWord='" + "<omitted from logs>" + '\'' +
                ", accessTokens=" + accessTokens +
                '}';
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMediaSourceProduct(MediaSourceProduct product) {
        this.className = product.getClassName();
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public List<Pair<String, String>> getAccessTokens() {
        return accessTokens;
    }

    /**
     * Copies the given elements into the existing list rather than keeping the caller's list;
     * passing null makes addAll throw NullPointerException after the list has already been
     * cleared.
     */
    public void setAccessTokens(List<Pair<String, String>> tokens) {
        this.accessTokens.clear();
        this.accessTokens.addAll(tokens);
    }

    public void addAccessToken(String name, String value) {
        Pair<String, String> token = new Pair<String, String>(name, value);
        this.accessTokens.add(token);
    }

    public String getCallbackHref() {
        return callbackHref;
    }

    public void setCallbackHref(String callbackHref) {
        this.callbackHref = callbackHref;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }
}
