package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanTarget;

/**
 * A real-time scan target naming one app by its package.
 */
public class DSFTarget extends ScanTarget {
    private final Context context;
    private final String name;
    private int priority = 0;

    public DSFTarget(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }

    public String getTargetName() {
        return name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String getPath() {
        return getTargetName();
    }

    @Override
    public String getContentType() {
        return ContentType.APP.getTypeString();
    }

    @Override
    public boolean enumerate(Visitor visitor) {
        return visitor.visit(new AppScanObj(context, getTargetName()));
    }
}
