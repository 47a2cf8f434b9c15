/*
 * Main screen of the updater: it tracks the link state, jogs the machine with four arrow buttons,
 * and runs the check, download and send steps of an update. Tapping update posts a RequestTask
 * whose reply arrives as message 1027. That reply is parsed into updateInfo and the password
 * dialog is shown. Its version list is then matched against currentVersion, which case 992 sets
 * from the machine's GETVER reply, and a match opens a confirm dialog. downloadFile runs on a
 * worker thread and reports progress through sendState. The handler reads the shared totalSize and
 * downloadedSize fields on the main thread, and on completion starts FileSendTask. The AppState
 * singleton's connected and ready flags gate every machine command, and isActive gates every
 * handler message.
 */
package com.ixderex.updatemachine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ui.widget.dialog.util.DialogUtil;

import app.update.common.AppPreferences;
import app.update.common.AppState;
import app.update.common.BluetoothConnection;
import app.update.common.ConnectionReceiver;
import app.update.common.EditDialog;
import app.update.common.ExecutorHolder;
import app.update.common.InstanceHolder;
import app.update.common.MessageDialog;
import app.update.common.UpdateManager;

import app.update.task.DownloadTask;
import app.update.task.FileSendTask;
import app.update.task.UpdateConfirmAction;

import app.update.comm.CommandSender;
import app.update.comm.RequestTask;

import com.alibaba.fastjson.JSON;

import me.jessyan.autosize.internal.CustomAdapt;

import com.ixderex.data.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener, View.OnTouchListener {

    /**
     * Single message sink for this screen: ConnectionReceiver, CommandSender, RequestTask and
     * sendState all post to it, and the cases in handleMessage are keyed by msg.what.
     */
    public ActivityHandler handler;
    /**
     * True from onResume until onStop or onDestroy. While it is false, handleMessage drops every
     * message, so a reply that arrives while the screen is in the background is lost.
     */
    public boolean isActive = true;
    public ConnectionReceiver connectionReceiver;
    public AppPreferences messageHelper;
    public Button bleButton;
    public Button updateButton;

    public ImageButton xLessButton;
    public ImageButton xAddButton;
    public ImageButton yLessButton;
    public ImageButton yAddButton;

    public ProgressBar progressBar;

    /**
     * Double-back-press flag: the first press sets it, and message 999, posted 2000 ms later,
     * clears it.
     */
    public boolean exitPending = false;

    // 应用文件目录路径
    public String filesDirPath;
    // 更新辅助类
    public UpdateManager updateManager = new UpdateManager();
    // 版本
    public String currentVersion = "";
    /**
     * Requested together under request code 100. The result is handled in
     * onRequestPermissionsResult.
     */
    public String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,};
    /**
     * Only decides whether a request is made at all; the request itself always passes the full
     * permissions array.
     */
    public List<String> deniedPermissions = new ArrayList<String>();// 保存未获取到的权限

    // 开启下载线程
    public static void startDownloadThread(MainActivity activity) {
        (activity.downloadThread = new Thread(new DownloadTask(activity))).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 始终隐藏软键盘，键盘弹出时平移窗口
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // 防止锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 取消顶部标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //危险权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 请求所需权限
            deniedPermissions.clear();
            // Collects the permissions not yet granted. For example, if only the location
            // permissions are missing, the list has two entries and the request below still fires.
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            // 判断是否存在需要授取的权限
            if (deniedPermissions.size() > 0) {
                // Asks for all four permissions, including ones already granted, whenever at least
                // one is missing.
                ActivityCompat.requestPermissions(this, permissions, 100);
            }
        }

        // requestWindowFeature above runs before setContentView, because the platform requires
        // window features to be set before content is added.
        setContentView(R.layout.activity_main);

        //获取文件路径
        filesDirPath = getFilesDir().toString();
        //初始化dialog
        DialogUtil.setupWindow(this, true);
        DialogUtil.setupStatusBar(this);

        // 初始化消息与命令辅助类
        messageHelper = new AppPreferences(this);

        // 初始化Handler
        handler = new ActivityHandler(this);

        // 初始化组件
        bleButton = findViewById(R.id.bt_ble);
        updateButton = findViewById(R.id.bt_update);
        xAddButton = findViewById(R.id.ib_xadd);
        xLessButton = findViewById(R.id.ib_xless);
        yAddButton = findViewById(R.id.ib_yadd);
        yLessButton = findViewById(R.id.ib_yless);
        progressBar = findViewById(R.id.progressBar1);

        // 设置按钮点击事件
        bleButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        // Touch listeners rather than click listeners, so that pressing and releasing can each
        // send their own machine command.
        xAddButton.setOnTouchListener(this);
        xLessButton.setOnTouchListener(this);
        yAddButton.setOnTouchListener(this);
        yLessButton.setOnTouchListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failures during instance teardown are swallowed, so isActive is still cleared and
        // pending messages are still removed.
        try {
            InstanceHolder.getInstance().destroyInstances(true);
        } catch (Exception e) {

        }

        // 分发退出事件
        isActive = false;
        // 清空Handler
        if (handler != null) {
            // Removes every queued message and callback, including a pending 999 reset.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First press shows a toast and schedules the reset. A second press within two seconds
            // calls destroyInstances(false) instead.
            if (!exitPending) {
                exitPending = true;
                messageHelper.showToast(getString(R.string.tip_exit_app));
                //handler 消息返回
                handler.sendEmptyMessageDelayed(999, 2000);
            } else {
                try {
                    InstanceHolder.getInstance().destroyInstances(false);
                } catch (Exception e) {

                }
            }
            // Returns without calling super, so this method never passes the back key on to the
            // default handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        // 暂停后未停止时，先注销上次注册的广播
        if (connectionReceiver != null) {
            // If onStop did not run since the last resume, the old receiver is still registered,
            // so it is unregistered first to avoid two registrations.
            connectionReceiver.context.unregisterReceiver(connectionReceiver.receiver);
        }
        // A new receiver is bound to this handler and registered only for Bluetooth ACL disconnect
        // broadcasts.
        connectionReceiver = new ConnectionReceiver(this, handler);
        //注册蓝牙连接断开广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        connectionReceiver.context.registerReceiver(connectionReceiver.receiver, filter);

        // 未连接时直接返回
        if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
            // Continues when either the Bluetooth link (connected) or the WIFI link (ready) is up.
            // CommandSender is then pointed at this handler, and the GETVER reply is parsed by
            // case 992 into currentVersion, which the password dialog later matches.
            return;
        }
        // 借用命令处理器获取下机器状态
        CommandSender.getInstance().handler = handler;

        // 获取版本
        messageHelper.runCommandTask("GETVER;");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here so that handler messages arriving while stopped are ignored.
        isActive = false;
        //销毁蓝牙连接状态广播
        if (connectionReceiver != null) {
            BroadcastReceiver receiver = connectionReceiver.receiver;
            if (receiver != null) {
                // Unregistered and then nulled, so the next onResume does not try to unregister it
                // a second time.
                connectionReceiver.context.unregisterReceiver(receiver);
            }
            connectionReceiver = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_ble:
                // Before opening the scan screen, this closes the second socket, tears down the
                // Bluetooth connection and clears ready. A failure in any of these steps is only
                // printed, and navigation still happens.
                AppState.getInstance().setUseFirstStream(true);
                // 存储蓝牙标记
                messageHelper.savePreference(getApplicationContext(), "bleflag", "0");
                // 标记机器设备社状态
                AppState.getInstance().setReady(false);
                //获取连接状态
                boolean state = AppState.getInstance().isUseFirstStream();
                try {
                    //判断通信状态，并关闭通信
                    BluetoothConnection.getInstance().closeSecondSocket();
                    if (!state) {
                        BluetoothConnection.getInstance().disconnect();
                    }
                    BluetoothConnection.getInstance().destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 跳转扫描蓝牙列表页面
                startActivity(new Intent(this, SearchBleActivity.class));
                break;
            // Requires a live link. It shows checkDialog, then posts a RequestTask on the shared
            // executor with what 1027 and a JSON body such as {"url":"..."}. Case 1027 closes the
            // dialog when the reply arrives.
            case R.id.bt_update:
                // 未连接时直接返回
                if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                    messageHelper.showToast(getString(R.string.ble_stat_disconnect));
                    return;
                }
                //显示查询版本信息
                checkDialog = DialogUtil.createProgressDialog(this, getString(R.string.check_update) + "...", true);
                checkDialog.show();
                //查询版本信息
                try {
                    JSONObject object = new JSONObject();
                    object.put("url", "http://www.update-server.example/app/updateFile/version_pass.txt");
                    // A JSONException can only come from put, in which case no request is made and
                    // checkDialog stays open.
                    ExecutorHolder.executor.execute(new RequestTask(handler, 1027, object.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 未连接不处理点击事件
        switch (view.getId()) {
            // Each arrow sends THCHn on press and "@" on release. Returning true from ACTION_DOWN
            // consumes the gesture, so this view goes on to receive the matching ACTION_UP. Any
            // other action, such as a move or a cancel, falls through to return false.
            case R.id.ib_xless:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        // Without a link the event is still consumed, but nothing is sent.
                        return true;
                    }
                    // Only this arrow sets head state 2 on press; the other three set 1.
                    AppState.getInstance().setHeadStat(2);
                    messageHelper.runCommandTask("THCH2;");
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    // Release sends "@" and puts the head state back to 1.
                    messageHelper.runCommandTask("@");
                    AppState.getInstance().setHeadStat(1);
                    return true;
                }
                break;
            // Same press and release pattern, with THCH1.
            case R.id.ib_xadd:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    AppState.getInstance().setHeadStat(1);
                    messageHelper.runCommandTask("THCH1;");
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    messageHelper.runCommandTask("@");
                    AppState.getInstance().setHeadStat(1);
                    return true;
                }
                break;
            // Same press and release pattern, with THCH3.
            case R.id.ib_yless:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    AppState.getInstance().setHeadStat(1);
                    messageHelper.runCommandTask("THCH3;");
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    messageHelper.runCommandTask("@");
                    AppState.getInstance().setHeadStat(1);
                    return true;
                }
                break;
            // Same press and release pattern, with THCH4.
            case R.id.ib_yadd:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    AppState.getInstance().setHeadStat(1);
                    messageHelper.runCommandTask("THCH4;");
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!AppState.getInstance().isConnected() && !AppState.getInstance().isReady()) {
                        return true;
                    }
                    messageHelper.runCommandTask("@");
                    AppState.getInstance().setHeadStat(1);
                    return true;
                }
                break;
        }
        // Views other than the four arrows, and unhandled actions, are left to the default touch
        // handling.
        return false;
    }

    // 显示输入密码对话框
    public final void showPasswordDialog(final String password) {
        // The password passed in is updateInfo's pass, which the caller has already checked for
        // null.
        final EditDialog editDialog = new EditDialog(this);
        final EditText inputField = editDialog.inputField;
        // 设置取消按钮事件
        editDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        editDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the check, so after a wrong password the user must tap
                // update again.
                editDialog.dismiss();
                // 判断密码是否正确
                if (inputField.getText().toString().trim().equals(password)) {
                    boolean versionFound = false;
                    int versionIndex = 0;
                    // 判断是否存在匹配的版本
                    for (int i = 0; i < updateInfo.getVersion().size(); i++) {
                        if (currentVersion.equals(updateInfo.getVersion().get(i))) {
                            versionFound = true;
                            versionIndex = i;
                            break;
                        }
                    }
                    // 存在匹配版本时，提示确认更新
                    if (versionFound) {
                        // Kept on the activity so that code reached from the confirm dialog can
                        // read which entry was chosen. It keeps its previous value when nothing
                        // matches.
                        selectedVersionIndex = versionIndex;
                        MessageDialog dialog = new MessageDialog(MainActivity.this);
                        dialog.message = getString(R.string.tip_check_version) + updateInfo.getVersion().get(selectedVersionIndex);
                        dialog.title = getString(R.string.tip);
                        // UpdateConfirmAction receives both the activity and the dialog it belongs
                        // to.
                        dialog.callback = new UpdateConfirmAction(MainActivity.this, dialog);
                        dialog.show();

                    } else {
                        // No version matched, so a toast is shown and no confirm dialog opens.
                        messageHelper.showToast(getString(R.string.error_version));
                    }
                } else {
                    messageHelper.showToast(getString(R.string.tip_input_pass_error));
                }
            }
        });
        // 显示密码输入框
        editDialog.titleView.setText(getString(R.string.tip_input_pass));
        editDialog.show();
    }

    /**
     * Progress dialog shown while the version file is queried. Both cases 1027 and 997 cancel it
     * if it is still showing.
     */
    public Dialog checkDialog;
    /**
     * Replaced on every 1027 reply that parses successfully.
     */
    public UpdateInfo updateInfo;
    /**
     * -1 until a version match has been confirmed in the password dialog.
     */
    public int selectedVersionIndex = -1;

    // 处理界面更新的消息
    @SuppressLint("HandlerLeak")
    public static class ActivityHandler extends Handler {

        /**
         * Weak reference, so queued messages do not keep a destroyed activity from being
         * collected.
         */
        public WeakReference<MainActivity> activityRef;

        public ActivityHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reference is read twice, so the second null check covers it being cleared in
            // between. The isActive check then drops messages for a stopped screen.
            if (activityRef.get() == null) {
                return;
            }
            MainActivity activity = activityRef.get();
            if (activity == null || !activity.isActive) {
                return;
            }
            // Codes -1 to 2 come from sendState on the download thread, 1027 comes from
            // RequestTask, and 999 comes from the back-key delay.
            switch (msg.what) {
                case -1://下载失败
                    activity.messageHelper.showToast(activity.getString(R.string.tip_down_faile));
                    break;
                case 0://开始下载更新文件
                    // totalSize is whatever getContentLength returned, which is -1 when the server
                    // sends no length.
                    activity.progressBar.setMax(activity.totalSize);
                    break;

                case 1://正在下载文件
                    // Reads the running byte count at the time of handling, not at the time of
                    // posting, so several queued 1 messages may show the same value.
                    activity.progressBar.setProgress(activity.downloadedSize);
                    break;
                case 2://完成下载文件
                    //结束线程
                    if (activity.downloadThread != null) {
                        activity.downloadThread.interrupt();
                        activity.downloadThread = null;
                    }
                    //弹出完成提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_down_succ));
                    //发送文件
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setIcon(R.mipmap.app);
                    progressDialog.setTitle(activity.getString(R.string.tip_send_file));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(activity.getString(R.string.tip_not_lock));
                    progressDialog.show();

                    new Thread(new FileSendTask(activity, progressDialog)).start();
                    break;
                case 1010:
                    break;
                // Whatever the result, the check dialog closes first. The password dialog opens
                // only when parsing succeeds and pass is non-null. Bad JSON or a missing pass ends
                // silently.
                case 1027:
                    //关闭检查对话框
                    if (activity.checkDialog != null) {
                        if (activity.checkDialog.isShowing()) {
                            activity.checkDialog.cancel();
                        }
                    }
                    // 解析下载的json
                    String jsonFile = (String) msg.obj;
                    // A null reply only closes the dialog.
                    if (null != jsonFile) {
                        try {
                            activity.updateInfo = JSON.parseObject(jsonFile, UpdateInfo.class);
                            if (activity.updateInfo.getPass() != null) {
                                // 显示密码输入框
                                activity.showPasswordDialog(activity.updateInfo.getPass());
                            }
                        } catch (Exception e) {
                            // 解析失败时忽略
                        }
                    }
                    break;
                // 更新成功
                case 25:
                    activity.messageHelper.showToast(activity.getString(R.string.tip_update_success));
                    break;
                // Takes the text between the first ":" and the first ";" of the whole reply. For
                // example, "VER:1.2;" gives indexOf(":")=3 and indexOf(";")=7, so substring(4,7)
                // is "1.2". Without ";", "VER:1.2" gives "1.2". A reply lacking "VER:" leaves
                // currentVersion unchanged.
                case 992: {
                    String reply = (String) msg.obj;
                    // 版本获取成功
                    if (reply != null && reply.contains("VER:")) {
                        String version;
                        if (reply.contains(";")) {
                            version = reply.substring(reply.indexOf(":") + 1, reply.indexOf(";"));
                        } else {
                            version = reply.substring(reply.indexOf(":") + 1, reply.length());
                        }
                        activity.currentVersion = version;
                    }
                    break;
                }
                // WIFI link failed, so ready is cleared and every machine command is gated off
                // until a link returns.
                case 993:
                    // WIFI连接失败
                    AppState.getInstance().setReady(false);
                    // 显示连接失败提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_conn_faile));
                    break;
                // WIFI is up. After setting ready, this also sends GETVF.
                case 994:
                    // WIFI连接成功
                    AppState.getInstance().setReady(true);
                    // 显示WIFI已连接提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_wifi_connected));
                    activity.messageHelper.runCommandTask("GETVF;");
                    break;
                // WIFI closed. Only ready is cleared, so the Bluetooth connected flag is
                // untouched.
                case 995:
                    // WIFI CLOSE
                    AppState.getInstance().setReady(false);
                    // 显示WIFI已断开提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_wifi_close));
                    break;
                // Communication failure. Only the Bluetooth connected flag is cleared.
                case 996:
                    // 通信失败
                    AppState.getInstance().setConnected(false);
                    // 显示连接失败提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_conn_faile));
                    break;
                // Bluetooth connected. Like onResume, this repoints CommandSender at this handler
                // and requests GETVER, so currentVersion is refreshed after each connect.
                case 997: {
                    //关闭检查对话框
                    if (activity.checkDialog != null) {
                        if (activity.checkDialog.isShowing()) {
                            activity.checkDialog.cancel();
                        }
                    }
                    // 连接成功
                    AppState.getInstance().setConnected(true);
                    // 显示蓝牙已连接提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_ble_connected));
                    // 借用命令处理器获取下机器状态
                    CommandSender.getInstance().handler = activity.handler;
                    // 获取软件版本
                    activity.messageHelper.runCommandTask("GETVER;");
                    break;
                }
                // Disconnected. connected is cleared; ready is left as it was.
                case 998:
                    // 已断开连接
                    AppState.getInstance().setConnected(false);
                    // 显示蓝牙已断开提示
                    activity.messageHelper.showToast(activity.getString(R.string.tip_ble_close));
                    break;
                // The two-second back-press window has passed, so the next back press starts over
                // with a toast.
                case 999:
                    //恢复按钮状态
                    activity.exitPending = false;
                    break;
            }
        }
    }

    // 下载线程
    public Thread downloadThread;

    /**
     * 下载更新文件
     * @param url 下载地址
     * @param path 保存文件的目录
     * @param fileName 文件名称
     */
    public void downloadFile(String url, String path, String fileName) throws IOException {
        // Performs blocking network I/O, and Android throws NetworkOnMainThreadException if this
        // runs on the main thread. Read and write IOExceptions propagate to the caller without
        // posting -1.
        URL downloadUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
        conn.setRequestMethod("GET");
        // 16-second limits for both connecting and each read.
        conn.setConnectTimeout(16 * 1000);
        conn.setReadTimeout(16 * 1000);
        // The first getResponseCode call sends the request, and later calls return the cached
        // code.
        Log.e("HttpReques", "getResponseCode: " + conn.getResponseCode());
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            //获得文件的总大小
            totalSize = conn.getContentLength();
            Log.e("fizesize==", totalSize + "");

            File dir = new File(path);
            File file = new File(path, fileName);

            // Creates the directory if needed and deletes any old copy, so the stream always
            // writes a fresh file.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            //写入本地
            FileOutputStream out = new FileOutputStream(path + "/" + fileName);
            // 1 KB buffer, with one progress message per chunk read. For example, a 1 MB file
            // posts about 1024 messages with what 1.
            byte[] buf = new byte[1024];
            int len;
            downloadedSize = 0;
            //开始下载
            sendState(0);
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
                //更新下载进度
                downloadedSize += len;
                sendState(1);
            }
            // The output is closed before 2 is posted, so the file is complete before FileSendTask
            // starts.
            out.close();
            //下载完毕
            sendState(2);
            //关闭流
            try {
                is.close();
            } catch (Exception e) {
                // A close failure posts -1 after 2 has already been posted.
                sendState(-1);
                Log.e("tag", "error: " + e.getMessage(), e);
            }
        } else {
            // A non-200 code below 400, such as 204 or an unfollowed 3xx, posts nothing.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                sendState(-1);
            }
        }
    }

    /**
     * 发送下载状态
     *
     * @param state -1:失败，0:开始下载，1：正在下载，2：下载结束
     */
    public final void sendState(int state) {
        // The handler delivers to the main looper it was created on in onCreate, so worker threads
        // can call this. obtainMessage reuses pooled messages.
        Message msg = handler.obtainMessage();
        msg.what = state;
        handler.sendMessage(msg);
    }

    //下载文件的总大小
    public int totalSize;
    //已经下载的文件大小
    public int downloadedSize;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Only the first result, the read-storage permission, is examined, and a denial is
            // only logged.
            if (grantResults.length == permissions.length) {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Log.e("permission==", "Obtaining permission failed");
                    return;
                }
            }
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Whatever orientation a caller asks for, portrait is always applied.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean isBaseOnWidth() {
        // For the autosize library, false means layouts are scaled by screen height rather than
        // width.
        return false;
    }

    @Override
    public float getSizeInDp() {
        // Design height in dp that the autosize library scales against.
        return 750;
    }
}
