/*
 * Service information screen showing the device identifier and software version, with labels
 * chosen by phone type. It also shows the speech codecs and working bands reported by the radio
 * extension, and the rooting status from a native call. onCreate builds the two code-to-text maps
 * and the telephony handle before setting the layout, and onResume refreshes every field on each
 * resume. Codec and band replies share one format, a count byte followed by that many code bytes,
 * which the two notify methods decode into comma-separated text.
 */
package com.sonyericsson.android.servicemenu.serviceinfo;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.uicc.IccUtils;
import com.sonyericsson.android.semcrilextension.ISemcRilExtConfigInfo;
import com.sonyericsson.android.semcrilextension.SemcRilExtConfigInfo;
import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.JniMethod;

import java.util.HashMap;

/**
 * Configuration service information.
 */
public class Configuration extends ServiceInfoBase {

    private TelephonyManager mTelephonyManager = null;
    private ISemcRilExtConfigInfo mSemcRilExtConfigInfo;
    /**
     * Maps band codes 0 to 17 to display strings. It is filled in onCreate, so it must exist
     * before any notify call decodes a reply.
     */
    private HashMap<Byte, String> mBandHashMap = null;
    /**
     * Maps speech codec codes 0 to 6 to display strings.
     */
    private HashMap<Byte, String> mCodecsHashMap = null;
    private static final String TAG = "Configuration";
    /**
     * Values from the native rooting-status call. Any other value, including the -1 kept when that
     * call fails, shows the unknown text.
     */
    private static final int NOT_ROOTABLE = 0x0;
    private static final int ROOTABLE = 0x1;
    private static final int ROOTED = 0x2;

    /**
     * Notifies active band.
     * 
     * @param buf Band info.
     */
    public void notifyActiveBand(byte buf[]) {
        TextView workingBandsView = (TextView)findViewById(R.id.WorkingBandsValue);
        // An empty buffer leaves the view unchanged.
        if (buf.length > 0) {
            // check for getActiveBand failed return "-1"
            if (buf[0] == (byte)-1) {
                Log.i(TAG, "notify INVALID_NUM.");
                workingBandsView.setText(getString(R.string.sm_unknown_txt));
            } else {
                // buf[0] is the count and buf[1..num] the band codes. Because bytes are signed, a
                // count from -128 to -2 skips the loop and yields the fallback text.
                int num = buf[0];
                String workingBandsStr = "";
                String tmpStr = "";
                // Codes missing from the map are skipped. For example, {2, 0, 4} appends the
                // sm_info_gsm850_txt and sm_info_umts_bc1_txt strings, each followed by ", ".
                for (int i = 1; i <= num; i++) {
                    String appendStr = mBandHashMap.get(buf[i]);
                    if (appendStr != null) {
                        tmpStr += appendStr + ", ";
                    }
                }
                // Drops the trailing separator: for "A, B, " (six characters) it keeps the first
                // four, giving "A, B".
                if (tmpStr.length() > 0) {
                    workingBandsStr = String.copyValueOf(tmpStr.toCharArray(), 0, tmpStr.length()
                            - ", ".length());
                }
                else {
                    // Reached when no code matched the map.
                    workingBandsStr = getString(R.string.sm_no_available_speech_codec_txt);
                }
                workingBandsView.setText(workingBandsStr);
            }
        }
    }

    /**
     * Notifies speech codec.
     * 
     * @param buf Speech codec.
     */
    public void notifySpeechCodec(byte buf[]) {
        TextView speechCodecsView = (TextView)findViewById(R.id.AvailableSpeechCodecsValue);
        if (buf.length > 0) {
            // check for getSpeechCodec failed return "-1"
            if (buf[0] == (byte)-1) {
                Log.i(TAG, "notify INVALID_NUM.");
                speechCodecsView.setText(getString(R.string.sm_unknown_txt));
            } else {
                // Uses the same layout as the band buffer, with codec codes looked up in
                // mCodecsHashMap. For example, {1, 4} shows only the sm_info_amr_fr_txt string,
                // and {0} shows the fallback text.
                int num = buf[0];
                String speechCodecsStr = "";
                String tmpStr = "";
                for (int i = 1; i <= num; i++) {
                    String appendStr = mCodecsHashMap.get(buf[i]);
                    if (appendStr != null) {
                        tmpStr += appendStr + ", ";
                    }
                }

                // Trims the final ", " the same way as for bands.
                if (tmpStr.length() > 0) {
                    speechCodecsStr = String.copyValueOf(tmpStr.toCharArray(), 0, tmpStr.length()
                            - ", ".length());
                }
                else {
                    speechCodecsStr = getString(R.string.sm_no_available_speech_codec_txt);
                }
                speechCodecsView.setText(speechCodecsStr);
            }
        }
    }

    /**
     * Try Get speech codec info ,<br>
     * if get info success need invoke notifySpeechCodec to display to view
     */
    private void GetSpeechCodec() {
        // Does nothing without the extension object. A null or empty reply leaves the view as it
        // was, and any exception is logged instead of escaping onResume.
        if (mSemcRilExtConfigInfo != null) {
            try {
                byte[] retBytes = mSemcRilExtConfigInfo.getSpeechCodec();
                // The raw reply is logged as hex before decoding.
                if (retBytes != null && retBytes.length > 0) {
                    Log.i(TAG, "Configuration::GetSpeechCodec() buffer: "
                            + IccUtils.bytesToHexString(retBytes));
                    notifySpeechCodec(retBytes);
                }
            } catch (Exception e) {
                Log.e(TAG, "GetSpeechCodec() failed:" + e);
            }
        }
    }

    /**
     * Try Get active band info ,<br>
     * if get info success need invoke notifyActiveBand to display to view
     */
    private void GetActiveBand() {
        // Same pattern as GetSpeechCodec, but feeding notifyActiveBand.
        if (mSemcRilExtConfigInfo != null) {
            try {
                byte[] retBytes = mSemcRilExtConfigInfo.getActiveBand();
                if (retBytes != null && retBytes.length > 0) {
                    Log.i(TAG, "Configuration::GetActiveBand() buffer: "
                            + IccUtils.bytesToHexString(retBytes));
                    notifyActiveBand(retBytes);
                }
            } catch (Exception e) {
                Log.e(TAG, "GetActiveBand() failed:" + e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The extension object and both maps are built once per activity instance, and onResume
        // reads them on every resume.
        mSemcRilExtConfigInfo = new SemcRilExtConfigInfo();
        mBandHashMap = new HashMap<Byte, String>();
        mBandHashMap.put((byte)0, getString(R.string.sm_info_gsm850_txt));
        mBandHashMap.put((byte)1, getString(R.string.sm_info_gsm900_txt));
        mBandHashMap.put((byte)2, getString(R.string.sm_info_gsm1800_txt));
        mBandHashMap.put((byte)3, getString(R.string.sm_info_gsm1900_txt));
        mBandHashMap.put((byte)4, getString(R.string.sm_info_umts_bc1_txt));
        mBandHashMap.put((byte)5, getString(R.string.sm_info_umts_bc2_txt));
        mBandHashMap.put((byte)6, getString(R.string.sm_info_umts_bc3_txt));
        mBandHashMap.put((byte)7, getString(R.string.sm_info_umts_bc4_txt));
        mBandHashMap.put((byte)8, getString(R.string.sm_info_umts_bc5_txt));
        mBandHashMap.put((byte)9, getString(R.string.sm_info_umts_bc6_txt));
        mBandHashMap.put((byte)10, getString(R.string.sm_info_umts_bc7_txt));
        mBandHashMap.put((byte)11, getString(R.string.sm_info_umts_bc8_txt));
        mBandHashMap.put((byte)12, getString(R.string.sm_info_umts_bc9_txt));
        mBandHashMap.put((byte)13, getString(R.string.sm_info_umts_bc10_txt));
        mBandHashMap.put((byte)14, getString(R.string.sm_info_umts_bc11_txt));
        mBandHashMap.put((byte)15, getString(R.string.sm_info_umts_bc12_txt));
        mBandHashMap.put((byte)16, getString(R.string.sm_info_umts_bc13_txt));
        mBandHashMap.put((byte)17, getString(R.string.sm_info_umts_bc14_txt));

        mCodecsHashMap = new HashMap<Byte, String>();
        mCodecsHashMap.put((byte)0, getString(R.string.sm_info_hr_txt));
        mCodecsHashMap.put((byte)1, getString(R.string.sm_info_fr_txt));
        mCodecsHashMap.put((byte)2, getString(R.string.sm_info_efr_txt));
        mCodecsHashMap.put((byte)3, getString(R.string.sm_info_amr_hr_txt));
        mCodecsHashMap.put((byte)4, getString(R.string.sm_info_amr_fr_txt));
        mCodecsHashMap.put((byte)5, getString(R.string.sm_info_umts_amr_txt));
        mCodecsHashMap.put((byte)6, getString(R.string.sm_info_umts_amr2_txt));

        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        super.onCreate(savedInstanceState);

        // onResume finds its views in this layout, so the layout must be set before the first
        // resume.
        setContentView(R.layout.configuration);
    }

    /** {@inheritDoc} */
    @Override
    protected final void onResume() {
        // Labels follow the radio type: CDMA shows MEID, GSM shows IMEI, and any other type puts
        // the unknown text in both labels.
        int phoneType = mTelephonyManager.getPhoneType();
        TextView devIDDesc = (TextView)findViewById(R.id.DeviceIDDescription);
        TextView swVerDesc = (TextView)findViewById(R.id.SwVersionDescription);
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            devIDDesc.setText("MEID:");
            swVerDesc.setText("MEID " + getString(R.string.sm_sw_version_txt));
        } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            devIDDesc.setText("IMEI:");
            swVerDesc.setText("IMEI " + getString(R.string.sm_sw_version_txt));
        } else {
            devIDDesc.setText(getString(R.string.sm_unknown_txt));
            swVerDesc.setText(getString(R.string.sm_unknown_txt));
        }

        // A null ID or software version leaves the value view as the layout defines it.
        String deviceID = mTelephonyManager.getDeviceId();
        if (deviceID != null) {
            TextView deviceIDView = (TextView)findViewById(R.id.DeviceIDValue);
            deviceIDView.setText(deviceID);
        }

        String SwVersion = mTelephonyManager.getDeviceSoftwareVersion();
        if (SwVersion != null) {
            TextView SwVersionView = (TextView)findViewById(R.id.SwVersionValue);
            SwVersionView.setText(SwVersion);
        }

        // These direct calls update their views through the notify methods before super.onResume
        // runs.
        GetSpeechCodec();
        GetActiveBand();

        TextView rootingStatusView = (TextView)findViewById(R.id.RootingStatusValue);

        // If the native library is not loaded, the UnsatisfiedLinkError is caught, -1 stays, and
        // the default branch shows the unknown text.
        int rootingStatus = -1;
        try {
            rootingStatus = JniMethod.getRootingStatus();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Get rooting status failed: " + e);
        }
        switch (rootingStatus) {
            case NOT_ROOTABLE:
                rootingStatusView.setText(getString(R.string.sm_rooting_status_not_rootable));
                break;
            case ROOTABLE:
                rootingStatusView.setText(getString(R.string.sm_rooting_status_rootable));
                break;
            case ROOTED:
                rootingStatusView.setText(getString(R.string.sm_rooting_status_rooted));
                break;
            default:
                rootingStatusView.setText(getString(R.string.sm_unknown_txt));
                break;
        }
        super.onResume();
    }

}
