/*
 * Shows the box settings screen, stored in the shared-preferences file named after the
 * application, and keeps summaries, the Wi-Fi and kfun text and the camera resolution list in step
 * with the stored values. onCreate loads the XML screen, registers for preference changes and
 * fills the summaries. After that, each stored change comes back through
 * onSharedPreferenceChanged, which reruns the matching refresh step. Resolution choices come from
 * getSupportPreSize, which opens the chosen camera, intersects its preview sizes with a configured
 * list and releases it. updateCameraPreviewSize then picks a value through getBestPreviewSize, and
 * the public static getters read the kfun and Wi-Fi values without needing a fragment instance.
 */
package com.calsavex.mystyle.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.calsavex.mystyle.application.AppUpdateController;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.StatusActivity;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the action entries and its own listener for stored changes,
 * while the cursorMoveToEnd field serves the editable text entries.
 */
public final class BoxSettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Naming the file before the XML is loaded makes every preference on this screen read and
        // write that file.
        getPreferenceManager().setSharedPreferencesName(MApplication.APPNAME);
        addPreferencesFromResource(R.xml.box_setting);
        // Registered here and unregistered in onDestroy, so changes made while the screen lives,
        // including the setValue calls below, reach onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        initListener();
        initData();
    }
    
    private void initData() {
        // Only keys that already have a stored value are visited, so a list that was never chosen
        // keeps its XML summary; each ListPreference among them shows the label of its selected
        // entry.
        for (Map.Entry<String, ?> entry : getPreferenceScreen().getSharedPreferences().getAll().entrySet()) {
            Preference pref = findPreference(entry.getKey());
            if (pref != null && pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                listPref.setSummary(listPref.getEntry());
            }
        }
        setKFunPreference();
        setWIFIPreference();
        setCameraName();
        // true keeps a stored resolution that the camera still supports instead of resetting it
        // every time the screen opens.
        updateCameraPreviewSize(true);
    }
    
    private void setCameraName() {
        // Only the display labels are replaced; the stored values stay as defined in XML, so the
        // summary shows the name that matches the stored camera id.
        ListPreference camerListPre = (ListPreference) findPreference(getString(R.string.camera_id));
        if (camerListPre != null) {
            camerListPre.setEntries(R.array.camera_id_name_family);
            camerListPre.setSummary(camerListPre.getEntry());
        }
    }
    
    private void setKFunPreference() {
        EditTextPreference kfunPre = (EditTextPreference) findPreference(getString(R.string.kfun));
        // Shows the stored kfun text, or nothing when none is stored.
        kfunPre.setSummary(getKfunIp());
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }
    
    private void setWIFIPreference() {
        String wifiSsid = getWIFIName();
        String wifiPassword = getWIFIPassword();
        // Any newline in the formatted text becomes two spaces, which keeps the SSID and password
        // on one summary line.
        String wifiSsidAndPas = getString(R.string.wifi_ap_name_and_password_display, wifiSsid, wifiPassword)
                .replace("\n", "  ");
        findPreference(getString(R.string.wifi_ap_name_and_password)).setSummary(wifiSsidAndPas);
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        
        EditTextPreference wifiApNamePreference = (EditTextPreference) findPreference(getString(R.string.wifi_ap_name));
        // This method runs again after every Wi-Fi change, so the click listeners are simply set
        // anew each time.
        wifiApNamePreference.setOnPreferenceClickListener(cursorMoveToEnd);
        
        EditTextPreference wifiApPasswordPreference = (EditTextPreference) findPreference(getString(R.string.wifi_ap_password));
        // Works like cursorMoveToEnd, but also gives the password field a minimum width of 8 ems.
        wifiApPasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EditText wifiApPasswordEditText = ((EditTextPreference) preference).getEditText();
                wifiApPasswordEditText.setImeOptions(6);
                wifiApPasswordEditText.setMinEms(8);
                // Places the cursor after the last character, for example at position 8 for an
                // 8-character password.
                wifiApPasswordEditText.setSelection(wifiApPasswordEditText.getText().length());
                // Returning false leaves the click to the preference's normal handling.
                return false;
            }
        });
    }
    
    public static String getKfunIp() {
        // Returns an empty string when nothing is stored under the kfun key.
        return PreferencesUtil.readString(MApplication.getInstance().getString(R.string.kfun), "");
    }
    
    public static String getWIFIName() {
        return PreferencesUtil.readString(MApplication.getInstance().getString(R.string.wifi_ap_name), "");
    }
    
    public static String getWIFIPassword() {
        // Unlike the name, a missing password falls back to the default taken from resources.
        return PreferencesUtil.readString(MApplication.getInstance().getString(R.string.wifi_ap_password), MApplication
                .getInstance().getString(R.string.wifi_ap_password_default));
    }
    
    private void initListener() {
        // These three keys are literal strings and the other two come from string resources;
        // onPreferenceClick compares against the same values.
        findPreference("check_app_update").setOnPreferenceClickListener(this);
        findPreference("system_setting").setOnPreferenceClickListener(this);
        findPreference("system_launcher").setOnPreferenceClickListener(this);
        findPreference(getString(R.string.box_check)).setOnPreferenceClickListener(this);
        // The kfun field only needs its cursor placed at the end, so it shares cursorMoveToEnd
        // with the Wi-Fi name.
        findPreference(getString(R.string.kfun)).setOnPreferenceClickListener(cursorMoveToEnd);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The branch is chosen by key, and a key without a branch does nothing.
        if (preference.getKey().equals("check_app_update")) {
            AppUpdateController.checkUpdate(getActivity());
        } else if (preference.getKey().equals("system_setting")) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } else if (preference.getKey().equals("system_launcher")) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An explicit launcher component is tried first. If starting it throws, for example
            // because that package is absent, a generic home intent lets the system choose a home
            // app.
            ComponentName cn = new ComponentName("com.android.launcher", "com.android.launcher2.Launcher");
            intent.setComponent(cn);
            try {
                startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        } else if (preference.getKey().equals(getString(R.string.box_check))) {
            startActivity(new Intent(getActivity(), StatusActivity.class));
        }
        
        // Every branch returns false, so the default click handling still runs after the action.
        return false;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys that are not on this screen, and instanceof is
        // false for null, so those keys skip the summary step.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }
        // Either Wi-Fi key rebuilds the combined summary. A camera change passes false, which
        // discards the stored resolution.
        if (key.equals(getString(R.string.wifi_ap_name)) || key.equals(getString(R.string.wifi_ap_password))) {
            setWIFIPreference();
        } else if (key.equals(getString(R.string.kfun))) {
            setKFunPreference();
        } else if (key.equals(getString(R.string.camera_id))) {
            updateCameraPreviewSize(false);
        }
    }
    
    /**
     * Shared by the kfun and Wi-Fi name entries: after a click it sets the IME action and moves
     * the cursor to the end of the current text.
     */
    Preference.OnPreferenceClickListener cursorMoveToEnd = new Preference.OnPreferenceClickListener() {
        
        @Override
        public boolean onPreferenceClick(Preference preference) {
            EditText wifiApNameEditText = ((EditTextPreference) preference).getEditText();
            wifiApNameEditText.setImeOptions(6);
            wifiApNameEditText.setSelection(wifiApNameEditText.getText().length());
            return false;
        }
    };
    
    private void updateCameraPreviewSize(boolean keepStored) {
        ListPreference cameraIdPre = (ListPreference) findPreference(getString(R.string.camera_id));
        // The camera id is stored as a numeric string, and parseInt turns it into the id that
        // getSupportPreSize passes to Camera.open.
        int cameraId = Integer.parseInt(cameraIdPre.getValue());
        String[] result = getSupportPreSize(cameraId);
        ListPreference cameraSizePre = (ListPreference) findPreference(getString(R.string.live_camera_resolution));
        // null means the camera could not be opened and empty means no configured size matched. In
        // both cases the list is cleared and disabled, and an error toast is shown.
        if (result == null || result.length == 0) {
            cameraSizePre.setEntries(null);
            cameraSizePre.setEntryValues(null);
            cameraSizePre.setEnabled(false);
            ToastUtil.showErrorToast("摄像头不可用,可能其他程序占用中");
        } else {
            cameraSizePre.setEnabled(true);
            cameraSizePre.setEntries(result);
            cameraSizePre.setEntryValues(result);
            // On opening the screen a stored resolution that is still offered is kept. Otherwise,
            // and on a camera change, it is replaced with the default when that is offered, or
            // else with the first supported entry.
            String current = cameraSizePre.getValue();
            if (!keepStored || current == null || !Arrays.asList(result).contains(current)) {
                // setValue stores the chosen size, and the change comes back through
                // onSharedPreferenceChanged, which refreshes the resolution summary.
                cameraSizePre.setValue(getBestPreviewSize(result));
            }
        }
    }
    
    /**
     * Returns null for a null or empty array. Otherwise it searches for the default resolution
     * string in the text that Arrays.toString builds, such as [640*480, 1280*720]; a match returns
     * the default and no match returns entries[0].
     */
    public static String getBestPreviewSize(String[] entries) {
        String size = null;
        if (entries == null || entries.length == 0) {
            size = null;
        } else {
            size = MApplication.getInstance().getString(R.string.live_camera_resolution_default);
            if (!Arrays.toString(entries).contains(size)) {
                size = entries[0];
            }
        }
        return size;
    }
    
    /**
     * 获取所有支持的相机预览大小
     */
    public static String[] getSupportPreSize(int cameraId) {
        String[] resultArray = null;
        Camera camera = null;
        List<Camera.Size> previewSizes = null;
        try {
            // The camera is opened only to read its preview sizes. The finally block releases it
            // on both success and failure, so the device is free again before the method returns.
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            previewSizes = parameters.getSupportedPreviewSizes();
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        
        String[] configSizes = null;
        // The id is compared with the facing constants, so id 0 selects the back list and id 1 the
        // front list.
        switch (cameraId) {
        case Camera.CameraInfo.CAMERA_FACING_BACK:
            configSizes = MApplication.getInstance().getResources()
                    .getStringArray(R.array.live_camera_resolution_back_value);
            break;
        case Camera.CameraInfo.CAMERA_FACING_FRONT:
            configSizes = MApplication.getInstance().getResources()
                    .getStringArray(R.array.live_camera_resolution_front_value);
            break;
        default:
            break;
        }
        
        List<String> resultList = new ArrayList<String>();
        // The outer loop runs over the configured sizes, so the result keeps their order and holds
        // only sizes the camera also reports. break stops at the first match, so each configured
        // entry is added at most once.
        for (int i = 0; i < configSizes.length; i++) {
            for (Camera.Size size : previewSizes) {
                Log.i("PictureSize", "Supported Size. Width: " + size.width + "height : " + size.height);
                // Camera sizes are written as width*height, so 1280 by 720 becomes 1280*720 to
                // match the configured strings.
                if (TextUtils.equals(configSizes[i], size.width + "*" + size.height)) {
                    resultList.add(configSizes[i]);
                    break;
                }
            }
        }
        resultArray = resultList.toArray(new String[resultList.size()]);
        return resultArray;
    }
    
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the destroyed fragment receives no more
        // change callbacks.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    
}
