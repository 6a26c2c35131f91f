/*
 * Finds media-connect devices on the local network and emits each one as an RxJava item.
 * findNetgearStreamers and findShoeboxs send one SSDP M-SEARCH built by buildQuery and then listen
 * for UDP replies for SEARCH_DURATION. findDlinkStreamers browses DNS-SD HTTP services through
 * NsdManager instead. For each replying address, GetMediaConnectDeviceInformation fetches the
 * device details, and the product key is matched against the storage devices listed by
 * RemoteDataSync and looked up in RemoteDataSource to tell whether the device is already added.
 * All blocking work runs on the io scheduler, and the two streamer searches deliver their items on
 * the Android main thread.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Has no instance fields, so each call to a find method opens its own socket or listener and
 * shares nothing with other calls.
 */
public class DetectMediaConnectDevices
{
    /**
     * Product-key prefixes that getKwiltSteamerIcon checks to choose a device icon.
     */
    private final static String DLINK_PREFIX = "NE";
    private final static String NETGEAR_PREFIX = "ND";
    /**
     * Values of MediaConnectDeviceResponse.type that findShoeboxs accepts; any other type is
     * dropped.
     */
    public static final String NEW_KWILT_TYPE = "M";
    public static final String SHOEBOX_TYPE = "ShoeBox";
    private final static String TAG = DetectMediaConnectDevices.class.getSimpleName();
    /**
     * SSDP search-target (ST) values; each SSDP find method puts exactly one of them in its query.
     */
    private final static String KWILT_SERVICE_FILTER = "urn:kwilt-com:device:NetworkDevice:1";
    private static final String NETGEAR_SERVICE_FILTER = "urn:netgear-com:device:NetworkDevice:1";
    /**
     * Standard SSDP IPv4 multicast group and port.
     */
    private static final String HOST = "239.255.255.250";
    private static final int PORT = 1900;

    /**
     * HOST and PORT, unless the system properties kwilt.ssdp.host / kwilt.ssdp.port point the search
     * at the host's stand-in.
     */
    private static String host() {
        return System.getProperty("kwilt.ssdp.host", HOST);
    }

    /**
     * Integer.getInteger returns PORT both when kwilt.ssdp.port is unset and when its value does
     * not parse as an int.
     */
    private static int port() {
        return Integer.getInteger("kwilt.ssdp.port", PORT);
    }
    /**
     * Shown in place of the product key when the device's product key already matches a stored
     * media source.
     */
    public static final String ALREADY_CONNECTED = "Already connected";
    /**
     * Listen window in milliseconds, used as the receive-loop deadline; findNetgearStreamers also
     * uses it as the socket timeout.
     */
    public static final int SEARCH_DURATION = 5 * 1000;

    /**
     * Emits a PhotoStreamItem for each SSDP reply whose device type equals type, or for every
     * reply when type is null, and completes when the window ends. An IOException during setup or
     * sending ends the stream with onError instead.
     */
    public Observable<PhotoStreamItem> findNetgearStreamers(String type)
    {
        return Observable.<PhotoStreamItem>create(new Action1<Emitter<PhotoStreamItem>>() {
            @Override
            public void call(Emitter<PhotoStreamItem> subscriber) {
                // Declared outside the try so the finally block can close it on every exit path.
                DatagramSocket socket = null;
                try {
                    String query = buildQuery(host(), port(), NETGEAR_SERVICE_FILTER);
                    // Created unbound because SO_REUSEADDR only takes effect if it is set before
                    // bind; binding the SSDP port could otherwise fail while another socket holds
                    // it.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    // The query leaves from this port, so unicast replies addressed back to it are
                    // received on this socket.
                    socket.bind(new InetSocketAddress(port()));
                    DatagramPacket dgram = new DatagramPacket(query.getBytes(), query.length(),
                            InetAddress.getByName(host()), port());
                    // The M-SEARCH is sent once and is not repeated during the window.
                    socket.send(dgram);
                    // Each wait is capped, so the 5 s deadline ends the search when nothing more answers.
                    socket.setSoTimeout(SEARCH_DURATION);
                    // Start of the deadline: a reply received at 4.9 s is still handled, and the
                    // next check at 5 s or later ends the search.
                    long timeNow = System.currentTimeMillis();
                    while (System.currentTimeMillis() - timeNow < SEARCH_DURATION)
                    {
                        // Only the sender's address is used from each reply; the payload is not
                        // parsed.
                        byte[] buf = new byte[12];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // A timeout means the whole 5 s wait passed, so the deadline check
                            // that follows ends the loop.
                            continue;
                        }
                        // Address used both to request the device details and as the address
                        // stored in the PhotoStreamItem.
                        String senderIP = packet.getAddress().getHostAddress();
                        // Each reply starts its own detail request, and the item is emitted from
                        // that request's callback, not from this loop.
                        new GetMediaConnectDeviceInformation().execute(senderIP)
                                .subscribe(new Action1<MediaConnectDeviceResponse>() {
                                    @Override
                                    public void call(MediaConnectDeviceResponse mediaConnectDeviceResponse)
                                    {
                                        // A null type turns off filtering; otherwise the response
                                        // type must be equal, e.g. type NEW_KWILT_TYPE keeps only
                                        // responses whose type is "M".
                                        if(type==null || type.equals(mediaConnectDeviceResponse.type)) {
                                            boolean added = false;

                                            MediaSource mediaSource = null;
                                            PhotoStreamItem photoStreamItem;
                                            // The loop breaks at the first storage device whose
                                            // account holder equals the product key, so
                                            // mediaSource still refers to that match when the item
                                            // is built below.
                                            for (Long mediaSourceId : RemoteDataSync.getInstance().getStorageDevice()) {
                                                mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId);
                                                if (mediaSource.getAccountHolder().equals(mediaConnectDeviceResponse.productKey)) {
                                                    added = true;
                                                    break;
                                                }
                                            }

                                            // Added devices show ALREADY_CONNECTED instead of the
                                            // product key and carry the matched source and its
                                            // product; others carry nulls for both.
                                            if (added) {
                                                photoStreamItem = new PhotoStreamItem(
                                                        mediaConnectDeviceResponse.friendlyName, ALREADY_CONNECTED, getKwiltSteamerIcon(mediaConnectDeviceResponse.productKey), mediaSource.getProduct(), mediaSource, senderIP);
                                            } else {
                                                photoStreamItem = new PhotoStreamItem(
                                                        mediaConnectDeviceResponse.friendlyName, mediaConnectDeviceResponse.productKey, getKwiltSteamerIcon(mediaConnectDeviceResponse.productKey), null, null, senderIP);
                                            }
                                            subscriber.onNext(photoStreamItem);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // Detail-request errors are only logged, so one
                                        // unreachable device does not end the search.
                                        Log.d(GetMediaConnectDeviceInformation.class.getSimpleName(), throwable.getMessage());
                                    }
                                });
                    }
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Searches with KWILT_SERVICE_FILTER and emits a ShoeboxDiscoveryItem for each reply of type
     * SHOEBOX_TYPE or NEW_KWILT_TYPE, marked as added when checkShoeboxExisting finds its product
     * key. Only subscribeOn is set, so subscribers get items on whichever thread emits them.
     */
    public Observable<ShoeboxDiscoveryItem> findShoeboxs()
    {
        return Observable.<ShoeboxDiscoveryItem> create(new Action1<Emitter<ShoeboxDiscoveryItem>>() {
            @Override
            public void call(Emitter<ShoeboxDiscoveryItem> shoeboxDiscoveryItemEmitter) {
                DatagramSocket socket = null;
                try {
                    String query = buildQuery(host(), port(), KWILT_SERVICE_FILTER);
                    // Local port drawn uniformly from 33000 to 65000 inclusive: nextInt(32001)
                    // yields 0 to 32000, and 33000 is added. Replies come back to this port
                    // instead of the SSDP port.
                    int min = 33000;
                    int max = 65000;
                    int randomPort = new Random().nextInt((max - min) + 1) + min;
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(randomPort));

                    DatagramPacket dgram = new DatagramPacket(query.getBytes(), query.length(),
                            InetAddress.getByName(host()), port());

                    socket.send(dgram);
                    long timeNow = System.currentTimeMillis();
                    while (System.currentTimeMillis() - timeNow < SEARCH_DURATION)
                    {
                        byte[] buf = new byte[12];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        // A timeout can only fire after a 10 s wait, which is longer than the 5 s
                        // window, so after any timeout the loop check ends the search.
                        socket.setSoTimeout(10000);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e){
                            Log.d(TAG, "findShoeboxs():  Socket timeout exception, trying again instead of throwing exception.");
                            continue;
                        }
                        String senderIP = packet.getAddress().getHostAddress();
                        new GetMediaConnectDeviceInformation().execute(senderIP)
                                .subscribe(new Action1<MediaConnectDeviceResponse>() {
                                    @Override
                                    public void call(MediaConnectDeviceResponse mediaConnectDeviceResponse)
                                    {
                                        // Replies from devices of any other type are ignored.
                                        if(mediaConnectDeviceResponse.type.equals(SHOEBOX_TYPE) ||
                                                mediaConnectDeviceResponse.type.equals(NEW_KWILT_TYPE)) {
                                            ShoeboxDiscoveryItem shoeboxDiscoveryItem = new ShoeboxDiscoveryItem(mediaConnectDeviceResponse.friendlyName, mediaConnectDeviceResponse.productKey, senderIP);
                                            // The item is still emitted when the device is already
                                            // stored; only its added flag differs.
                                            if (checkShoeboxExisting(mediaConnectDeviceResponse.productKey)) {
                                                shoeboxDiscoveryItem.setAdded(true);
                                            }
                                            shoeboxDiscoveryItemEmitter.onNext(shoeboxDiscoveryItem);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        Log.d(GetMediaConnectDeviceInformation.class.getSimpleName(), throwable.getMessage());
                                    }
                                });
                    }
                    shoeboxDiscoveryItemEmitter.onCompleted();
                } catch (Exception e) {
                    shoeboxDiscoveryItemEmitter.onError(e);
                } finally {

                    if (socket != null) {
                        socket.close();
                    }
                    shoeboxDiscoveryItemEmitter.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io());
    }


    /**
     * Returns true at the first stored storage device whose account holder equals productKey. Null
     * ids and null account holders are skipped, and an empty device list gives false.
     */
    private boolean checkShoeboxExisting(String productKey)
    {
        RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
        RemoteDataSource remoteDataSource = RemoteDataSource.getInstance();
        for(Long storageDeviceId : remoteDataSync.getStorageDevice())
        {
            if(storageDeviceId!=null) {
                MediaSource mediaSource = remoteDataSource.getMediaSourceById(storageDeviceId);
                if (mediaSource.getAccountHolder()!=null && mediaSource.getAccountHolder().equals(productKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Browses DNS-SD HTTP services for 25 s, resolves those whose names match two fixed strings,
     * and emits a PhotoStreamItem only for devices whose product key matches no stored storage
     * device. It uses the five-argument PhotoStreamItem constructor, so no address is passed.
     */
    public Observable<PhotoStreamItem> findDlinkStreamers(Context context)
    {
        return Observable.<PhotoStreamItem> create(new Action1<Emitter<PhotoStreamItem>>() {
            @Override
            public void call(Emitter<PhotoStreamItem> subscriber)
            {
                // Needs a Context that can supply the NSD system service; both listeners below
                // capture this manager.
                NsdManager mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                // Turns a found service into its host address, then requests that host's device
                // details by IP, as the SSDP searches do.
                NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {

                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
                    {
                        Log.e("findDlinkStreamers", "Resolve failed" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo)
                    {
                        Log.v("findDlinkStreamers", "Resolve Succeeded. " + serviceInfo);
                        InetAddress host = serviceInfo.getHost();
                        new GetMediaConnectDeviceInformation().execute(host.getHostAddress())
                                .subscribe(new Action1<MediaConnectDeviceResponse>() {
                                    @Override
                                    public void call(MediaConnectDeviceResponse mediaConnectDeviceResponse)
                                    {
                                        boolean added = false;
                                        // This loop has no break, so it checks every stored
                                        // device; all that is kept is whether any of them matched.
                                        for(Long mediaSourceId : RemoteDataSync.getInstance().getStorageDevice())
                                        {
                                            MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId);
                                            if(mediaSource.getAccountHolder().equals(mediaConnectDeviceResponse.productKey))
                                            {
                                                added = true;
                                            }
                                        }


                                        // Already-added devices are skipped here, whereas
                                        // findNetgearStreamers shows them as connected.
                                        if(!added) {
                                            PhotoStreamItem photoStreamItem = new PhotoStreamItem(mediaConnectDeviceResponse.friendlyName, mediaConnectDeviceResponse.productKey, getKwiltSteamerIcon(mediaConnectDeviceResponse.productKey), null, null);
                                            subscriber.onNext(photoStreamItem);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        Log.d(GetMediaConnectDeviceInformation.class.getSimpleName(), throwable.getMessage());
                                    }
                                });
                    }
                };
                // Receives discovery events; only onServiceFound acts, and the other callbacks
                // only log.
                NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener()
                {
                    @Override
                    public void onDiscoveryStarted(String regType) {
                        Log.v("findDlinkStreamers", "Service discovery started");
                    }

                    @Override
                    public void onServiceFound(NsdServiceInfo service) {
                        Log.v("findDlinkStreamers", "Service discovery success " + service);
                        String serviceType = service.getServiceType();
                        // The type must equal the browsed type string exactly, trailing dot
                        // included.
                        if (!serviceType.equals("_http._tcp.")) {
                            Log.d("findDlinkStreamers", "Unknown Service Type: " + serviceType);
                        } else if (service.getServiceName().startsWith("D-Link") && service.getServiceName().endsWith("Configuration Utility")) {
                            mNsdManager.resolveService(service, mResolveListener);
                        }
                    }

                    @Override
                    public void onServiceLost(NsdServiceInfo service) {
                        Log.v("findDlinkStreamers", "service lost" + service);
                    }

                    @Override
                    public void onDiscoveryStopped(String serviceType) {
                        Log.v("findDlinkStreamers", "Discovery stopped: " + serviceType);
                    }

                    @Override
                    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                        Log.e("findDlinkStreamers", "Start Discovery failed: Error code:" + errorCode);
                    }

                    @Override
                    public void onStopDiscoveryFailed(String serviceType, int errorCode)
                    {
                        Log.e("findDlinkStreamers", "Stop Discovery failed: Error code:" + errorCode);
                    }
                };

                // Returns at once; services are reported to mDiscoveryListener until discovery is
                // stopped by the timer below.
                mNsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);

                // A 25 s timer, running on delay's default computation scheduler, stops discovery
                // with the same listener instance and then completes the stream. The emitted value
                // 25000 is not read.
                Observable.just(25000).delay(25000, TimeUnit.MILLISECONDS)
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer)
                            {
                                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                                subscriber.onCompleted();
                            }
                        });

            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private String buildQuery(String host, int port, String st)
    {
        return String.format(
                "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: %s:%s\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "CACHE-CONTROL: max-age=1000\r\n" +
                        "MX: 5\r\n" +
                        "ST: %s\r\n" +
                        "",
                host,
                port,
                st);
    }

    /**
     * Picks a drawable by product-key prefix, checking NETGEAR_PREFIX before DLINK_PREFIX. For
     * example, a key starting with "NE" gets vc_stream_dlink, and a key matching neither prefix
     * gets vc_icon_stream.
     */
    private int getKwiltSteamerIcon(String productKey) {
        if (productKey.startsWith(NETGEAR_PREFIX))
            return R.drawable.vc_stream_netgear;
        else if(productKey.startsWith(DLINK_PREFIX))
            return R.drawable.vc_stream_dlink;
        else
            return R.drawable.vc_icon_stream;
    }

}
