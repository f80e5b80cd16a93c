/*
 * Exposes methods that a web page calls through the host framework's plugin bridge. Each method
 * receives the calling webview and a JSON argument array, and treats the first element as the JS
 * callback id. Results from launched activities come back through one-shot listeners registered on
 * the app object; each listener unregisters itself on its first onActivityResult event and only
 * then checks the request code. The update path checks storage permission below API 26, or the
 * install-unknown-apps grant from API 26 on, then hands the download URL from the second argument
 * to UpdateService. Failures reach the page as an errMsg object through errorCallback.
 */
package com.example.H5PlusPlugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.aiqy.nmsafety.R;
import cn.aiqy.service.UpdateService;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPlugintest extends StandardFeature {
    /**
     * Shared by checkPermission and the storage request in updateApp, so results from either
     * arrive under the same code.
     */
    private  static  final  int PERMISSION_REQUESTCODE=99;
    private static final int PERMISSION_REQUESTCODE1=100;
    /**
     * Request code for startActivityForResult in pickFile and activityCallBack; their listeners
     * act only on results carrying it.
     */
    private static final int REQUESTCODE = 10000;
    /**
     * The set checkPermission verifies; any that are not yet granted are requested together.
     */
    private String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MediaPlayer mediaPlayer;
    /**
     * Gates both building the player in initBeepSound and starting it in playBeepSoundAndVibrate.
     */
    private boolean playBeep = true;
    /**
     * Applied to both left and right channels, on the player's 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;
    public static final String VIBRATOR_SERVICE = "vibrator";
    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] options) {
    }
    /**
     * 检查并申请所需权限
     *
     * @param pWebview
     * @param pArgs
     */
    public void checkPermission(IWebview pWebview, JSONArray pArgs){
        Activity activity = pWebview.getActivity();
        //校验是否已具有相机和存储权限
        if (Build.VERSION.SDK_INT >= 23) {
            // Runtime permissions exist only from API 23; below that they are granted at install,
            // so nothing is requested. Only missing permissions are collected, e.g. with camera
            // granted and storage not, one entry is requested.
            List<String> needRequest =  new ArrayList<String>();
            //检查权限
            for (String per : permissions) {
                int check = ContextCompat.checkSelfPermission(activity, per);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(per);
                }
            }
            // When every permission is already held nothing happens, and in neither case is a
            // callback sent to the page.
            if (needRequest.size()>0) {//有权限没有通过，需要申请
                startRequestPermission(activity,needRequest.toArray(new String[needRequest.size()]));
            }
        }
    }
    private void startRequestPermission(Activity activity,String[] permission) {
        // The request is asynchronous; the user's answer is delivered to the activity under
        // PERMISSION_REQUESTCODE, not returned here.
        ActivityCompat.requestPermissions(activity,permission,PERMISSION_REQUESTCODE);
    }

    //唤起文件选取
    public void pickFile(IWebview pWebview, JSONArray pArgs){
        // GET_CONTENT with the openable category and a wildcard type lets any provider offer any
        // file that can be opened as a stream.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        IApp app = pWebview.obtainFrameView().obtainApp();
        // Registered before startActivityForResult so the result event cannot arrive before a
        // listener exists.
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType eventType, Object args) {
                // args holds request code, result code and intent in that order; the intent may be
                // null when the picker is cancelled.
                Object[] data = (Object[])args;
                int requestCode = (Integer) data[0];
                Intent event = (Intent)data[2];

                if(eventType == SysEventType.onActivityResult){
                    // Removal happens on the first result of any request code, before the code is
                    // compared.
                    app.unregisterSysEventListener(this, SysEventType.onActivityResult);
                    if (requestCode == REQUESTCODE && event != null && event.getData() != null){
                        // The chosen Uri is only logged; no callback is sent to the page.
                        Log.i("data",event.getData().toString());
                    }
                }
                return false;
            }
        }, SysEventType.onActivityResult);
        pWebview.getActivity().startActivityForResult(intent, REQUESTCODE);
    }
    //更新APP
    public void updateApp(IWebview pWebview, JSONArray pArgs) {
        Activity activity = pWebview.getActivity();
        Context context = pWebview.getContext();
        final String callBackId = pArgs.optString(0);
        final int SDK_Version=Build.VERSION.SDK_INT;
        // Below API 26, installing needs no per-app unknown-sources grant, so only storage access
        // gates the download.
        if(SDK_Version<26){
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //提示用户申请权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The explanatory toast appears only after the user has declined before; the
                    // request below is made in either case.
                    Toast.makeText(activity, "请允许访问您的存储卡，否则无法正常升级！",
                            Toast.LENGTH_SHORT).show();
                }
                // The update is not started in this call, so after granting, updateApp must run
                // again to download.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUESTCODE);
            }else {
                startUpdateService(pWebview, pArgs);
            }
        }else if(SDK_Version>=26){
            //版本大于等于8.0时
            PackageManager packageManager = activity.getPackageManager();
            // Reflects this app's install-unknown-apps grant, which the user can only change in
            // system settings.
            if (packageManager.canRequestPackageInstalls()) {
                startUpdateService(pWebview, pArgs);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.icon);
                builder.setTitle("提醒");
                builder.setMessage("升级应用需要打开未知来源权限，请去设置中开启权限");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageUri = Uri.parse("package:" + context.getPackageName());
                        // The package Uri opens the settings page for this app alone.
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        IApp app1 = pWebview.obtainFrameView().obtainApp();
                        app1.registerSysEventListener(new ISysEventListener() {
                            @Override
                            public boolean onExecute(SysEventType eventType, Object args) {
                                Object[] data = (Object[])args;
                                int requestCode = (Integer) data[0];
                                if(eventType == SysEventType.onActivityResult){
                                    app1.unregisterSysEventListener(this, SysEventType.onActivityResult);
                                    // 111 ties the result to the settings launch below. The grant
                                    // is re-read rather than trusting the result code.
                                    if (requestCode == 111) {
                                        if (packageManager.canRequestPackageInstalls()) {
                                            startUpdateService(pWebview, pArgs);
                                        } else {
                                            // A refusal reaches the page as errMsg through the
                                            // same callback id.
                                            errorCallback(pWebview, callBackId, "用户取消");
                                        }
                                    }
                                }
                                return false;
                            }
                        }, SysEventType.onActivityResult);
                        activity.startActivityForResult(i, 111);
                    }
                });
                // Only a positive button is set, so dismissing the dialog any other way sends no
                // callback.
                builder.create().show();
            }

        } else{
            startUpdateService(pWebview, pArgs);
        }
    }

    /**
     * Expects pArgs[1] to be an object with a downloadUrl string; a missing object or key throws
     * JSONException, which is reported to the callback id in pArgs[0].
     */
    public void startUpdateService(IWebview pWebview, JSONArray pArgs){
        Intent intent = new Intent();
        intent.setClass(pWebview.getActivity(), UpdateService.class);
        final String callBackId = pArgs.optString(0);
        try {
            intent.putExtra("downloadUrl",  pArgs.getJSONObject(1).getString("downloadUrl"));
            // startService returns at once; no download progress or result is reported back from
            // here.
            pWebview.getActivity().startService(intent);
        } catch (JSONException e) {
            errorCallback(pWebview, callBackId, e.getMessage());
        }
    }
    /**
     * Launches the given intent under REQUESTCODE. On RESULT_OK, the extra named typeName is
     * parsed as a JSON object and passed to the page; any other result code sends that extra as
     * errMsg.
     */
    public void activityCallBack(IWebview pWebview, final String callBackId, final String typeName, Intent event){
        IApp app =  pWebview.obtainFrameView().obtainApp();
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType eventType, Object args) {
                Object[] data = (Object[])args;
                int requestCode = (Integer) data[0];
                int resultCode = (Integer) data[1];
                Intent event = (Intent)data[2];
                if(eventType == SysEventType.onActivityResult){
                    app.unregisterSysEventListener(this, SysEventType.onActivityResult);
                    if (requestCode == REQUESTCODE) {
                        if (resultCode == Activity.RESULT_OK) {
                            String result = event.getStringExtra(typeName);
                            try {
                                // An extra that is not valid JSON object text throws here and is
                                // reported as an error instead.
                                JSONObject resObj = new JSONObject(result);
                                JSUtil.execCallback(pWebview, callBackId, resObj, JSUtil.OK, false);
                            } catch (JSONException e) {
                                errorCallback(pWebview, callBackId, e.getMessage());
                            }
                        } else {
                            try {
                                // If reading the extra throws, e.g. on a null intent, the fallback
                                // cancelled message is sent.
                                String result = event.getStringExtra(typeName);
                                errorCallback(pWebview, callBackId, result);
                            } catch (Exception e) {
                                errorCallback(pWebview, callBackId, "用户取消");
                            }
                        }

                    }
                }
                return false;
            }
        }, SysEventType.onActivityResult);
        pWebview.getActivity().startActivityForResult(event, REQUESTCODE);
    }


    /**
     * 触发错误回调
     *
     * @param webview
     * @param callBackId
     * @param errorString
     */
    private void errorCallback(IWebview webview, String callBackId, String errorString) {
        JSONObject jsonErrObj = new JSONObject();
        try {
            jsonErrObj.put("errMsg", errorString);
            // Errors use the same OK status as successful results, so the page tells them apart by
            // the errMsg key.
            JSUtil.execCallback(webview, callBackId, jsonErrObj, JSUtil.OK, false);
        } catch (JSONException e) {
            System.out.println(e);
            // Fallback when building the object fails: the raw exception message is sent instead
            // of an object.
            JSUtil.execCallback(webview, callBackId, e.getMessage(), JSUtil.OK, false);
        }
    }



    /*
     * 解析mp3为MediaPlayer
     */
    private void initBeepSound(Activity activity) {
        // Builds the player once; while mediaPlayer is non-null, later calls reuse it.
        if (playBeep && mediaPlayer == null) {
            // While this activity is in front, the volume keys adjust the music stream the beep
            // plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
            // The raw resource is read through a descriptor with an offset and length because it
            // sits inside the package file.
            AssetFileDescriptor file = activity.getResources()
                    .openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // Closed once setDataSource has taken the descriptor, so it is not held open for
                // the player's lifetime.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the player is dropped, so playback is skipped later but vibration
                // still happens.
                mediaPlayer = null;
            }
        }
    }

    /*
     * 播放在Raw里的beep.mp3文件
     */

    @SuppressLint("ServiceCast")
    private void playBeepSoundAndVibrate(Activity activity) {
        // Sound plays only if initBeepSound has prepared a player.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) activity
                .getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms whatever playBeep is set to.
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /*
     * 设置播放文件完毕监听
     */
    private final OnCompletionListener beepListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds so the next start plays from the beginning without preparing again.
            mediaPlayer.seekTo(0);
        }
    };


}
