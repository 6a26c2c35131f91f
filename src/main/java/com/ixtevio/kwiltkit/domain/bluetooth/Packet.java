/*
 * Frames one message for the link as a START byte, three fields and an END byte: the payload's
 * Java class name, a request-response UUID and the payload's JSON. One constructor builds a packet
 * from an object and a UUID for writePacket. The other reads a packet from a stream whose START
 * byte was already consumed, because readPacket begins at a field marker. getBody rebuilds the
 * payload by parsing the JSON into the class named in the first field.
 */
package com.ixtevio.kwiltkit.domain.bluetooth;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

class Packet {
    public static String TAG = RfCommInterface.class.getSimpleName() + "." + Packet.class.getSimpleName();

    // length limits; other lengths cause an assumed-failed read
    private static final int CLASSNAME_MAX_LENGTH = 256;
    private static final int CLASSNAME_MIN_LENGTH = 10;
    /**
     * Length of a UUID's canonical string, 36, taken from a sample UUID; the UUID field must be
     * exactly this long.
     */
    private static final int UUID_STRING_LENGTH = UUID.randomUUID().toString().length();

    // packet field markers

    static final byte START = -1;  // 0xFF
    /**
     * The three markers are distinct bytes, so a marker in the wrong place fails the equality
     * checks in readField and readPacket.
     */
    static final byte FIELD = -2;  // 0xFE
    static final byte END = -3;    // 0xFD

    // JSON converter

    static final Gson gson = new Gson();

    // packet content

    private Field className; // the java-encoded string of the class to instantiate
    private Field rrUuid;    // the request-response UUID string
    private Field body;      // the field's body data (JSON)

    // constructors

    public Packet(DataInputStream dataInputStream) throws InvalidPacketException, IOException {
        className = new Field(CLASSNAME_MIN_LENGTH, CLASSNAME_MAX_LENGTH);
        rrUuid = new Field(UUID_STRING_LENGTH, UUID_STRING_LENGTH);
        // Body JSON may be any length from 1 up to Integer.MAX_VALUE bytes.
        body = new Field(1, Integer.MAX_VALUE);
        readPacket(dataInputStream);
    }

    public Packet(Object object, UUID uuid) throws Field.InvalidFieldLengthException {
        className = new Field(CLASSNAME_MIN_LENGTH, CLASSNAME_MAX_LENGTH);
        rrUuid = new Field(UUID_STRING_LENGTH, UUID_STRING_LENGTH);
        body = new Field(1, Integer.MAX_VALUE);
        // The runtime class name must be 10 to 256 chars; a shorter or longer name throws
        // InvalidFieldLengthException here.
        className.setData(object.getClass().getName());
        rrUuid.setData(uuid);
        body.setData(object);
    }

    // instance methods

    public void readPacket(DataInputStream dataInputStream) throws InvalidPacketException, IOException {
        className.readField(dataInputStream);
        rrUuid.readField(dataInputStream);
        body.readField(dataInputStream);

        // The END byte is checked here, so a successful read leaves the stream just past this
        // packet.
        if (dataInputStream.readByte() != END) {
            throw new InvalidPacketException("Expected packet end marker not found");
        }
    }

    public void writePacket(DataOutputStream dataOutputStream) throws Field.InvalidFieldLengthException, IOException {
        // Wire order is START, className, rrUuid, body, END; writeField throws if any field was
        // never set.
        dataOutputStream.writeByte(START);     // packet start marker
        className.writeField(dataOutputStream);
        rrUuid.writeField(dataOutputStream);
        body.writeField(dataOutputStream);
        dataOutputStream.writeByte(END);       // packet end marker
    }

    @Override
    public String toString() {
        return "Packet{" +
                "className=" + className +
                ", rrUuid=" + rrUuid +
                ", body=" + body +
                '}';
    }

    public UUID getRrUuid() {
        return rrUuid.getDataUuid();
    }

    public Object getBody() throws InvalidPacketException {
        // The class named in className must be in Field's reply list, so request types such as
        // GetShoeboxWifiRequest cannot be decoded here.
        return body.getDataObject(className.getDataClass());
    }

    // inner classes

    public static class InvalidPacketException extends Exception {
        public InvalidPacketException(String detailMessage) {
            super(detailMessage);
        }
    }
}
