/*
 * Gson model of a device's network status reply: a success flag plus data holding ethernet and
 * wifi interface details, where wifi also carries radio link details. The nested classes mirror
 * the JSON nesting, with WifiStatus reusing the interface fields of InterfaceStatus. Each toString
 * gives a readable dump for logging.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * @exclude
 */
public class GetNetworkStatusResponse {
    @Expose
    @SerializedName("data")
    private Data data;
    /**
     * Primitive field, so a missing "success" key reads as false.
     */
    @Expose
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "GetNetworkStatusResponse{" +
                "data=" + data +
                ", success=" + success +
                '}';
    }

    /**
     * Holds the "ethernet" and "wifi" objects; either is null when absent from the reply.
     */
    public static class Data {
        @Expose
        @SerializedName("ethernet")
        private InterfaceStatus ethernet;
        @Expose
        @SerializedName("wifi")
        private WifiStatus wifi;

        public InterfaceStatus getEthernet() {
            return ethernet;
        }

        public void setEthernet(InterfaceStatus ethernet) {
            this.ethernet = ethernet;
        }

        public WifiStatus getWifi() {
            return wifi;
        }

        public void setWifi(WifiStatus wifi) {
            this.wifi = wifi;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "ethernet=" + ethernet +
                    ", wifi=" + wifi +
                    '}';
        }
    }

    /**
     * Fields of one network interface, read from the keys "mac", "ip_addr", "netmask" and
     * "running"; running defaults to false when missing.
     */
    public static class InterfaceStatus {

        @Expose
        @SerializedName("mac")
        private String mac;
        @Expose
        @SerializedName("ip_addr")
        private String ipAddr;
        @Expose
        @SerializedName("netmask")
        private String netmask;
        @Expose
        @SerializedName("running")
        private boolean running;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public void setIpAddr(String ipAddr) {
            this.ipAddr = ipAddr;
        }

        public String getNetmask() {
            return netmask;
        }

        public void setNetmask(String netmask) {
            this.netmask = netmask;
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public String toString() {
            return "InterfaceStatus{" +
                    "mac='" + mac + '\'' +
                    ", ipAddr='" + ipAddr + '\'' +
                    ", netmask='" + netmask + '\'' +
                    ", running=" + running +
                    '}';
        }
    }

    /**
     * Gson also fills the inherited interface fields, so a wifi object reads the same four keys
     * plus "link".
     */
    public static class WifiStatus extends InterfaceStatus {

        @Expose
        private WifiLinkStatus link;

        public WifiLinkStatus getLink() {
            return link;
        }

        public void setLink(WifiLinkStatus link) {
            this.link = link;
        }

        /**
         * Prints the MAC address under the label "hwAddr", unlike the parent's "mac".
         */
        @Override
        public String toString() {
            return "WifiStatus{" +
                    "hwAddr='" + getMac() + '\'' +
                    ", ipAddr='" + getIpAddr() + '\'' +
                    ", netmask='" + getNetmask() + '\'' +
                    ", running=" + isRunning() +
                    ", link=" + link +
                    '}';
        }
    }

    /**
     * Radio link details whose JSON keys equal the field names; the numeric levels are Integer so
     * absent values stay null instead of 0, while a non-numeric value makes Gson throw
     * JsonSyntaxException.
     */
    public static class WifiLinkStatus {

        @Expose
        String ieee;
        @Expose
        AdapterMode mode;
        @Expose
        String rate;
        @Expose
        String frequency;
        @Expose
        String ssid;
        @Expose
        String bssid;
        @Expose
        Integer quality;
        @Expose
        Integer siglev;
        @Expose
        Integer noiselev;

        public String getIeee() {
            return ieee;
        }

        public void setIeee(String ieee) {
            this.ieee = ieee;
        }

        public AdapterMode getMode() {
            return mode;
        }

        public void setMode(AdapterMode mode) {
            this.mode = mode;
        }

        public String getRate() {
            return rate;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getBssid() {
            return bssid;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public Integer getQuality() {
            return quality;
        }

        public void setQuality(Integer quality) {
            this.quality = quality;
        }

        public Integer getSiglev() {
            return siglev;
        }

        public void setSiglev(Integer siglev) {
            this.siglev = siglev;
        }

        public Integer getNoiselev() {
            return noiselev;
        }

        public void setNoiselev(Integer noiselev) {
            this.noiselev = noiselev;
        }

        @Override
        public String toString() {
            return "WifiLinkStatus{" +
                    "ieee='" + ieee + '\'' +
                    ", mode=" + mode +
                    ", rate='" + rate + '\'' +
                    ", frequency='" + frequency + '\'' +
                    ", ssid='" + ssid + '\'' +
                    ", bssid='" + bssid + '\'' +
                    ", quality=" + quality +
                    ", siglev=" + siglev +
                    ", noiselev=" + noiselev +
                    '}';
        }


        /**
         * Gson maps the strings "AUTO", "MANAGED" and "MASTER"; any other string deserializes to
         * null rather than failing.
         */
        public enum AdapterMode {
            @SerializedName("AUTO")
            AUTO,
            @SerializedName("MANAGED")
            MANAGED,
            @SerializedName("MASTER")
            MASTER
        }
    }
}
