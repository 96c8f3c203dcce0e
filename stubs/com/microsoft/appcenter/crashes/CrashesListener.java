// Stand-in for App Center Crashes (not served by Maven Central): the listener type.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

public interface CrashesListener {
    Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report);
}
