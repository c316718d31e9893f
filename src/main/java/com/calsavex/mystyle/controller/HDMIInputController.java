/*
 * Shows HDMI input by previewing camera 0 into a TextureView, and switches HDMI audio input
 * through AudioManager methods looked up by reflection. init attaches the view as the surface
 * listener. When the surface becomes available the camera opens with YV12 preview, and setHDMIIn
 * then applies either the saved last size or a manual view stretch, depending on the stretch-mode
 * preference. cameraPreviewCheck reads the input width and height from sysfs, restarts preview at
 * a new standard size and saves it, and shows or hides the view on the main thread. Destroying the
 * surface or calling onDestroy releases the camera.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.FileReader;
import java.io.IOException;

/**
 * HDMI输入控制器单例类
 */
public final class HDMIInputController implements TextureView.SurfaceTextureListener {

    private static final HDMIInputController ourInstance = new HDMIInputController();
    /**
     * Preference keys for the last standard input size; cameraPreviewCheck writes them and
     * setHDMIIn reads them to restore the size before the first check.
     */
    public static final String LAST_WIDTH = "last_width";
    public static final String LAST_HEIGHT = "last_height";
    /**
     * While false, cameraPreviewCheck does nothing.
     */
    private boolean previewEnable = true;

    /**
     * Resolved once, when the class loads, from the application instance, so the application must
     * exist before this class is first used.
     */
    private static final AudioManager audioManager = (AudioManager) AbsApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    private static final String TAG = "HDMIInputController";
    private Camera camera = null;
    private TextureView cameraSurface;
    private Context context;
    /**
     * Current preview size; 0*0 means no size has been applied since init.
     */
    private int mWidth = 0, mHeight = 0;
    /**
     * 预览是否启动
     */
    private boolean previewRunning;
    /**
     * 音频开关
     */
    private boolean isAudioEnable;
    /**
     * Set false when a check finds no signal or an unrecognised size; it is true before any check.
     */
    private boolean hdmiInputted = true;
    /**
     * Read from preferences in init; while false, setAudioEnable calls stopHdmiIn whatever it is
     * asked.
     */
    private boolean isHdmiAudioOpen;

    private HDMIInputController() {
    }

    /**
     * @return {@link HDMIInputController HDMI输入管理器单例对象}
     */
    public static HDMIInputController getInstance() {
        return ourInstance;
    }

    /**
     * 初始化
     */
    public void init(Context context, TextureView cameraSurface) {
        this.context = context;
        this.cameraSurface = cameraSurface;

        // Resetting to 0 lets setHDMIIn apply the saved size again for the new surface.
        mWidth = 0;
        mHeight = 0;
        this.cameraSurface.setSurfaceTextureListener(this);
        //读取HDMI音频输入开关设置
        isHdmiAudioOpen = PreferencesUtil.readBoolean(context.getString(R.string.hdmi_in_audio_enable), context.getResources().getBoolean(R.bool.hdmi_in_audio_enable_default));
        this.cameraSurface.setVisibility(View.VISIBLE);
    }

    /**
     * 根据拉伸模式设置HDMI输入预览参数，
     * 非默认模式时手动拉伸SurfaceView
     */
    private void setHDMIIn() {
        // Skipped when the camera did not open. The mode string must split on '*' into exactly two
        // parts, such as "1280*720"; any other shape leaves the preview unchanged.
        if (camera != null) {
            String scaleMode = PreferencesUtil.readString(context.getString(R.string.input_surface_view_stretch_model), context.getString(R.string.input_surface_view_stretch_model_default));
            String[] defaultWH = scaleMode.split("\\*");
            if (defaultWH.length == 2) {
                //默认拉伸模式
                if (scaleMode.equals(context.getString(R.string.input_surface_view_stretch_model_default))) {
                    //尚未设置宽高且存在上一次保存的宽高时，应用上一次的
                    if (mWidth == 0 && mHeight == 0 && PreferencesUtil.readInt(LAST_WIDTH, 0) != 0 && PreferencesUtil.readInt(LAST_HEIGHT, 0) != 0) {
                        mWidth = PreferencesUtil.readInt(LAST_WIDTH, 0);
                        mHeight = PreferencesUtil.readInt(LAST_HEIGHT, 0);
                        // Preview is stopped before the preview size changes and restarted after
                        // setParameters.
                        camera.stopPreview();
                        previewRunning = false;

                        Camera.Parameters mPara;
                        try {
                            mPara = camera.getParameters();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        //根据宽高调整响应的参数
                        Log.d(TAG, "last HDMI params has been existed. HDMI-in width and height change to "
                                + mWidth + "*" + mHeight);
                        mPara.setPreviewSize(mWidth, mHeight);
                        camera.setParameters(mPara);

                        camera.startPreview();
                        previewRunning = true;
                    }
                } else {
                    // 拉伸密度保存的是SurfaceTexture输入宽高，不是输入显示屏宽高
                    //所以基于输入分辨率做拉伸
                    dealWithSpecialInput(Integer.parseInt(defaultWH[0]), Integer.parseInt(defaultWH[1]));
                }
            }
        }
    }

    /**
     * 释放
     */
    public void onDestroy() {
        releaseCamera();
    }

    /**
     * HDMI预览动态检测检测
     */
    public void cameraPreviewCheck() {
        // Runs only after init, in default stretch mode, with preview enabled. Any exception, such
        // as a missing sysfs file, is printed and ends the check.
        if (context != null) {
            String scaleMode = PreferencesUtil.readString(context.getString(R.string.input_surface_view_stretch_model), context.getString(R.string.input_surface_view_stretch_model_default));
            if (scaleMode.equals(context.getString(R.string.input_surface_view_stretch_model_default))) {
                if (previewEnable) {
                    try {
                        // The sysfs directory can be overridden with the ktvbox.hdmiInSysfs system
                        // property.
                        String bridge = System.getProperty("ktvbox.hdmiInSysfs", "/sys/devices/tc358743");
                        FileReader fin = new FileReader(bridge + "/input_height");
                        FileReader fin1 = null;

                        // Up to 5 chars are read from each file and matched as substrings, so
                        // "1920\n" gives 1920. Any width other than 1920 or 1280, and any height
                        // other than 1080 or 720, becomes 0.
                        char[] widthtemp = new char[5];
                        char[] HeightTemp = new char[5];
                        String getWidthStr;
                        String getHeightStr;

                        int WidthInt = 0;
                        int HeightInt = 0;

                        try {
                            fin1 = new FileReader(bridge + "/input_width");
                            fin1.read(widthtemp, 0, 5);
                            fin.read(HeightTemp, 0, 5);
                        } finally {
                            fin.close();
                            if (fin1 != null) {
                                fin1.close();
                            }
                        }
                        getWidthStr = String.valueOf(widthtemp);
                        getHeightStr = String.valueOf(HeightTemp);

                        if (getWidthStr.contains("1920")) {
                            WidthInt = 1920;
                        } else if (getWidthStr.contains("1280")) {
                            WidthInt = 1280;
                        }

                        if (getHeightStr.contains("1080")) {
                            HeightInt = 1080;
                        } else if (getHeightStr.contains("720")) {
                            HeightInt = 720;
                        }
                        Log.d(TAG, "new hdmi in,width = " + getWidthStr + ", height = " + getHeightStr + ", to int " + WidthInt + "*" + HeightInt);

                        // WidthInt can only be 0, 1280 or 1920, so this test passes only for a
                        // recognised width. The inner test then catches a recognised width with an
                        // unrecognised height, such as 1920 with height 0. Width 0 goes to the
                        // no-signal branch.
                        if (WidthInt < 10000 && WidthInt > 100) {
                            //当输出分辨率改变后，动态修改输出的宽高，并保存到sp，防止下到软件再次启动宽高变了，画面变形
                            if ((WidthInt != 1920 && WidthInt != 1280) || (HeightInt != 720 && HeightInt != 1080)) {
                                hdmiInputted = false;
                                //非标准分辨率，隐藏SurfaceView
                                MainHandlerUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraSurface.setVisibility(View.INVISIBLE);
                                    }
                                });

                            } else {
                                hdmiInputted = true;
                                //当当前输出宽高与之前宽高一致，那么不应该修改camera的大小
                                if (mWidth != WidthInt || mHeight != HeightInt) {

                                    camera.stopPreview();
                                    previewRunning = false;

                                    Camera.Parameters mPara = camera.getParameters();
                                    Log.d(TAG, "hdmiin width and height change to " + WidthInt + "*" + HeightInt);
                                    mPara.setPreviewSize(WidthInt, HeightInt);
                                    camera.setParameters(mPara);

                                    camera.startPreview();
                                    previewRunning = true;
                                    mWidth = WidthInt;
                                    mHeight = HeightInt;
                                    //保存输入的宽高
                                    PreferencesUtil.writeInt(LAST_WIDTH, mWidth);
                                    PreferencesUtil.writeInt(LAST_HEIGHT, mHeight);
                                }
                                //当有信号输入时，展示SurfaceView
                                MainHandlerUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraSurface.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                        } else {
                            hdmiInputted = false;
                            //当无信号输入时，隐藏SurfaceView，显示黑屏背景
                            MainHandlerUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    cameraSurface.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 处理非标准分辨率输入的纠正问题，按输入宽高拉伸SurfaceView
     */
    private void dealWithSpecialInput(int width, int height) {
        Log.i(TAG, "dealWithSpecialInput:" + width + "*" + height);

        // context must be an Activity for this cast to succeed.
        Point realSize = Utils.getRealSize(((Activity) context));
        ViewGroup.LayoutParams videoViewParam = cameraSurface.getLayoutParams();

        // The view scales by the ratio of screen to input size, plus a few pixels of margin; a
        // 1920*1080 screen with a 1280*720 input gives 1920*1.5+2 = 2882 wide and 1080*1.5+4 =
        // 1624 high.
        videoViewParam.width = (int) (realSize.x * ((float) realSize.x / (float) width) + 2);
        //高度额外加4个像素
        videoViewParam.height = (int) (realSize.y * ((float) realSize.y / (float) height) + 4);
        cameraSurface.requestLayout();
    }

    public boolean isPreviewEnable() {
        return previewEnable;
    }

    /**
     * Only the view's visibility and previewRunning change; the camera preview itself is not
     * stopped or started. When the requested state already matches previewRunning, or the camera
     * is null, only previewEnable is stored.
     */
    public void setVideoEnable(boolean previewEnable) {
        this.previewEnable = previewEnable;
        if (previewRunning != this.previewEnable) {
            if (camera == null) {
                Log.d(TAG, "HDMIInputController  initialization failure!");
            } else {
                try {
                    if (this.previewEnable) {
                        cameraSurface.setVisibility(View.VISIBLE);
                        previewRunning = true;
                    } else {
                        cameraSurface.setVisibility(View.INVISIBLE);
                        previewRunning = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            try {
                // The texture and callback are detached before stop and release, and camera is set
                // to null so later calls see no camera.
                camera.setPreviewTexture(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewRunning = false;
                camera.release();
                camera = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAudioEnable(boolean isAudioEnable) {
        // With HDMI audio turned off in preferences, stopHdmiIn is called every time and
        // isAudioEnable is left unchanged. Otherwise a request matching the current state returns
        // early. The flag is updated before the reflective call, so it keeps the new value even
        // when that call throws.
        if (!isHdmiAudioOpen) {
            try {
                AudioManager.class.getMethod("stopHdmiIn").invoke(audioManager);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            if (this.isAudioEnable == isAudioEnable) {
                return;
            } else {
                this.isAudioEnable = isAudioEnable;
            }
            if (isAudioEnable) {
                try {
                    AudioManager.class.getMethod("startHdmiIn").invoke(audioManager);
                } catch (Throwable e) {
                    // A failed call turns off the stored preference, but the cached
                    // isHdmiAudioOpen changes only at the next init.
                    PreferencesUtil.writeBoolean(context.getString(R.string.hdmi_in_audio_enable), false);
                    ToastUtil.showOkToast("不支持HDMI声音输入");
                    return;

                }
                ToastUtil.showOkToast("HDMIAudio已打开");
            } else {
                try {
                    AudioManager.class.getMethod("stopHdmiIn").invoke(audioManager);
                } catch (Throwable e) {
                    PreferencesUtil.writeBoolean(context.getString(R.string.hdmi_in_audio_enable), false);
                    ToastUtil.showOkToast("不支持HDMI声音输入");
                    return;
                }
                ToastUtil.showOkToast("HDMIAudio已关闭");
            }
        }
    }

    public boolean isAudioEnable() {
        return isAudioEnable;
    }

    /**
     * 启用/禁止音频，当前设置取反
     */
    public void toggleAudioIn() {
        // Goes through setAudioEnable, so its preference check and early return still apply.
        setAudioEnable(!this.isAudioEnable);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Errors while opening or configuring the camera show a toast. setHDMIIn still runs
        // afterwards and skips its work only if camera stayed null.
        try {
            // Open camera
            camera = Camera.open(0);
            Camera.Parameters mPara;
            mPara = camera.getParameters();
            //设置视频输入格式参数
            mPara.setPreviewFormat(ImageFormat.YV12);
            //横竖屏显示
            camera.setDisplayOrientation(0);
            camera.setParameters(mPara);
            camera.setPreviewTexture(surface);
            //开启预览
            camera.startPreview();
            previewRunning = true;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showErrorToast("打开HDMI IN失败");
        }
        setHDMIIn();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Preview is stopped before the new texture is attached and restarted after it.
        if (previewRunning) {
            camera.stopPreview();
            previewRunning = false;
        }
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
            previewRunning = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releasing here means the next available surface reopens the camera in
        // onSurfaceTextureAvailable.
        releaseCamera();
        // true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * setVideoEnable changes this flag without touching the camera, so it follows the view's
     * visibility as well as the camera's preview state.
     */
    public boolean isPreviewRunning() {
        return previewRunning;
    }


    /**
     * Stays true until a check finds no signal or an unrecognised size.
     */
    public boolean isHdmiInputted() {
        return hdmiInputted;
    }
}
