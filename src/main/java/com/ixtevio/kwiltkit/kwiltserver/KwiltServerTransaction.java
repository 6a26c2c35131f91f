package com.ixtevio.kwiltkit.kwiltserver;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One call to the cloud server. {@link #run()} builds the request from the endpoint path, the method
 * and {@link #getRequestBody()}, sends it synchronously (call it off the main thread), checks the
 * HTTP status, reads the XML answer and hands it to {@link #parseResponseDocument(Document)}.
 * Errors the server reports ({@code <error code="…" message="…" details="…"/>}, alone or inside
 * {@code <errors>}) and HTTP error statuses are collected for {@link #returnedErrors()}; a request
 * that cannot be sent or an answer that cannot be read makes run() throw.
 */
public abstract class KwiltServerTransaction {

    /**
     * How far a parsing step got: None leaves the answer to the caller (the subclass), Completed
     * means it was dealt with, Failed means the HTTP status is an error.
     */
    public enum ParseStatus { None, Completed, Failed }

    protected static final MediaType MEDIA_TYPE_APPLICATION_XML = MediaType.parse("application/xml; charset=utf-8");

    /** Format of the server's timestamps, in UTC. */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    protected KwiltServer kwiltServer;
    /** The endpoint path; subclasses fill its String.format arguments in getRequestUrl(). */
    protected String baseURL;
    /** The HTTP method; null takes POST when there is a body and GET otherwise. */
    protected String method;
    protected int httpStatusCode;
    protected Response response;

    private String responseBody;
    private final List<KwiltServerError> errors = new ArrayList<>();
    private KwiltServerTransactionException exception;

    public KwiltServerTransaction(String baseURL) {
        this(baseURL, null);
    }

    public KwiltServerTransaction(String baseURL, String method) {
        this(KwiltServer.getActiveServer(), baseURL, method);
    }

    public KwiltServerTransaction(KwiltServer kwiltServer, String baseURL, String method) {
        this.kwiltServer = kwiltServer;
        this.baseURL = baseURL;
        this.method = method;
    }

    /**
     * Sends the request and parses the answer.
     *
     * @throws KwiltServerTransactionException when the request cannot be built or sent, or a
     *                                         successful answer cannot be read
     */
    public void run() throws KwiltServerTransactionException {
        try {
            Request request = getRequestBuilder().build();
            try (Response sent = kwiltServer.getHttpClient().newCall(request).execute()) {
                response = sent;
                responseBody = sent.body() == null ? "" : sent.body().string();

                ParseStatus status = parseResponseStatus();
                parseResponseHeaders();

                Document document = null;
                if (!responseBody.trim().isEmpty()) {
                    try {
                        document = getResponseBodyDocument();
                    } catch (KwiltServerResponseException e) {
                        // An error status with an unreadable body is reported as the HTTP error.
                        if (status == ParseStatus.Completed) {
                            throw e;
                        }
                    }
                }

                if (status == ParseStatus.Completed) {
                    if (document != null) {
                        parseResponseDocument(document);
                    }
                } else {
                    if (document != null) {
                        parseErrors(document.getDocumentElement());
                    }
                    if (errors.isEmpty()) {
                        errors.add(new KwiltServerError(httpStatusCode, "HTTP " + httpStatusCode + " " + sent.message()));
                    }
                }
            }
        } catch (IOException e) {
            exception = new KwiltServerTransactionException("Request failed: " + e);
            exception.initCause(e);
            throw exception;
        } catch (KwiltServerTransactionException e) {
            exception = e;
            throw e;
        }
    }

    /**
     * The URL to call: a path on the server (resolved with {@link KwiltServer#getEndpointURL}) or a
     * full URL. By default the endpoint path itself.
     */
    protected String getRequestUrl() throws KwiltServerRequestException {
        return baseURL;
    }

    /** The request body; null for none. */
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        return null;
    }

    protected Request.Builder getRequestBuilder() throws KwiltServerRequestException {
        String url = getRequestUrl();
        if (!url.contains("://")) {
            url = kwiltServer.getEndpointURL(url);
        }
        RequestBody body = getRequestBody();
        String requestMethod = method != null ? method : body != null ? "POST" : "GET";
        return new Request.Builder()
                .url(url)
                .method(requestMethod, body)
                .header("Accept", "application/xml");
    }

    /**
     * Records the HTTP status; Completed for a 2xx status, Failed otherwise.
     */
    protected ParseStatus parseResponseStatus() throws KwiltServerResponseException {
        httpStatusCode = response.code();
        return response.isSuccessful() ? ParseStatus.Completed : ParseStatus.Failed;
    }

    /** Hook for reading response headers; the base reads none. */
    protected ParseStatus parseResponseHeaders() throws KwiltServerResponseException {
        return ParseStatus.Completed;
    }

    protected Document getResponseBodyDocument() throws KwiltServerResponseException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(new InputSource(new StringReader(responseBody)));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new KwiltServerResponseException("Unreadable response document: " + e.getMessage());
        }
    }

    /**
     * Records the errors of an error document and returns Completed; returns None for any other
     * document, which the subclass then reads.
     */
    protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
        return parseErrors(document.getDocumentElement()) ? ParseStatus.Completed : ParseStatus.None;
    }

    private boolean parseErrors(Element root) {
        if ("error".equals(root.getTagName())) {
            errors.add(toError(root));
            return true;
        }
        if (!"errors".equals(root.getTagName())) {
            return false;
        }
        for (Element element = KwiltServerXML.firstChildElementWithTagName(root, "error"); element != null;
             element = KwiltServerXML.nextSiblingElementWithTagName(element, "error")) {
            errors.add(toError(element));
        }
        return true;
    }

    private KwiltServerError toError(Element element) {
        int code;
        try {
            code = Integer.parseInt(KwiltServerXML.getAttributeOrDefault(element, "code", "0"));
        } catch (NumberFormatException e) {
            code = 0;
        }
        return new KwiltServerError(code, KwiltServerXML.getAttributeOrNull(element, "message"),
                KwiltServerXML.getAttributeOrNull(element, "details"));
    }

    public boolean returnedErrors() {
        return !errors.isEmpty();
    }

    public KwiltServerError getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    /** The first error's code, or 0 when there is none. */
    public int getFirstErrorCode() {
        return errors.isEmpty() ? 0 : errors.get(0).code;
    }

    public boolean threwException() {
        return exception != null;
    }

    /** The device's locale as the server takes it, e.g. "en_US". */
    protected static String getSystemLocale() {
        return Locale.getDefault().toString();
    }

    /** Parses a server timestamp, e.g. "2024-03-01T12:30:00Z". */
    protected Date parseTimestamp(String timestamp) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(timestamp);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + (method != null ? method + " " : "") + baseURL
                + ", httpStatusCode=" + httpStatusCode + ", errors=" + errors + "}";
    }
}
