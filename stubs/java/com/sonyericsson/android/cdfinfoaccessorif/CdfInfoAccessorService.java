/*
 * Stand-in for the phone's CDF info accessor service: it reports the customization data that a
 * run or a test hands it.
 */
package com.sonyericsson.android.cdfinfoaccessorif;

public class CdfInfoAccessorService extends ICdfInfoAccessorService.Stub {

    private volatile String mCdfInfo;

    /** Holds the customization data to report; null reports none. */
    public void setCdfInfo(String cdfInfo) {
        mCdfInfo = cdfInfo;
    }

    @Override
    public String getCdfInfo() {
        return mCdfInfo;
    }
}
