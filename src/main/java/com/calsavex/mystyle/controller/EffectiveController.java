/*
 * Keeps one shared controller that opens the serial light devices, fetches the box's list of stage
 * effectives and records which of them the box accepts. init stores the context and listener,
 * clears the accepted map, opens the devices and starts the list task. Its result starts one
 * ReceiveStageEffectiveFromBoxTask per effective, and a shared countdown notifies the listener
 * once, after every one of them has reported. Separately, execute parses a JSON charset string
 * into BaseCharSet entries and maps each entry onto a LightDeviceManager call by method and device
 * type; it does nothing until init has created the manager.
 */
package com.calsavex.mystyle.controller;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.Effective;
import com.calsavex.mystyle.bean.charset.BaseCharSet;
import com.calsavex.mystyle.bean.charset.CharSetDeserializer;
import com.calsavex.mystyle.bean.charset.EffectDeviceType;
import com.calsavex.mystyle.bean.charset.EffectMethod;
import com.calsavex.mystyle.bean.charset.EffectWire;
import com.calsavex.mystyle.bean.charset.EffectWireLessA;
import com.calsavex.mystyle.bean.charset.EffectWireLessB;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.task.GetAllStageEffectiveTask;
import com.calsavex.mystyle.ktvbox.task.ReceiveStageEffectiveFromBoxTask;
import com.calsavex.mystyle.ktvbox.widget.Commodity.DownLoadFile;
import com.calsavex.serialeffectlib.LightDeviceManager;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EffectiveController {
    /**
     * Created eagerly, and the private constructor keeps every caller on this one object, so each
     * init overwrites the context and listener that all callers share.
     */
    private static final EffectiveController ourInstance = new EffectiveController();

    public static EffectiveController getInstance() {
        return ourInstance;
    }

    private EffectiveControllerListener effectiveControllerListener;
    private LightDeviceManager lightDeviceManager;
    /**
     * Maps an effective's uid to the effective the box accepted; a later true reply for the same
     * uid replaces the entry, and a false reply removes it.
     */
    private final HashMap<String, Effective> enabledEffectives = new HashMap<>();
    private Context context;

    private EffectiveController() {

    }

    /**
     * Clearing first keeps accepted entries from an earlier box out of the new run. The
     * LightDeviceManager is created once and reused by later calls, and openSerial's result is not
     * checked, so the fetch still starts if the devices fail to open.
     */
    public void init(Context context, String boxId, EffectiveControllerListener effectiveControllerListener) {
        this.context = context;
        this.effectiveControllerListener = effectiveControllerListener;
        enabledEffectives.clear();
        if (lightDeviceManager == null) {
            lightDeviceManager = new LightDeviceManager();
        }
        openSerial();
        GetAllStageEffectiveTask getAllStageEffectiveTask = new GetAllStageEffectiveTask(context, new GetAllStageEffectiveTask.GetAllStageEffectiveRequest(boxId), new OnTaskCompleteListener<BaseBoxModel<List<Effective>>>() {
            @Override
            public void onTaskComplete(BaseBoxModel<List<Effective>> effectiveBaseBoxModel) {
                // Failure and cancel are ignored, which leaves enabledEffectives empty.
                onGetAllStageEffectiveFinished(effectiveBaseBoxModel.getItems());
            }

            @Override
            public void onTaskLoadMoreComplete(BaseBoxModel<List<Effective>> effectiveBaseBoxModel) {

            }

            @Override
            public void onTaskFailed(String result, int code) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        getAllStageEffectiveTask.start();
    }

    private void onGetAllStageEffectiveFinished(List<Effective> effectives) {
        String boxAccount = Constants.getCurrentXmppAccount().getUid();
        // Starts at the list size, and each box task decrements it once on success, failure or
        // cancel; with 3 effectives the listener fires on the third report. With an empty list no
        // task starts, nothing decrements, and the listener is not called.
        final AtomicInteger pending = new AtomicInteger(effectives.size());
        // Taken once, before the loop, so every callback passes this same element no matter which
        // task finishes last.
        final Effective lastEffective = effectives.isEmpty() ? null : effectives.get(effectives.size() - 1);
        for (final Effective effective : effectives) {
            // The resource download runs alongside the box request and plays no part in the
            // countdown.
            DownLoadFile.downloadFile(new File(Constants.getHtml5Path()), Constants.SERVER_URLS.get("mediaUrl") + effective.getResource());
            // The request carries the current XMPP account uid, the effective's uid and its
            // charset.
            ReceiveStageEffectiveFromBoxTask.ReceiveStageEffectiveFromBoxRequest receiveStageEffectiveFromBoxRequest = new ReceiveStageEffectiveFromBoxTask.ReceiveStageEffectiveFromBoxRequest(boxAccount, effective.getUid(), effective.getCharset());
            OnTaskCompleteListener<Boolean> onTaskCompleteListener = new OnTaskCompleteListener<Boolean>() {
                @Override
                public void onTaskComplete(Boolean aBoolean) {
                    if (aBoolean) {
                        enabledEffectives.put(effective.getUid(), effective);
                    } else {
                        enabledEffectives.remove(effective.getUid());
                    }

                    // The listener is notified once every box task has finished, with the final
                    // list element.
                    onReceiveFinished(pending, lastEffective);
                }

                @Override
                public void onTaskLoadMoreComplete(Boolean aBoolean) {

                }

                @Override
                public void onTaskFailed(String result, int code) {
                    // A failed or cancelled task leaves the map unchanged for this uid but still
                    // counts toward completion.
                    onReceiveFinished(pending, lastEffective);
                }

                @Override
                public void onTaskCancel() {
                    onReceiveFinished(pending, lastEffective);
                }
            };
            ReceiveStageEffectiveFromBoxTask receiveStageEffectiveFromBoxTask = new ReceiveStageEffectiveFromBoxTask(context, receiveStageEffectiveFromBoxRequest, onTaskCompleteListener);
            receiveStageEffectiveFromBoxTask.start();
        }
    }

    /**
     * decrementAndGet is atomic, so only the caller that brings the count to zero notifies, even
     * when callbacks arrive on different threads.
     */
    private void onReceiveFinished(AtomicInteger pending, Effective lastEffective) {
        if (pending.decrementAndGet() == 0) {
            effectiveControllerListener.onReceiveStageEffectiveComplete(lastEffective);
        }
    }

    private boolean openSerial() {
        return lightDeviceManager.openDevices();
    }

    public void closeDevices() {
        lightDeviceManager.closeDevices();
    }

    /**
     * Returns the live map, so callers see later puts and removes.
     */
    public HashMap<String, Effective> getEnabledEffectives() {
        return ourInstance.enabledEffectives;
    }

    /**
     * Null or empty strings are ignored, and a string that fails to parse runs nothing.
     */
    public void execute(String charSet) {
        Log.i(getClass().getSimpleName(), "charSet=" + charSet);
        if (charSet != null && !charSet.equals("")) {
            List<BaseCharSet<?>> charSets = str2Charsets(charSet);
            if (charSets != null) {
                execute(charSets);
            }
        }
    }

    /**
     * Registering CharSetDeserializer for BaseCharSet makes Gson build each list element through
     * it. Malformed JSON shows an error toast and returns null. A JSON null also yields null.
     */
    public static List<BaseCharSet<?>> str2Charsets(String charSet) {
        List<BaseCharSet<?>> charSets = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(BaseCharSet.class, new CharSetDeserializer());
            Gson gson = gsonBuilder.create();
            charSets = gson.fromJson(charSet, new TypeToken<List<BaseCharSet<?>>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            ToastUtil.showErrorToast("道具命令故障");
        }
        return charSets;
    }

    /**
     * Entries run in list order. An entry whose method, or whose wireless-A device type, is not
     * found ends the whole call, so the entries after it are skipped.
     */
    public void execute(List<BaseCharSet<?>> charSets) {
        if(lightDeviceManager == null){
            return;
        }
        for (BaseCharSet<?> charSet : charSets) {
            EffectMethod type = EffectMethod.findEffectTypeByValue(charSet.getType());
            if (type == null) {
                return;
            }
            switch (type) {
                case WIRE:
                    EffectWire effectWire = (EffectWire)charSet.getDetail();
                    // The light index is cast to byte, so 200 becomes -56. Seconds pass through
                    // unchanged here, but the wireless cases cast them to byte too.
                    this.lightDeviceManager.turnOnLight((byte) effectWire.getLightIndex(), effectWire.getSeconds());
                    break;
                case WIRELESS_A:
                    EffectWireLessA effectWireLessA = (EffectWireLessA) charSet.getDetail();
                    EffectDeviceType deviceType = EffectDeviceType.findEffectDeviceTypeByValue(effectWireLessA.getDeviceType());
                    if (deviceType == null) {
                        return;
                    }
                    // Any other device type reaching this switch makes no call, and the loop moves
                    // on to the next entry.
                    switch (deviceType) {
                        case SPRAY:
                            this.lightDeviceManager.turnOnPenwu((byte) effectWireLessA.getIndex(), (byte) effectWireLessA.getSeconds());
                            break;
                        case FOAM:
                            this.lightDeviceManager.turnOnPaomo((byte) effectWireLessA.getIndex(), (byte) effectWireLessA.getSeconds());
                            break;
                    }
                    break;
                case WIRELESS_B:
                    EffectWireLessB effectWireLessB = (EffectWireLessB) charSet.getDetail();
                    lightDeviceManager.turnOnWirelessChannel((byte) effectWireLessB.getIndex(), (byte) effectWireLessB.getSeconds());
                    break;
            }
        }
    }
}
