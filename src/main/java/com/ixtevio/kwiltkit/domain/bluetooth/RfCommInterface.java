package com.ixtevio.kwiltkit.domain.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Interface class for interacting with bluetooth interface over the kwilt protocol.
 *
 * Packets can be written with writeObject and read with readPacketBlocking or the blocking/nonblocking
 * readResponse methods.  It's also possible to use a NewPacketReceiver to be notified whenever a new
 * object is received.
 */

public class RfCommInterface {

    /**
     * Service record UUID used by the reader thread to open the RFCOMM socket; the peer must
     * advertise the same value.
     */
    public static final UUID UUID_KWILT_DEVICE = UUID.fromString("e8f3f3cc-82ea-11e9-9afe-d3ea1432646a");
    public static final String SERVICE_NAME = "KwiltSetup";

    public interface InterfaceClosedReceiver {        void onInterfaceClosed(RfCommInterface iface);    }
    public interface InterfaceConnectedReceiver {        void onInterfaceConnected(RfCommInterface iface);    }
    /**
     * rrUUID is the id the packet was queued under in writeObject. Called on the reader thread;
     * exceptions it throws are logged and dropped.
     */
    public interface NewPacketReceiver {        void onNewPacket(RfCommInterface iface, UUID rrUUID, Object packet);    }


    private final InterfaceClosedReceiver interfaceClosedReceiver;
    private final NewPacketReceiver newPacketReceiver;
    private final InterfaceConnectedReceiver interfaceConnectedReceiver;
    private final boolean isUserDevice;
    private final String TAG = "KWILT-" + RfCommInterface.class.getSimpleName();
    private Thread readerThread, writerThread;
    /**
     * deviceMutex guards device, sockMutex guards sock. Callbacks are always invoked outside
     * sockMutex.
     */
    private final Object deviceMutex = new Object();
    private final Object sockMutex = new Object();
    // If there isn't a receiver for responses, these are places where they'll be stored until requested by the user.
    private final LinkedHashMap<UUID, Object> inputPackets = new LinkedHashMap<>();
    // These are packets waiting to be written.
    private final LinkedHashMap<UUID, Object> outputPackets = new LinkedHashMap<>();
    private BluetoothSocket sock;
    private BluetoothDevice device;
    private boolean disconnected = false;
    private static final int MAX_PACKET_DEBUG_LOG_BUFFER = 512; // Each invalid packet can clog up the logcat with arbitrary bytes.


    /**
     * Any receiver may be null. With a NewPacketReceiver, every incoming packet goes only to it,
     * so readResponse and readPacketBlocking never see any packet.
     */
    public RfCommInterface(boolean isUserDevice, InterfaceConnectedReceiver interfaceConnectedReceiver, InterfaceClosedReceiver interfaceClosedReceiver, NewPacketReceiver newPacketReceiver) {
        this.interfaceClosedReceiver = interfaceClosedReceiver;
        this.newPacketReceiver = newPacketReceiver;
        this.interfaceConnectedReceiver = interfaceConnectedReceiver;
        this.isUserDevice = isUserDevice;
    }


    /**
     * Uses an existing bluetooth socket for this interface's communication
     */
    public void connectTo(BluetoothSocket sock) {

        synchronized (deviceMutex) {
            device = null;
        }

        // One socket per interface: a second connectTo throws until closeSock has cleared it.
        synchronized (sockMutex) {
            if (this.sock != null) {
                throw new RuntimeException("Socket already connected");
            }
            this.sock = sock;
        }

        // The reader thread uses this socket as is when it is already connected.
        startReaderThread();

    }

    /**
     * Connects interface to a bluetooth device
     */

    public void connectTo(BluetoothDevice device) {

        if (this.device != null) {
            throw new RuntimeException("Bluetooth device already connected");
        }

        synchronized (deviceMutex) {
            this.device = device;
        }

        startReaderThread();
    }


    /**
     * If a reader is still alive, no second one is started.
     */
    private void startReaderThread() {
        // Start up reader thread
        if (readerThread != null && readerThread.isAlive()) {
            Log.w(TAG, "startReaderThread():  Thread already running");
        } else {
            readerThread = new Thread(runConnectAndRunReaderThread, "RfCommInterface::ReaderThread");
            readerThread.start();
        }
    }

    private void startWriterThread() {

        if (writerThread != null && writerThread.isAlive()) {
            Log.w(TAG, "startWriterThread():  Thread already running");
        } else {
            writerThread = new Thread(runWriterThread, "RfCommInterface::WriterThread");
            writerThread.start();
        }

    }

    /**
     * Both threads call this on exit. Only the call that finds a socket fires the closed callback,
     * so it fires once per socket. sock is cleared even if close() throws.
     */
    private void closeSock() {
        boolean closed = false;
        synchronized(sockMutex) {
            try {
                if (sock != null) {
                    closed = true;
                    sock.close();
                }
            } catch (Exception ex) {
                Log.w(TAG, Thread.currentThread().getName() + ".closeSock(): Failed to close socket", ex);
            } finally {
                sock = null;
            }
        }

        if (closed) {
            onInterfaceClosed();
        }
    }


    private void onInterfaceClosed() {
        try {
            if (interfaceClosedReceiver != null) {
                interfaceClosedReceiver.onInterfaceClosed(this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onInterfaceClosed():  Caught exception thrown by listener");
        }
    }

    private void onInterfaceConnected() {
        try {
            if (interfaceConnectedReceiver != null) {
                interfaceConnectedReceiver.onInterfaceConnected(this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onInterfaceConnected():  Caught exception thrown by listener");
        }
    }

    private void onNewPacket(UUID rrUUID, Object packet) {
        try {
            if (newPacketReceiver != null) {
                newPacketReceiver.onNewPacket(this, rrUUID, packet);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onNewPacket():  Caught exception thrown by listener");
        }
    }

    /**
     * Connects if needed, starts the writer, then reads until the stream fails or destroy() is
     * called.
     */
    private Runnable runConnectAndRunReaderThread = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, Thread.currentThread().getName() + ".run():  Starting up.  Device=" + device + " Sock=" + sock);

            try {
                Log.d(TAG, Thread.currentThread().getName() + ".run():  Creating rfcomm socket with service record " + UUID_KWILT_DEVICE);
                BluetoothSocket connecting = null;
                synchronized (sockMutex) {
                    if (sock == null || !sock.isConnected()) {
                        sock = device.createInsecureRfcommSocketToServiceRecord(UUID_KWILT_DEVICE);
                        connecting = sock;
                    }
                }
                // Connects outside sockMutex so destroy() can close the socket and end the attempt.
                if (connecting != null) {
                    connecting.connect();
                }
                // The writer starts only after the socket is open, so packets queued earlier wait
                // in outputPackets.
                startWriterThread();
                onInterfaceConnected();
            } catch (IOException ex) {
                Log.e(TAG, Thread.currentThread().getName() + ".run(): Failed to connect socket", ex);
                // Fires the closed callback if a socket had been created before the failure.
                closeSock();
                return;
            }

            try {
                readPackets();
            } catch (IOException ex) {
                Log.w(TAG, Thread.currentThread().getName() + ".run(): IO Exception reading packets", ex);
            } finally {
                closeSock();
                // Wakes threads blocked in readPacketBlocking or readResponse so they can recheck
                // their exit conditions.
                synchronized (inputPackets) {
                    inputPackets.notifyAll();
                }
                // Wakes the writer so it sees the socket is gone and ends.
                synchronized (outputPackets) {
                    outputPackets.notifyAll();
                }
            }

            Log.d(TAG, Thread.currentThread().getName() + ".run(): Thread ended execution.  Parent=" + RfCommInterface.this);

        }
    };

    private Runnable runWriterThread = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, Thread.currentThread().getName() + ".run():  Starting up.  Device=" + device + " Sock=" + sock);

            try {
                writePackets();
            } catch (IOException ex) {
                Log.w(TAG, "runWriterThread.run(): IO Exception reading packets", ex);
            } finally {
                closeSock();
                Log.d(TAG, "runWriterThread.run(): Thread ended execution.  Parent=" + RfCommInterface.this);
            }


        }
    };


    private void readPackets() throws IOException {

        DataInputStream input;
        synchronized (sockMutex) {
            if (sock == null) {
                Log.w(TAG, "readPackets():  Socket is null.  Returning.");
                return;
            }
            input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        }

        while (!disconnected) {

            int i;
            StringBuilder skipped = new StringBuilder();

            // Discard bytes up to and including the 0xFF marker that precedes a packet,
            // keeping only the first few for the log.
            do {
                // readByte returns a signed byte, so the 0xFF marker reads as -1. End of stream
                // throws EOFException instead, which ends the loop through run().
                i = input.readByte();
                if (i != -1 && skipped.length() < MAX_PACKET_DEBUG_LOG_BUFFER) {
                    skipped.append((char)i);
                }
            } while (i != -1);
            if (skipped.length() > 0) {
                Log.w(TAG, "readPackets():  Skipped " + skipped.length() + " bytes: " + skipped.toString());
            }


            // Marks just after the marker so a packet that fails to parse can be rewound. The next
            // pass then searches for the next 0xFF starting inside the rejected bytes.
            input.mark(Integer.MAX_VALUE);

            try {
                Packet pkt = new Packet(input);

                // If there's a receiver, give this packet to it.  Otherwise place
                // the packet in an internal structure so the user can read it directly.
                if (newPacketReceiver != null) {
                    // Runs on the reader thread; a slow listener delays reading of later packets.
                    onNewPacket(pkt.getRrUuid(), pkt.getBody());
                } else {
                    synchronized (inputPackets) {
                        // A second packet with the same rrUUID overwrites an unread body and keeps
                        // the original queue position.
                        inputPackets.put(pkt.getRrUuid(), pkt.getBody());
                        inputPackets.notifyAll();
                    }
                }

            } catch (Packet.InvalidPacketException ex) {
                Log.w(TAG, "readPackets():  Error reading packet", ex);
                input.reset();
            }

        }

    }

    private void writePackets() throws IOException {

        Log.d(TAG, "writePackets():  Starting up.  Device=" + device + " Sock=" + sock);


        BluetoothSocket writerSock;
        synchronized (sockMutex) {
            writerSock = sock;
        }
        DataOutputStream output = new DataOutputStream(writerSock.getOutputStream());
        // Local copy of the field, refreshed under the lock on this each pass. An empty queue
        // blocks until writeObject or destroy() notifies.
        boolean disconnected = false;

        while (!disconnected) {

            Map.Entry<UUID, Object> entry = null;
            synchronized (outputPackets) {

                if (outputPackets.size() > 0) {

                    entry = outputPackets.entrySet().iterator().next();
                    // Removed under the lock and written outside it, so writeObject callers never
                    // wait on socket I/O.
                    Object content2 = outputPackets.remove(entry.getKey());
                    if (content2 != entry.getValue()) {
                        Log.w(TAG, "writePackets():  Failed to remove entry " + entry);
                    }

                } else {
                    try {
                        outputPackets.wait();
                    } catch (InterruptedException ex) {
                        // expected
                    }
                }

            }

            // Checked after an entry is taken, so an entry taken in the final pass is still
            // written.
            synchronized (this) {
                disconnected = this.disconnected;
            }
            // Also ends once the socket this writer was started with is no longer current.
            synchronized (sockMutex) {
                disconnected |= sock != writerSock;
            }

            if (entry != null) {
                try {
                    Packet pkt = new Packet(entry.getValue(), entry.getKey());
                    Log.d(TAG, "writePackets():  Writing packet.  Device=" + device + " Sock=" + sock + " Packet=" + pkt);
                    pkt.writePacket(output);
                } catch (Field.InvalidFieldLengthException ex) {
                    // The packet is dropped, not requeued.
                    Log.w(TAG, "writePackets():  Failed to write packet " + entry, ex);
                }
            }

        }


    }


    /**
     * Retrieves a packet from input queue (oldest first), null if nothing in input queue.
     */
    private Map.Entry<UUID, Object> readPacket() {
        synchronized (inputPackets) {

            if (inputPackets.entrySet().size() > 0) {
                Map.Entry<UUID, Object> entry = inputPackets.entrySet().iterator().next();
                inputPackets.remove(entry.getKey());
                return entry;

            }
        }
        return null;
    }



    /**
     * Waits up to timeoutMS for any packet and removes it from the input queue.
     * Returns null on timeout or disconnect.
     */
    public Map.Entry<UUID, Object> readPacketBlocking (Long timeoutMS) {
        // Returns the oldest queued packet, which need not be the one that woke this wait.
        long uuidWaitEndTime = System.currentTimeMillis() + timeoutMS;

        synchronized (inputPackets) {
            while (inputPackets.isEmpty()) {
                long remainingTimeout = uuidWaitEndTime - System.currentTimeMillis();
                if (remainingTimeout <= 0) {
                    break;
                }
                try {
                    inputPackets.wait(remainingTimeout);
                } catch (InterruptedException ex) {
                    // Wakeup call. Could be because a new item is in the list
                }

                if (!inputPackets.isEmpty()) {
                    break;  // wait() has returned... check if the packet has arrived.
                }

                // Check abort conditions here.
                boolean disconnected;
                synchronized (this) {
                    disconnected = this.disconnected;
                }

                if (System.currentTimeMillis() > uuidWaitEndTime || disconnected) {
                    break;
                }
            }

            // Null when the queue is still empty after a timeout or disconnect.
            return readPacket();
        }
    }


    /**
     * Attempts to get the response for a given packet. Returns null if the response isn't there.
     */
    public Object readResponse(UUID packetId) {
        synchronized (inputPackets) {
            // The response stays in the queue; repeated calls return the same object until
            // readPacket removes it.
            return inputPackets.get(packetId);
        }
    }

    /**
     * Reads the response for a given packet, blocking until it is available or the timeout has been reached.
     */
    public Object readResponse(UUID packetId, long timeoutMS) throws TimeoutException, IOException {

        // Example: timeoutMS 5000 and 3200 ms already spent give a remaining wait of 1800 ms.
        long uuidWaitEndTime = System.currentTimeMillis() + timeoutMS;

        Object response = null;
        while ((response = readResponse(packetId)) == null) {

            long remainingTimeout = uuidWaitEndTime - System.currentTimeMillis();
            if (remainingTimeout <= 0) {
                throw new TimeoutException("Timeout reading response");
            }

            synchronized (inputPackets) {

                try {
                    inputPackets.wait(remainingTimeout);
                } catch (InterruptedException ex) {
                    // Wakeup call. Could be because a new item is in the list
                }

            }

            // Check abort conditions here.
            boolean disconnected;
            synchronized (this) {
                disconnected = this.disconnected;
            }

            if (disconnected) {
                // Set only by destroy(); closing the socket alone does not end this wait before
                // the timeout.
                throw new IOException("Underlying socket disconnected while waiting for response");
            }
        }

        return response;
    }

    /**
     * Adds the give object to a queue for writing.  Returns a uuid that for the particular write that can be used to identify a response.
     */
    public UUID writeObject(Object packet) {
        // A fresh random id per write lets the reply be matched by rrUUID.
        UUID packetId = UUID.randomUUID();
        writeObject(packetId, packet);
        return packetId;
    }

    /**
     * Adds the given object to a queue for writing under the given uuid.
     */
    public void writeObject(UUID packetId, Object packet) {
        synchronized (outputPackets) {
            // Reusing a pending id replaces the queued body and keeps its place in the queue.
            outputPackets.put(packetId, packet);
            outputPackets.notifyAll();
        }
    }

    /**
     * Writes a packet and blocks until a response is received or the timeout has elapsed.
     */
    public Object writeReadResponse(Object packet, long timeoutMS) throws TimeoutException, IOException {
        UUID packetId = writeObject(packet);
        Object response = readResponse(packetId, timeoutMS);
        synchronized (inputPackets) {
            inputPackets.remove(packetId);
        }
        return response;
    }

    /**
     * Closes active socket, notifies any waiting threads, and stops reader/writer threads
     */
    public void destroy() {

        Log.d(TAG, "destroy(): Flagging disconnect, closing socket, notifying waiters.");


        synchronized (this) {
            // The flag is set before notifying, so woken waiters see it and exit.
            disconnected = true;
        }
        synchronized (inputPackets) {
            inputPackets.notifyAll();
        }
        synchronized (outputPackets) {
            outputPackets.notifyAll();
        }

        closeSock();

        // Threads are not joined; they end on their own once woken or once the socket fails.
        readerThread = null;
        writerThread = null;

    }


}
