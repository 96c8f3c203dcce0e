// Stand-in for App Center Crashes (not served by Maven Central): a text attachment of a report.
package com.microsoft.appcenter.crashes.ingestion.models;

public class ErrorAttachmentLog {
    private final String text;
    private final String fileName;

    private ErrorAttachmentLog(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text, fileName);
    }

    public String getText() {
        return text;
    }

    public String getFileName() {
        return fileName;
    }
}
