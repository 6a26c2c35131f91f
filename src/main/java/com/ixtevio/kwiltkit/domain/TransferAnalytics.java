/*
 * A mutable record of one analytics event, sent by TransferAnalyticsService. It holds an event
 * name, an action and a platform, plus optional counters, sizes, flags and identifiers. The string
 * constants supply the usual event and action values. Every optional field is a boxed type that
 * starts as null, so a field the caller never sets stays distinct from a real zero or false.
 * Exceptions are attached through addException, which turns each Throwable into an ExceptionReport
 * holding its class name, stack trace text and message, and can walk the cause chain.
 */
package com.ixtevio.kwiltkit.domain;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class TransferAnalytics
{
    /**
     * Both event and platform default to this same value, through EVENT_ANDROID and
     * EVENT_PLATFORM, when a constructor does not override them.
     */
    public static final transient String EVENT_ANDROID = "android";
    public static final transient String EVENT_SETUP = "kwilt-setup";
    public static final transient String EVENT_COPY = "copy";
    public static final transient String EVENT_PLATFORM = "android";

    /**
     * Values for the action argument of the constructors or for setAction; the class itself
     * accepts any string.
     */
    public static final transient String ACTION_ERROR = "error";
    public static final transient String ACTION_INIT = "init";
    public static final transient String ACTION_START = "start";
    public static final transient String ACTION_FETCH_DRIVE = "fetchdrive";
    public static final transient String ACTION_CALC = "calc";
    public static final transient String ACTION_CONTINUE = "continue";

    public static final transient String ACTION_FINISH = "finish";
    /**
     * The ACTION_SETUP_ values are named for setup steps and are meant to pair with EVENT_SETUP;
     * nothing here enforces that pairing.
     */
    public static final transient String ACTION_SETUP_SUCCESS = "kwilt-success";
    public static final String ACTION_SETUP_FAILED = "failed";
    public static final transient String ACTION_SETUP_ROUTER = "router";
    public static final transient String ACTION_SETUP_NEW_WIFI_BLOCKED_A10 = "new-wifi-blocked-A10";
    public static final transient String ACTION_SETUP_NEW_WIFI = "new-wifi";
    public static final String ACTION_SETUP_ALREADY_CONNECTED_SCAN_TIMEOUT = "ac-scan-timeout";
    public static final transient String ACTION_SETUP_NEW_ALREADY_CONNECTED = "new-ac";
    public static final transient String ACTION_SETUP_NEW_ETHERNET = "new-eth";
    public static final String ACTION_SETUP_CLICKED_CANCEL = "clicked-cancel";
    public static final String ACTION_SETUP_CLICKED_HELP = "clicked-help";
    public static final String ACTION_SETUP_BLUETOOTH_NETWORKSTATUS_POLL_ERROR = "bt-nsp-error";
    public static final String ACTION_SETUP_BIND_FAILED = "bind-failed";
    public static final String ACTION_SETUP_WIFI_KWILT_DETECTED = "wifi-detected-kwilt";
    public static final String ACTION_SETUP_WIFI_ALREADY_ON_KWILT = "wifi-already-on-kwilt";
    public static final String ACTION_SETUP_WIFI_NETWORK_CHANGED_NEEDED = "wifi-net-change-needed";
    public static final String ACTION_SETUP_WIFI_COMPLETE = "wifi-complete";
    public static final String ACTION_SETUP_SENT_SSID = "ssid-sent";
    public static final String ACTION_SETUP_TEMP_WRONG_NETWORK = "join-temp-wrong-net";
    public static final String ACTION_SETUP_TEMP_RIGHT_NETWORK = "join-temp-right-net";
    public static final String ACTION_SETUP_PERM_SETTINGS_CLICKED = "join-perm-settings-clicked";
    public static final String ACTION_SETUP_PERM_RESUMED = "join-perm-resumed";
    public static final String ACTION_SETUP_PERM_WRONG_NETWORK = "join-perm-wrong-net";
    public static final String ACTION_SETUP_PERM_RIGHT_NETWORK = "join-perm-right-net";
    public static final String ACTION_SETUP_TEMP_RESUMED = "join-temp-resumed";
    public static final String ACTION_SETUP_TEMP_SETTINGS_CLICKED = "join-temp-settings-clicked";
    public static final String ACTION_SETUP_TEMP_OVERRIDE_NETWORK = "join-temp-override";
    public static final String ACTION_SETUP_PERM_WRONG_NETWORK_OVERRIDE = "join-perm-wrong-net-override";
    public static final String ACTION_SETUP_POST_DEVICE_NAME_PASSWORD_FAILED = "send-pwd-failed";
    public static final String ACTION_SETUP_NOT_LOGGED_IN = "not-logged-in";
    public static final String ACTION_SETUP_SEND_SSID_FAILED = "ssid-send-failed";
    public static final String ACTION_SETUP_GET_SSID_LIST_FAILED = "get-ssids-failed";
    public static final String ACTION_SETUP_WIFI_DISCOVERY_TIMEOUT = "wifi-disc-timeout";
    public static final String ACTION_SETUP_BLUETOOTH_NETWORKSTATUS_POLL_SUCCESS = "bt-nsp-success";
    public static final String ACTION_SETUP_WIZARD_EXISTING = "wizard-existing";
    public static final String ACTION_SETUP_WIZARD_NEW = "wizard-new";
    public static final String ACTION_SETUP_BLUETOOTH_SCAN_BEGIN = "bt-scan-begin";
    public static final String ACTION_SETUP_BLUETOOTH_NETWORKSTATUS_POLL_START = "bt-nsp-start";
    public static final String ACTION_SETUP_BLUETOOTH_SCAN_NO_PERMS = "bt-scan-noperms";
    public static final String ACTION_SETUP_BLUETOOTH_CONNECTED = "bt-connected";
    public static final String ACTION_SETUP_BLUETOOTH_NETWORKSTATUS_POLL_FAIL = "bt-nsp-fail";
    public static final String ACTION_SETUP_BLUETOOTH_WIFI_NOT_NEEDED = "bt-wifi-not-needed";
    public static final String ACTION_SETUP_GET_SSID_LIST_SUCCESS = "get-ssids-success";


    /**
     * Field defaults apply only when a constructor leaves them alone: the one-argument constructor
     * keeps both event and platform, and the three-argument one always overwrites event.
     */
    private String event = EVENT_ANDROID;
    private String action;
    private String host = null;
    /**
     * From here on the optional fields start as null and stay null until their setter runs, so a
     * reader can tell "not reported" apart from 0 or false.
     */
    private Integer deleted = null;
    private Integer completedCount = null;
    private Integer imagecount = null;
    private Integer moviecount = null;
    private Integer errorcount = null;
    private Integer skipped = null;
    private Integer totalItems = null;
    private Long totalSize = null;
    private Long sizeUploaded = null;
    private Integer offloadType = null;
    private Boolean resume = null;
    private Boolean autotransfer = null;
    private String pk = null;
    private String result = null;
    private Boolean autoTransfer = null;
    private Boolean skippedTransfered = null;
    private Integer totalItemsUploaded = null;
    private Boolean cancel = null;

    /**
     * Set by TransferAnalyticsService just before each send: the number of earlier failed sends,
     * or null when there were none.
     */
    private Integer lostAnalyticsCount = null;

    /**
     * Stays null until addException or setExceptions runs, so a record with no exceptions carries
     * no list at all.
     */
    private ArrayList<ExceptionReport> exceptions = null;

    private String platform = EVENT_PLATFORM;


    /**
     * Sets only the action; event and platform both keep their default value.
     */
    public TransferAnalytics(String action)
    {
        this.action = action;
    }

    /**
     * The event is assigned even when null, but a null platform keeps the default. For example,
     * new TransferAnalytics(EVENT_SETUP, ACTION_START, null) ends with platform equal to
     * EVENT_PLATFORM.
     */
    public TransferAnalytics(String event, String action, String platform)
    {
        this.action = action;
        this.event = event;
        if (null != platform)
            this.platform = platform;
    }

    public TransferAnalytics(String event, String action)
    {
        // Passing null here means the platform always keeps its default.
        this(event, action, null);
    }

    //region getters/setters
    public String getEvent()
    {
        return event;
    }

    public void setEvent(String event)
    {
        this.event = event;
    }

    public String getAction()
    {
        return action;
    }

    public Boolean getAutoTransfer()
    {
        return autoTransfer;
    }

    public void setAutoTransfer(Boolean autoTransfer)
    {
        this.autoTransfer = autoTransfer;
    }

    public Boolean getSkippedTransfered()
    {
        return skippedTransfered;
    }

    public void setSkippedTransfered(Boolean skippedTransfered)
    {
        this.skippedTransfered = skippedTransfered;
    }

    public Integer getTotalItemsUploaded()
    {
        return totalItemsUploaded;
    }

    public void setTotalItemsUploaded(Integer totalItemsUploaded)
    {
        this.totalItemsUploaded = totalItemsUploaded;
    }

    public String getPlatform()
    {
        return platform;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public Integer getDeleted()
    {
        return deleted;
    }

    public void setDeleted(Integer deleted)
    {
        this.deleted = deleted;
    }

    public Integer getCompletedCount()
    {
        return completedCount;
    }

    public void setCompletedCount(Integer completedCount)
    {
        this.completedCount = completedCount;
    }

    public Integer getImagecount()
    {
        return imagecount;
    }

    public void setImagecount(Integer imagecount)
    {
        this.imagecount = imagecount;
    }

    public Integer getMoviecount()
    {
        return moviecount;
    }

    public void setMoviecount(Integer moviecount)
    {
        this.moviecount = moviecount;
    }

    public Integer getErrorcount()
    {
        return errorcount;
    }

    public void setErrorcount(Integer errorcount)
    {
        this.errorcount = errorcount;
    }

    public Integer getSkipped()
    {
        return skipped;
    }

    public void setSkipped(Integer skipped)
    {
        this.skipped = skipped;
    }

    public Integer getTotalItems()
    {
        return totalItems;
    }

    public void setTotalItems(Integer totalItems)
    {
        this.totalItems = totalItems;
    }

    public Long getTotalSize()
    {
        return totalSize;
    }

    public void setTotalSize(Long totalSize)
    {
        this.totalSize = totalSize;
    }

    public Long getSizeUploaded()
    {
        return sizeUploaded;
    }

    public void setSizeUploaded(Long sizeUploaded)
    {
        this.sizeUploaded = sizeUploaded;
    }

    public Integer getOffloadType()
    {
        return offloadType;
    }

    public void setOffloadType(Integer offloadType)
    {
        this.offloadType = offloadType;
    }

    public Boolean getResume()
    {
        return resume;
    }

    public void setResume(Boolean resume)
    {
        this.resume = resume;
    }

    public Boolean getAutotransfer()
    {
        return autotransfer;
    }

    public void setAutotransfer(Boolean autotransfer)
    {
        this.autotransfer = autotransfer;
    }

    public String getPk()
    {
        return pk;
    }

    public void setPk(String pk)
    {
        this.pk = pk;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    /**
     * Same effect as setResult, but it returns this so a caller can create the record and set the
     * result in one expression.
     */
    public TransferAnalytics addResult(String result)
    {
        setResult(result);
        return this;
    }

    public ArrayList<ExceptionReport> getExceptions()
    {
        return exceptions;
    }

    public void setExceptions(ArrayList<ExceptionReport> exceptions)
    {
        this.exceptions = exceptions;
    }

    /**
     * Adds the outermost exception first and then, if includeCauses is set, each cause in turn
     * through recursion. A RuntimeException wrapping an IOException gives two entries in that
     * order. The recursion passes true, so the whole chain is added, not just one level.
     */
    public TransferAnalytics addException(Throwable exception, boolean includeCauses)
    {
        // The list is created before the null check, so a call with a null exception still leaves
        // an empty list instead of null.
        if (null == exceptions)
            exceptions = new ArrayList<>();

        if (null == exception)
            return this;

        exceptions.add(new ExceptionReport(exception));
        if (includeCauses && null != exception.getCause()) {
            addException(exception.getCause(), true);
        }

        return this;
    }

    /**
     * The one-argument form always includes causes.
     */
    public TransferAnalytics addException(Throwable exception)
    {
        return addException(exception, true);
    }

    public Boolean getCancel()
    {
        return cancel;
    }

    public void setCancel(Boolean cancel)
    {
        this.cancel = cancel;
    }

    /**
     * Stores the given value as is, with the same effect as setLostAnalyticsCount.
     */
    public void addLostAnalyticsCount(Integer lostAnalyticsCount) {
        this.lostAnalyticsCount = lostAnalyticsCount;
    }

    //endregion

    public void setAction(String action)
    {
        this.action = action;
    }

    public Integer getLostAnalyticsCount()
    {
        return lostAnalyticsCount;
    }

    public void setLostAnalyticsCount(Integer lostAnalyticsCount)
    {
        this.lostAnalyticsCount = lostAnalyticsCount;
    }

    /**
     * Used in the log line written when a send fails. The exceptions list prints through
     * ExceptionReport.toString, so each full stack trace appears inline and the text can be long.
     */
    @Override
    public String toString()
    {
        return "TransferAnalytics{" +
                "event='" + event + '\'' +
                ", action='" + action + '\'' +
                ", host='" + host + '\'' +
                ", deleted=" + deleted +
                ", completedCount=" + completedCount +
                ", imagecount=" + imagecount +
                ", moviecount=" + moviecount +
                ", errorcount=" + errorcount +
                ", skipped=" + skipped +
                ", totalItems=" + totalItems +
                ", totalSize=" + totalSize +
                ", sizeUploaded=" + sizeUploaded +
                ", offloadType=" + offloadType +
                ", resume=" + resume +
                ", autotransfer=" + autotransfer +
                ", pk='" + pk + '\'' +
                ", result='" + result + '\'' +
                ", autoTransfer=" + autoTransfer +
                ", skippedTransfered=" + skippedTransfered +
                ", totalItemsUploaded=" + totalItemsUploaded +
                ", cancel=" + cancel +
                ", exceptions=" + exceptions +
                ", platform='" + platform + '\'' +
                '}';
    }

    /**
     * A text snapshot of one Throwable, so the record carries no live exception object. The fields
     * are package-private and have setters, so a report can also be filled in or changed after it
     * is built.
     */
    public static class ExceptionReport
    {
        String eclass;
        String stacktrace;
        String message;

        /**
         * Captures exactly what printStackTrace would write to stderr, including any "Caused by"
         * sections. When addException also adds the causes as separate entries, their frames
         * appear both here and in their own reports.
         */
        private String getStackTrace(final Throwable throwable)
        {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            return sw.toString();
        }


        /**
         * getCanonicalName returns null for anonymous or local classes, and getMessage can be
         * null, so either field may be null.
         */
        public ExceptionReport(Throwable t)
        {
            eclass = t.getClass().getCanonicalName();
            stacktrace = getStackTrace(t);
            message = t.getMessage();
        }

        public String getEclass()
        {
            return eclass;
        }

        public void setEclass(String eclass)
        {
            this.eclass = eclass;
        }

        public String getStacktrace()
        {
            return stacktrace;
        }

        public void setStacktrace(String stacktrace)
        {
            this.stacktrace = stacktrace;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        @Override
        public String toString()
        {
            return "ExceptionReport{" +
                    "eclass='" + eclass + '\'' +
                    ", stacktrace='" + stacktrace + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
}
