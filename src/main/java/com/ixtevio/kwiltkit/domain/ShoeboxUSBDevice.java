/*
 * Models a USB storage device attached to the Shoebox, together with its partitions. Plain Gson
 * fills the device fields and the partition labels, but not the partition list or the partition
 * byte counts. That is because mpartitions, and bytesFree and bytesTotal in Partition, have no
 * names matching the JSON keys partitions, bytes_free and bytes_total. ShoeboxUSBDeviceDeserilizer
 * therefore parses each element of partitions through PartitionDeserilizer, which reads both byte
 * counts as strings so that a bytes_total of false is accepted. Partition.isSdCard marks SD card
 * partitions by a leading dot in mountpoint_basename.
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
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShoeboxUSBDevice {

    @SerializedName("bytes_total")
    private long bytesTotal;

    private String vendor;

    private String product;

    private ArrayList<Partition> mpartitions;

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public ArrayList<Partition> getPartitions() {
        return mpartitions;
    }

    public void setPartitions(ArrayList<Partition> mpartitions) {
        this.mpartitions = mpartitions;
    }

    @Override
    public String toString() {
        return "ShoeboxUSBDevice{" +
                "bytesTotal=" + bytesTotal +
                ", vendor='" + vendor + '\'' +
                ", product='" + product + '\'' +
                ", mpartitions=" + mpartitions +
                '}';
    }




    //Custom deserilizer for Partition data
    public static class PartitionDeserilizer implements JsonDeserializer<Partition> {

        @Override
        public Partition deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            //Parse response as normal
            Gson gson = new Gson();

            // A fresh Gson without this adapter avoids recursion. It leaves bytesFree and
            // bytesTotal at 0 for the code below to set.
            Partition partitionBase = gson.fromJson(je, Partition.class);

            //Extract the byte counts
            JsonObject jb = je.getAsJsonObject();

            //Manually handle boolean serialization for bytes total
            String bytesFreePlaceHolder = jb.get("bytes_free").getAsString();
            // Both keys must be present, because a missing one makes get return null and
            // getAsString throw. getAsString accepts either a JSON number or the literal false.
            String bytesTotalPlaceHolder = jb.get("bytes_total").getAsString();

            // Example: bytes_total false gives total 1, free 0 and hasBytesTotal false, so any
            // free-over-total ratio comes out 0 instead of dividing by zero. Example: bytes_total
            // 1000 with bytes_free 250 gives 1000, 250 and true. Outside the false case, both
            // values must parse as longs, or parseLong throws.
            if ((bytesTotalPlaceHolder).equals("false")){
                partitionBase.setBytesTotal(1);
                partitionBase.setBytesFree(0);
                partitionBase.setHasBytesTotal(false);
            } else {
                partitionBase.setBytesTotal(Long.parseLong(bytesTotalPlaceHolder));
                partitionBase.setBytesFree(Long.parseLong(bytesFreePlaceHolder));
                partitionBase.setHasBytesTotal(true);
            }

            return partitionBase;

        }

    }


    //Custom deserilizer to build a list of partitions
    public static class ShoeboxUSBDeviceDeserilizer implements JsonDeserializer<ShoeboxUSBDevice> {

        @Override
        public ShoeboxUSBDevice deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            //Parse response as normal
            Gson gson = new Gson();

            // Same fresh-Gson pattern: it fills bytes_total, vendor and product, while mpartitions
            // stays unset until the list below is attached.
            ShoeboxUSBDevice usbDevice = gson.fromJson(je, ShoeboxUSBDevice.class);

            //Extract the partition data
            JsonObject jb = je.getAsJsonObject();
            // The device object must contain a partitions array, or jsonArray is null and size()
            // throws. An empty array gives an empty list, and partition order is kept.
            JsonArray jsonArray = jb.getAsJsonArray("partitions");

            ArrayList<Partition> list = new ArrayList<>();

            // One Gson carrying PartitionDeserilizer is built per device and reused for every
            // partition of that device.
            Gson partitionGSON = new GsonBuilder().registerTypeAdapter(Partition.class, new PartitionDeserilizer()).create();

            for(int i = 0; i < jsonArray.size(); i++){
                //Initialize the partition
                Partition partition = partitionGSON.fromJson(jsonArray.get(i), Partition.class); //Custom partition deserilizer
                list.add(partition);
            }

            //Add the partition to the response list
            usbDevice.setPartitions(list);

            return usbDevice;

        }

    }

    public static class Partition {

        @SerializedName("mountpoint_basename")
        private String mountPointBaseName; //Used to tell SD card partitions from USB ones

        //CUSTOM METHOD FOR BOTH BYTES TOTAL AND BYTES FREE
        public boolean getHasBytesTotal() {
            return hasBytesTotal;
        }

        public void setHasBytesTotal(boolean hasBytesTotal) {
            this.hasBytesTotal = hasBytesTotal;
        }

        /**
         * False only when bytes_total arrived as false, in which case the byte counts hold the 1
         * and 0 placeholders rather than real sizes.
         */
        private boolean hasBytesTotal;

        @SerializedName("custom_upload_dir")
        private String customUploadDir;

        public String getCustomUploadDir() {
            return customUploadDir;
        }

        public void setCustomUploadDir(String customUploadDir) {
            this.customUploadDir = customUploadDir;
        }

        public String getMountPointBaseName() {
            return mountPointBaseName;
        }

        public String getFileSystemType() {
            return fileSystemType;
        }

        public void setFileSystemType(String fileSystemType) {
            this.fileSystemType = fileSystemType;
        }

        @SerializedName("filesystem_type")
        private String fileSystemType;

        private long bytesFree;

        private long bytesTotal;

        @SerializedName("filesystem_label")
        private String fileSystemLabel;

        @SerializedName("partition_label")
        private String paritionLabel;

        boolean isSelected;

        public long getBytesFree() {
            return bytesFree;
        }

        public void setBytesFree(long bytesFree) {
            this.bytesFree = bytesFree;
        }

        public long getBytesTotal() {
            return bytesTotal;
        }

        public void setBytesTotal(long bytesTotal) {
            this.bytesTotal = bytesTotal;
        }

        public String getFileSystemLabel() {
            return fileSystemLabel;
        }

        public void setFileSystemLabel(String fileSystemLabel) {
            this.fileSystemLabel = fileSystemLabel;
        }

        public String getParitionLabel() {
            return paritionLabel;
        }

        public void setParitionLabel(String paritionLabel) {
            this.paritionLabel = paritionLabel;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        /**
         * A null basename counts as not an SD card. Example: ".p1" gives true and "p1" gives
         * false.
         */
        public boolean isSdCard(){
            return (mountPointBaseName != null && mountPointBaseName.startsWith("."));
        }


    }

}
