/*
 * Request to the crashes URL whose JSON body is only the report; setReport must come before
 * writeTo.
 */
package im.fir.sdk;

final class CrashUpload extends Request {

    private ReportBuilder report;

    CrashUpload(Config config) {
        super(config);
        setUrl(config.crashesUrl);
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        report.writeTo(writer);
    }

    final void setReport(ReportBuilder report) {
        this.report = report;
    }
}
