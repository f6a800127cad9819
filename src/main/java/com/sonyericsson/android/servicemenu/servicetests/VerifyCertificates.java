package com.sonyericsson.android.servicemenu.servicetests;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Verifies that the different certificates are present in the device.
 * The test prints out different certificate information like the subject
 * and the SHA-1 thumbprint.
 * Note that Verify Certificates test reflects information from the
 * following dummy applications:
 * - com.sonyericsson.verifycertificatesdummyapp.media
 * - com.sonyericsson.verifycertificatesdummyapp.shared
 * - com.sonyericsson.verifycertificatesdummyapp.platform
 * - com.sonyericsson.verifycertificatesdummyapp.application
 * 
 * If these applications aren't installed, the following real applications
 * are used instead:
 * - com.sonyericsson.credentialmanagerservice
 * - com.android.globalsearch
 * - com.sonyericsson.android.servicemenu
 * - com.sonyericsson.phone
 * 
 */
public class VerifyCertificates extends ServiceTestsBase {
    
    /**
     * The three arrays are parallel: index i in each names the same certificate category, and
     * printCertificates checks their lengths before indexing.
     */
    private final String[] packageNameListDummyApps = {
                "com.sonyericsson.verifycertificatesdummyapp.media",
                "com.sonyericsson.verifycertificatesdummyapp.shared",
                "com.sonyericsson.verifycertificatesdummyapp.platform",
                "com.sonyericsson.verifycertificatesdummyapp.application"
                };
            
    private final String[] packageNameListRealApps = {
                "com.sonyericsson.credentialmanagerservice",
                "com.android.globalsearch",
                "com.sonyericsson.android.servicemenu",
                "com.sonyericsson.phone"
                };
    
    private final String[] certTypeList = {
                "Media",
                "Shared",
                "Platform",
                "Application"
        };

    private final String DEBUG_TAG = "VerifySignatures";

    /**
     * Main entry point to the command. Called when activity is created
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_msg);

        // With a String argument this resolves to the private setTitle(String) below, which clears
        // the simple_text view instead of setting the window title. It must run after
        // setContentView, which provides that view.
        setTitle("");
        
        printCertificates();
    }

    /**
     * Prints list of certificates that are possible to find on the device.
     */
    private void printCertificates() {
        ArrayList<DigestSubjectContainer> digestList = 
            new ArrayList<DigestSubjectContainer>();
        
        // Empty or unequal lists would make the [0] and [i] lookups below go out of range, so the
        // test fails early instead.
        if (packageNameListDummyApps.length == 0 ||
                packageNameListDummyApps.length != 
                    packageNameListRealApps.length ||
                packageNameListDummyApps.length != 
                    certTypeList.length) {
            Log.w(DEBUG_TAG, "" +
                    "Package name and cert type lists are not of same length!");
            
            printServiceMenu("Certificate verification FAILED.");
            return;
        }

        String[] packageNameList;
        // Only the first dummy package is probed. If it is installed, all four dummy names are
        // used, so a missing later dummy app fails the whole run rather than falling back.
        boolean dummyAppsInstalled = checkApplication(packageNameListDummyApps[0]);
        DigestSubjectContainer dsc;
        
        if (dummyAppsInstalled) {
            printServiceMenu("Using dummy applications.\n");            
            packageNameList = packageNameListDummyApps;           
        } else {
            printServiceMenu("Using real applications.\n"); 
            packageNameList = packageNameListRealApps;      
        }
        
        // Stops at the first package that yields no certificate info; nothing gathered so far is
        // printed, so the output is either all categories or a failure line.
        for (int i = 0; i < packageNameList.length; i++) {
            dsc = getDigest(certTypeList[i], packageNameList[i]);
            if (dsc == null) {
                Log.w(DEBUG_TAG, "Getting cert info failed.");
                printServiceMenu("Certificate verification FAILED.");
                return;
            }
            digestList.add(dsc);

        }

        for (int i = 0; i < digestList.size(); i++) {            
            dsc = digestList.get(i);
            printServiceMenu("Category:   " + dsc.getCertType() + "\n");
            printServiceMenu("Pkg name:   " + dsc.getPackageName() + "\n");
            printServiceMenu("Subject:    " + dsc.getSubject() + "\n");
            printServiceMenu("Thumbprint: " + dsc.getThumbPrint() + "\n\n");         
        }
    }

    /**
     * getDigest looks up certificate information of an application as
     * defined by the package name, and returns that information
     * in a DigestSubjectContainer object.
     * 
     * @param certType, a string indicating the category/type of certificate 
     * @param packageName, a string specifying what application to provide certificate information for
     * @return returns a DigestSubjectContainer object with a certificate information if application
     *         name exists and is signed.
     *         Returns null otherwise.
     */
    private DigestSubjectContainer getDigest(String certType, String packageName) {
        
        // Stays null when any caught exception is thrown, which the caller treats as failure.
        DigestSubjectContainer digestSubject = null;
        try {
            PackageManager pm = getPackageManager();

            // Get package info for application name
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            
            // Get certificate factory to be used in creating a certificate
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            
            // Failure if number of certificates is != 1
            if (packageInfo.signatures.length != 1) {
                // Zero or several signers are rejected, so each category shows exactly one subject
                // and thumbprint.
                Log.e(DEBUG_TAG, "Incorrect number of signatures");
                return null;
            } 
            
            // Get raw certificate from package manager
            byte[] signature = packageInfo.signatures[0].toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(signature);
                      
            // Generate certificate from raw data with the certificate factory
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);

            // Get certificate subject name
            String subject = cert.getSubjectDN().getName();

            // Thumb print the certificate
            byte[] certByteArr = cert.getTBSCertificate();
            // The SHA-1 is taken over the TBS (to-be-signed) part of the certificate, not its
            // whole DER encoding, so it will not match a fingerprint computed over the full
            // encoded certificate. SHA-1 always yields 20 bytes.
            MessageDigest messDigest = MessageDigest.getInstance("SHA-1");
            byte[] digest = messDigest.digest(certByteArr);
            
            digestSubject = new DigestSubjectContainer(certType, packageName, 
                    subject, digest);
            
        } catch (NameNotFoundException e) {
            Log.e(DEBUG_TAG, "Name not found exception: " + e);
        } catch (CertificateException e) {
            Log.e(DEBUG_TAG, "Certificate exception: " + e);                    
        } catch (NoSuchAlgorithmException e) {
            Log.e(DEBUG_TAG, "MessageDigest no such algorithm exception: " + e);
        }
        return digestSubject;
    }

    /**
     * Returns true if application specified by packageName exists, i.e.,
     * if it is installed.
     * 
     * @param packageName, a string indicating the application package name
     * @return returns true if application exists, otherwise false.
     */
    private boolean checkApplication(String packageName) {
        boolean certAvailable;
        try {
            // Only presence is checked; the returned PackageInfo is discarded.
            getPackageManager().getPackageInfo(packageName, 
                    PackageManager.GET_SIGNATURES);
            certAvailable = true;
         } catch (NameNotFoundException e) {
            // Absence here is the normal path to the real-app fallback, yet it is logged at error
            // level.
            Log.e(DEBUG_TAG, "Application does not exist: " + e);
            certAvailable = false;
        }
        return certAvailable;
    }

    /**
     * Appends the text as is, with no line break added; callers supply their own "\n".
     */
    void printServiceMenu(String logStr) {
        AddText(logStr);
    }


    /**
     * Adds a string to the TextView on Android GUI
     * 
     * @param text
     *            the string to be added
     */
    private void AddText(String text) {
        TextView simpleTextView = (TextView) findViewById(R.id.simple_text);
        simpleTextView.append(text);
    }
    
    /**
     * Sets the title in GUI
     * 
     * @param text
     *            the title
     */
    private void setTitle(String text) {
        TextView simpleTextView = (TextView) findViewById(R.id.simple_text);
        simpleTextView.setText(text);
    }

}
