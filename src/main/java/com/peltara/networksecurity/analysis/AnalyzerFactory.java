package com.peltara.networksecurity.analysis;

import android.content.Context;

public final class AnalyzerFactory {
    public static AnalysisStep create(Context context) {
        return new AnalysisStep();
    }
}
