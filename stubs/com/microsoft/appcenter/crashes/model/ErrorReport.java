// Stand-in for App Center Crashes (not served by Maven Central): a crash report.
package com.microsoft.appcenter.crashes.model;

public class ErrorReport {
}
