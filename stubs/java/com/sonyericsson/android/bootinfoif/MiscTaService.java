/*
 * Stand-in for the phone's MiscTA (trim area) service: it keeps numbered units of bytes in
 * memory. A run or a test writes the units it needs; nothing is stored up front.
 */
package com.sonyericsson.android.bootinfoif;

import java.util.HashMap;
import java.util.Map;

public class MiscTaService extends IMiscTaService.Stub {

    private final Map<Integer, byte[]> mUnits = new HashMap<Integer, byte[]>();

    @Override
    public synchronized byte[] readUnit(int unit) {
        byte[] data = mUnits.get(unit);
        return data == null ? null : data.clone();
    }

    @Override
    public synchronized void writeUnit(int unit, byte[] data) {
        mUnits.put(unit, data.clone());
    }
}
