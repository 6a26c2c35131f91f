/*
 * Lists the storage providers on the account with a GET whose query string carries the remote
 * provider classes and the device's local IP address and netmask. getRequestUrl finds the address
 * either by scanning network interfaces, when the active network is not Wi-Fi, or from the Wi-Fi
 * DHCP info, which is also the fallback when the scan finds nothing. parseResponseDocument turns
 * each storage_provider element into a StorageProvider, with an optional session, and records
 * whether the server flagged a user event. The Context given to the constructor is needed to reach
 * the connectivity and Wi-Fi system services.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListStorageProviders extends KwiltServerTransaction {
    private static final String TAG = ListStorageProviders.class.getSimpleName();
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/storageProviders";
    protected ArrayList<StorageProvider> storageProviders = new ArrayList<>();
    /**
     * Set from the response's has_user_event attribute during parsing; it stays false until a
     * response is parsed.
     */
    public boolean hasUserEvent = false;

    Context _context;

    public ListStorageProviders(Context ctx) {

        super(ENDPOINT_SUBPATH, "GET");

        _context = ctx;

    }

    public List<StorageProvider> getStorageProviders() {
        return storageProviders;
    }

    protected String getRequestUrl() throws KwiltServerRequestException {
        StringWriter sw = new StringWriter();
        sw.append(baseURL);

        sw.append("?storage_provider_classes=");
        sw.append(getStorageProviderClasses());

        String localIp, subnetMask;
        int defaultNetworkType;

        // On API 21 and above the active network decides the mode; when there is no connectivity
        // service or no active network, Wi-Fi is assumed, and older versions always assume Wi-Fi.
        if (Build.VERSION.SDK_INT >= 21) {
            final ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

            defaultNetworkType = activeNetwork != null ? activeNetwork.getType() : ConnectivityManager.TYPE_WIFI;
        }
        else {
            defaultNetworkType = ConnectivityManager.TYPE_WIFI;
        }

        if (defaultNetworkType != ConnectivityManager.TYPE_WIFI) {
            localIp = null;
            subnetMask = null;

            try {
                // The loop does not stop at the first match, so the address that wins is the last
                // qualifying one across all interfaces that are up and are neither loopback nor
                // point-to-point.
                for (NetworkInterface en : Collections.list(NetworkInterface.getNetworkInterfaces()))
                {
                    if (en.isLoopback() || en.isPointToPoint() || !en.isUp())
                        continue;

                    for (InterfaceAddress interfaceAddress : en.getInterfaceAddresses()){
                        // Requiring a broadcast address keeps this to IPv4 addresses, since
                        // InterfaceAddress returns no broadcast for IPv6.
                        if (interfaceAddress.getAddress() != null && interfaceAddress.getBroadcast() != null){
                            localIp = interfaceAddress.getAddress().getHostAddress();

                            short subnetPrefixLength = interfaceAddress.getNetworkPrefixLength();
                            int subnetMaskInt = 0;
                            // Each pass shifts the mask right, with the sign bit copied in, and
                            // sets the top bit, so prefix length n sets the top n bits; for
                            // example 24 gives 0xFFFFFF00, which is 255.255.255.0.
                            for (int i=0;i<subnetPrefixLength;i++) {
                                subnetMaskInt = (subnetMaskInt >> 1) | 0x80000000;
                            }

                            byte[] subnetMaskBytes = ByteBuffer.allocate(4).putInt(subnetMaskInt).array();
                            try {
                                subnetMask = Inet4Address.getByAddress(subnetMaskBytes).getHostAddress();
                            }
                            catch (Exception e) {
                                // If the mask can't be converted, fall back to a default mask.
                                Log.e(TAG, "getRequestUrl():  Exception converting subnet mask", e);
                                subnetMask = "255.255.255.0";
                            }
                        }
                    }

                    Log.d(TAG, "getRequestUrl():  Non-wifi detection mode.  Found IP="+localIp+" Netmask="+subnetMask);
                }
            }
            catch (SocketException ex) {
                Log.d(TAG, "getRequestUrl():  Non-wifi detection mode.  Exception while scanning for IP", ex);
            }
        }
        else {
            // In Wi-Fi mode both values stay null so that the DHCP info below is always used.
            localIp = null;
            subnetMask = null;
        }

        // Also reached when the interface scan found nothing or threw; the DHCP integers are
        // turned into dotted strings by Formatter.
        if (localIp == null || subnetMask == null) {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wm.getDhcpInfo();

            localIp = Formatter.formatIpAddress(dhcpInfo.ipAddress);
            subnetMask = Formatter.formatIpAddress(dhcpInfo.netmask); // network mask
        }

        // A zero mask, from DHCP or from a prefix length of 0, is replaced by a /24 mask so the
        // server always receives a usable netmask.
        if (subnetMask.equals("0.0.0.0")) {
            subnetMask = "255.255.255.0";
        }

        sw.append("&localip=" + localIp);
        sw.append("&netmask=" + subnetMask);
        sw.append("&user_events=1");

        Log.d(TAG, "getRequestUrl():  ip=" + localIp + " netmask=" + subnetMask);

        return sw.toString();
    }

    @Override
    protected ParseStatus parseResponseDocument(Document doc) throws
            KwiltServerResponseException {
        ParseStatus status = super.parseResponseDocument(doc);
        if (status != ParseStatus.None)
            return status;

        Element providersElement = doc.getDocumentElement();
        // The response root must be storage_providers; any other root fails the whole parse.
        if (!("storage_providers".equals(providersElement.getTagName()))) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        // user event attribute; "1" marks a user event
        String hasEventS = providersElement.getAttribute("has_user_event");
        hasUserEvent = "1".equals(hasEventS);

        // getElementsByTagName matches storage_provider elements at any depth, in document order,
        // and each match is appended to the list, which is not cleared first.
        NodeList providerElements = providersElement.getElementsByTagName("storage_provider");
        for (int index = 0; index < providerElements.getLength(); index++) {
            Element providerElement = (Element) providerElements.item(index);
            StorageProvider sp = new StorageProvider();
            sp.setId(KwiltServerXML.getAttributeOrNull(providerElement, "id"));
            sp.setProductClass(KwiltServerXML.getAttributeOrNull(providerElement, "class"));
            sp.setFriendlyName(KwiltServerXML.getAttributeOrNull(providerElement, "friendly_name"));
            sp.setHref(KwiltServerXML.getAttributeOrNull(providerElement, "href"));
            sp.setAccountHolder(KwiltServerXML.getAttributeOrNull(providerElement, "account_holder"));
            sp.setPermanentStatus(KwiltServerXML.getAttributeOrNull(providerElement, "permanent_status"));
            sp.setTemporaryStatus(KwiltServerXML.getAttributeOrNull(providerElement, "temporary_status"));
            sp.setCleared(KwiltServerXML.getAttributeOrNull(providerElement, "cleared"));
            // A missing has_sdcard_reader attribute counts as false, and any casing of "true"
            // counts as true.
            sp.setHasSdCardReader("true".equalsIgnoreCase(KwiltServerXML.getAttributeOrDefault(providerElement, "has_sdcard_reader", "false")));

            // The session is optional; only the first storage_provider_session child is read, and
            // a provider without one keeps no session.
            Element sessionElement = KwiltServerXML.firstChildElementWithTagName(providerElement, "storage_provider_session");

            if (sessionElement != null) {
                StorageProviderSession session = new StorageProviderSession();
                session.setExpiry(KwiltServerXML.getAttributeOrNull(sessionElement, "expiry"));
                session.setScheme(KwiltServerXML.getElementContent(sessionElement, "scheme"));
                session.setHost(KwiltServerXML.getElementContent(sessionElement, "host"));
                session.setPort(KwiltServerXML.getElementContent(sessionElement, "port"));
                session.setRefreshToken(KwiltServerXML.getElementContent(sessionElement, "refresh_token"));

                sp.setSession(session);
            }

            storageProviders.add(sp);
        }

        return ParseStatus.Completed;
    }

    /**
     * Joins the class names of all RemoteNetwork products with commas, leaving out one excluded
     * class; lastSeparator stays 0 until a name has been written, so there is no leading comma,
     * for example products a, b give "a,b" and an empty product list gives "".
     */
    private static String getStorageProviderClasses() {
        List<MediaSourceProduct> products = MediaSourceProduct.getAllByLocation(MediaSourceProduct.MediaSourceProductLocation.RemoteNetwork);

        int lastSeparator = 0;
        StringWriter classes = new StringWriter();
        for (MediaSourceProduct product : products) {
            // Skip dropbox
            if (!"dropbox".equals(product.getClassName())) {
                if (lastSeparator != 0) {
                    classes.append((char) lastSeparator);
                }

                lastSeparator = ',';
                classes.append(product.getClassName());
            }
        }
        return classes.toString();
    }
}
