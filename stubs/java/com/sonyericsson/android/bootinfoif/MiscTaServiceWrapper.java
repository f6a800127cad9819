/*
 * Stand-in for the MiscTA library's wrapper: it reads and writes the trim-area units that hold
 * the phone's identity and versions. The unit numbers are this stand-in's own; texts are stored
 * as bytes, NUL-padded or not.
 */
package com.sonyericsson.android.bootinfoif;

import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

public class MiscTaServiceWrapper {

    public static final int UNIT_PHONE_NAME = 2000;
    public static final int UNIT_SW_VERSION = 2001;
    public static final int UNIT_FS_VERSION = 2002;
    public static final int UNIT_S1_BOOT_VERSION = 2003;
    public static final int UNIT_ITP_PRODUCT_NO = 2004;
    public static final int UNIT_ITP_REV = 2005;
    public static final int UNIT_CUST_VERSION = 2006;
    public static final int UNIT_ACTIVE_CMZ = 2007;

    public byte[] readUnit(IMiscTaService service, int unit)
            throws RemoteException, MiscTaAccessFailedException {
        byte[] data = service.readUnit(unit);
        // A unit the service lacks becomes MiscTaAccessFailedException, so callers never get null
        // back.
        if (data == null) {
            throw new MiscTaAccessFailedException("unit " + unit + " not found");
        }
        return data;
    }

    public String getPhoneName(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_PHONE_NAME);
    }

    public String getSwVersion(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_SW_VERSION);
    }

    public String getFsVersion(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_FS_VERSION);
    }

    public String getS1BootVersion(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_S1_BOOT_VERSION);
    }

    public String getPpSemcItpProductNo(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_ITP_PRODUCT_NO);
    }

    public String getPpSemcItpRev(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_ITP_REV);
    }

    public String getCustVersion(IMiscTaService service)
            throws RemoteException, MiscTaAccessFailedException {
        return readString(service, UNIT_CUST_VERSION);
    }

    public void setActiveCmz(IMiscTaService service, String cmz)
            throws RemoteException, MiscTaAccessFailedException {
        // Written without NUL padding; readString gives the whole text back.
        service.writeUnit(UNIT_ACTIVE_CMZ, cmz.getBytes(StandardCharsets.UTF_8));
    }

    private String readString(IMiscTaService service, int unit)
            throws RemoteException, MiscTaAccessFailedException {
        byte[] data = readUnit(service, unit);
        // Counts bytes up to the first NUL: bytes 'A', 'B', 0, 0 give "AB", and a unit with no NUL
        // is taken whole.
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }
}
