// Stand-in for the AdWords conversion reporter (an ad service, not reachable here): reports nothing; it counts the reports and keeps the last one's arguments, which a test can read.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    private static int reportCount;
    private static String lastConversionId;
    private static String lastLabel;
    private static String lastValue;
    private static boolean lastRepeatable;

    public static synchronized void reportWithConversionId(Context context, String conversionId, String label,
                                                           String value, boolean isRepeatable) {
        reportCount++;
        lastConversionId = conversionId;
        lastLabel = label;
        lastValue = value;
        lastRepeatable = isRepeatable;
    }

    /** Stand-in hook: how many reports were made. */
    public static synchronized int getReportCount() {
        return reportCount;
    }

    /** Stand-in hook: the last report's conversion id, label, value and repeatable flag. */
    public static synchronized String getLastConversionId() {
        return lastConversionId;
    }

    public static synchronized String getLastLabel() {
        return lastLabel;
    }

    public static synchronized String getLastValue() {
        return lastValue;
    }

    public static synchronized boolean getLastRepeatable() {
        return lastRepeatable;
    }
}
