/*
 * Holds one length-limited field of a packet as UTF-8 bytes and moves it to and from a data
 * stream. On the wire a field is the FIELD marker byte, a 4-byte length, then that many bytes, so
 * 3 data bytes take 1 + 4 + 3 = 8 bytes. Values are set as a string, a UUID or an object turned
 * into JSON by Gson, and are read back the same ways. A class name read back is accepted only if
 * it names one of the listed reply types.
 */
package com.ixtevio.kwiltkit.domain.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.domain.Error;
import com.ixtevio.kwiltkit.domain.GetNetworkStatusResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxWifiResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class Field {
    private static final String TAG = RfCommInterface.class.getSimpleName() + "." + Packet.class.getSimpleName() + "." + Field.class.getSimpleName();
    /**
     * One Gson instance serves both setData(Object) and getDataObject, so objects go out and come
     * back through the same JSON mapping.
     */
    static final Gson gson = new Gson();
    // The reply types the link's callers read; a packet naming any other class is refused.
    private static final List<String> REPLY_CLASSES = Arrays.asList(Pong.class.getName(), GetRfCommProtocolVersionResponse.class.getName(),
            Error.class.getName(), ShoeboxWifiResponse.class.getName(), Boolean.class.getName(),
            ShoeboxConfigGetResponse.class.getName(), GetNetworkStatusResponse.class.getName());

    // length limits; fields outside this range are regarded as an error on read

    private int minLength;  // integer minimum length
    /**
     * Both limits are inclusive: a length equal to minLength or maxLength is accepted.
     */
    private int maxLength;  // integer maximum length

    // field data
    private byte[] data;

    Field(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    private String getDataString() {
        return new String(data, Charset.forName("UTF-8"));
    }

    UUID getDataUuid() {
        return UUID.fromString(getDataString());
    }

    /**
     * A name outside REPLY_CLASSES is refused before Class.forName, so no other class gets loaded.
     * That case and a class that cannot be found both surface as InvalidPacketException.
     */
    Class getDataClass() throws Packet.InvalidPacketException {
        try {
            if (!REPLY_CLASSES.contains(getDataString())) {
                throw new ClassNotFoundException(getDataString());
            }
            return Class.forName(getDataString());
        } catch (ClassNotFoundException e) {
            throw new Packet.InvalidPacketException("Unknown class: " + getDataString());
        }
    }

    /**
     * The limits apply to the string's char count, and the UTF-8 bytes of that string are what
     * gets stored and written.
     */
    void setData(String data) throws InvalidFieldLengthException {
        if ((data.length() > maxLength) || (data.length() < minLength)) {
            throw new InvalidFieldLengthException("String length incorrect:  " + data.length() + " (expect " + minLength + " to " + maxLength + ")");
        }
        this.data = data.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * A UUID string has 36 chars, which matches Packet's UUID limits. A length error here is only
     * logged and the data stays as before, so a field that was never set fails later in
     * writeField.
     */
    void setData(UUID uuid) {
        try {
            setData(uuid.toString());
        } catch (InvalidFieldLengthException e) {
            Log.e(TAG, "setData(uuid):  Invalid UUID string length?", e);
        }
    }

    /**
     * Serializes body to JSON through the string setter, so the length limits apply to the JSON
     * text.
     */
    void setData(Object body) throws InvalidFieldLengthException {
        setData(gson.toJson(body));
    }

    <T> T getDataObject(Class<T> tClass){
        return gson.fromJson(getDataString(), tClass);
    }

    /**
     * Reads marker, length and data in that order. The length is checked before any allocation, so
     * a negative or out-of-range length throws without reading any data.
     */
    void readField(DataInputStream dataInputStream) throws IOException, Packet.InvalidPacketException {
        byte marker = dataInputStream.readByte();
        if (marker != Packet.FIELD) {
            throw new Packet.InvalidPacketException("Expected field marker not found; mark=" + marker + ", expecting " + Packet.FIELD);
        }

        int length = dataInputStream.readInt(); // read string length

        if ((length > maxLength) || (length < minLength)) {
            // invalid length; throw an error
            throw new InvalidFieldLengthException("Field length incorrect:  " + length + " (expect " + minLength + " to " + maxLength + ")");
        }

        data = new byte[length];
        // readFully blocks until length bytes have arrived and throws EOFException if the stream
        // ends first.
        dataInputStream.readFully(data);  // should throw an EOFException
    }

    /**
     * Writes the marker, length and data layout that readField expects, with the int length
     * big-endian as DataOutputStream writes it.
     */
    void writeField(DataOutputStream dataOutputStream) throws IOException, InvalidFieldLengthException {
        if (data == null) {
            throw new InvalidFieldLengthException("Data is null");
        }

        dataOutputStream.writeByte(Packet.FIELD);  // field marker
        dataOutputStream.writeInt(data.length);    // field length
        dataOutputStream.write(data);              // field data
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if (data == null) {
            s.append("null");
        } else {
            s.append("Length: " + data.length);
            for (byte b:data) s.append((char)b);
        }
        return "Field{" +
                "maxLength=" + maxLength +
                ", minLength=" + minLength +
                "data=[" + s.toString() + "]" +
                '}';
    }

    /**
     * Extends InvalidPacketException, so code that catches packet errors also catches length
     * errors. The private constructor means only Field creates it.
     */
    static class InvalidFieldLengthException extends Packet.InvalidPacketException {
        private InvalidFieldLengthException(String detailMessage) {
            super(detailMessage);
        }
    }
}
