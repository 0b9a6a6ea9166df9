package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.mcs.engine.McsEngineWrapper;
import com.zenrivio.mcs.engine.McsScanEngine;

/**
 * Scans apps, files and messages with the local engine (McsScanEngine).
 */
public class McsScanner extends ObjectScanner {
    public static final String DETECTED_OBJ = "McsObjectScanner.Detected.Obj";
    private final ScanOptions options = new ScanOptions();
    private boolean cleanDetection = false;
    private boolean silentDetection = true;

    public McsScanner(Context context) {
        McsScanEngine.getInstance().init(context);
    }

    /**
     * When on, objects that were checked are marked (attribute "McsObjectScanner.Clean") as well.
     */
    public void setCleanDetectionEnabled(boolean enabled) {
        cleanDetection = enabled;
    }

    /**
     * When on, a detection is left on the object for the infection report.
     */
    public void setSilentDetectionEnabled(boolean enabled) {
        silentDetection = enabled;
    }

    @Override
    public String getName() {
        return "McsScanner";
    }

    @Override
    public boolean isSupported(String contentType) {
        return ContentType.fromTypeString(contentType) != ContentType.URL;
    }

    @Override
    public ScanResult scan(ScanObj obj) {
        McsEngineWrapper engine = McsScanEngine.getInstance().getEngine();
        if (engine == null) {
            return null;
        }
        com.zenrivio.engine.ScanResult r;
        String type = obj.getContentType();
        if (ContentType.APP.getTypeString().equals(type)) {
            try {
                r = engine.scanPackage(obj.getPath(),
                        new ConfigAtom[] {new ConfigAtom(ConfigAtom.PACKAGE_NAME, obj.getId())}, null, options);
            } catch (EngineException e) {
                return null;
            }
        } else if (obj.getData() != null) {
            r = engine.scanData(obj.getData(), null, null, options);
        } else {
            r = engine.scanFile(obj.getPath(), null, null, options);
        }
        if (r == null || !r.isInfected()) {
            if (cleanDetection) {
                obj.setAttribute("McsObjectScanner.Clean", Boolean.TRUE);
            }
            return ScanResult.create(obj, null, this);
        }
        Threat t = Threat.create(type, obj.getId(), Threat.Type.fromTypeString(r.getType()), r.getName(),
                null, obj.getPath(), 0, obj.getName());
        if (silentDetection) {
            obj.setAttribute(DETECTED_OBJ, new Detection(obj, t, "mcs"));
        }
        return ScanResult.create(obj, new Threat[] {t}, this);
    }
}
