/*
 * One scan verdict: the scanned package name or file path (sPackage), the file scanned (sPath),
 * the status code (0 clean, 1/2/4/8 threat kinds, negative codes errors) with the threat name, and
 * the engine's flags. Sent in intent extras, so it is Serializable; the metadata JSON is not sent.
 */
package com.lantavia.scanner;

import org.json.JSONObject;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sPackage;
    public String sPath;
    public String sThreatName;
    public int result;
    public boolean quarantine;
    public String bundleId;
    public transient JSONObject metaInformation;
    public boolean snd;
    public boolean sndf;
    public boolean scanSplits;
    public boolean forceFinalDetection;
}
