package com.sonyericsson.android.servicemenu.servicetests;

/**
 * Certificate information of one package: its certificate type, package name, subject and the
 * SHA-1 digest that VerifyCertificates computed.
 */
public class DigestSubjectContainer {

    private final String mCertType;
    private final String mPackageName;
    private final String mSubject;
    private final byte[] mDigest;

    public DigestSubjectContainer(String certType, String packageName, String subject,
            byte[] digest) {
        mCertType = certType;
        mPackageName = packageName;
        mSubject = subject;
        mDigest = digest;
    }

    public String getCertType() {
        return mCertType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSubject() {
        return mSubject;
    }

    /**
     * The digest in hex, two upper-case digits per byte.
     */
    public String getThumbPrint() {
        StringBuilder hex = new StringBuilder(2 * mDigest.length);
        for (byte b : mDigest) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
