/*
 * Models the upload-targets reply: a success flag and a list of attached USB devices. The list
 * field is named mdata while the JSON key is data, so it is filled only when the nested
 * deserializer handles the parse. That deserializer reads the flag with a plain Gson, then builds
 * each device through ShoeboxUSBDevice's own deserializer.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShoeboxGetResponse {

    private boolean success;
    private ArrayList<ShoeboxUSBDevice> mdata;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ArrayList<ShoeboxUSBDevice> getData() {
        return mdata;
    }

    public void setData(ArrayList<ShoeboxUSBDevice> mdata) {
        this.mdata = mdata;
    }

    @Override
    public String toString() {
        return "ShoeboxGetResponse{" +
                "success=" + success +
                ", mdata=" + mdata +
                '}';
    }

    public static class ShoeboxGetResponseDeserilizer implements JsonDeserializer<ShoeboxGetResponse> {

        @Override
        public ShoeboxGetResponse deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            //Parse response as normal
            Gson gson = new Gson();

            // A fresh Gson without this adapter avoids calling back into this deserializer. It
            // sets success but leaves mdata unfilled.
            ShoeboxGetResponse response = gson.fromJson(je, ShoeboxGetResponse.class);

            //Extract the device data
            JsonObject jsonObject = je.getAsJsonObject();
            // The reply must contain a data array, because a missing key makes getAsJsonArray
            // return null and the loop throw. An empty array yields an empty, non-null list, and
            // device order is kept.
            JsonArray ja = jsonObject.getAsJsonArray("data");
            ArrayList<ShoeboxUSBDevice> list = new ArrayList<>();

            Gson devicesGSON = new GsonBuilder().registerTypeAdapter(ShoeboxUSBDevice.class, new ShoeboxUSBDevice.ShoeboxUSBDeviceDeserilizer()).create();

            for(int i = 0; i < ja.size(); i++){
                //Initialize the device
                ShoeboxUSBDevice device = devicesGSON.fromJson(ja.get(i), ShoeboxUSBDevice.class);
                list.add(device);
            }

            //Add the devices to the response list
            response.setData(list);

            return response;
        }

    }
}
