package im.fir.sdk;

/**
 * Attached to a report by {@link BugHDClient#reportErrorWithCallback}; runs before the report is
 * sent and may add custom data to this report only.
 */
public interface ReportCallback {

    void onReport(Throwable exception, DataMap custom);
}
