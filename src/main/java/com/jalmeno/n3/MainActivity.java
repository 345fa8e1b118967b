/*
 * Runs the main screen of a laser engraver controller that talks to the machine over Bluetooth LE.
 * Creation starts a background sequence that waits for permissions, then for an enabled adapter,
 * then scans and connects to the first device whose name contains "NEJE". A 300 ms timer then
 * polls the link and mirrors device state into views and blocking dialogs. Buttons send commands
 * through the shared conn, and a start packs the bitmap behind a header, erases device flash and
 * streams write commands. Global.offset holds the image position in device pixels for loading,
 * dragging, preview and job creation.
 */
package com.jalmeno.n3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.anline.permission.AnnPermission;
import cn.anline.permission.PermissionCallback;
import cn.anline.permission.PermissionItem;

import com.jalmeno.ble.BleConnectCallback;
import com.jalmeno.ble.BleSearcher;
import com.jalmeno.ble.BleSearcherCallback;
import com.jalmeno.ble.ConnBle;
import com.jalmeno.device.Device;
import com.jalmeno.device.classes.NejeSetting;
import com.jalmeno.device.classes.NejeWorkData;
import com.jalmeno.n3.Command.Commands;
import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.n3.activity.MyApplication;
import com.jalmeno.n3.neje.Header;
import com.jalmeno.tools.AndroidUtil;
import com.jalmeno.tools.ImageUtil;
import com.jalmeno.tools.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * conn, bleSearcher and the search dialog are created only in the Bluetooth-ready step of
 * runnableStartConnect. Handlers that dereference them depend on that step having run. The
 * periodic check restarts the whole sequence whenever the link drops and no search dialog is open.
 */
public class MainActivity extends BaseActivity {

    Menu menuMain;

    /**
     * Request code for ImageCenterActivity, checked in onActivityResult. The Bluetooth enable
     * request uses code 0, so the two results are told apart.
     */
    final int FOR_IMAGE = 1;

    /**
     * Created in the Bluetooth-ready step and cancelled before each replacement. It is also
     * cancelled by runOnCheckConnection just before it restarts the connect sequence, which then
     * schedules a fresh timer.
     */
    Timer timerCheckConnection;
    TextView textViewSTATE, textViewTemperature, textViewTimeCost, textViewCarvingTime, textViewPWM;
    Button buttonStart,buttonPreview,buttonLoadPicture;
    SeekBar seekBarCarvingTime,seekBarPWM;
    ImageView imageViewMain,imageViewPreview;
    Bitmap bitmapMain;
    ProgressBar progressBarCarvingProgress,progressBarSearching;
    /**
     * Filled when a job is started, from the header plus image bytes. The burn thread iterates
     * over it once the erase reply arrives.
     */
    ArrayList<byte[]> sflash_data_write_command_list;
    /**
     * When false, the Bluetooth branch of runnableStartConnect runs. When true, every Bluetooth
     * step is skipped, so conn and bleSearcher are never created.
     */
    boolean runOnAVD = false;
    /**
     * Filled on a background thread by WebUtil.getJsonConfig. The update check reads the keys
     * "enable", "versionCode" and "link" from it.
     */
    HashMap<String,String> remoteConfig = new HashMap<>();
    ListView listViewDevice;

    AlertDialog.Builder layoutDialog;
    /**
     * Kept as fields so the status poll and the buttons can test isShowing before building another
     * copy, and can dismiss a dialog once its condition clears.
     */
    AlertDialog dialogConnection,dialogPreview,dialogSetting,dialogTiltError,dialogDoorAjar,dialogHoming;
    View dialogViewSearch;
    BleSearcherCallback bleSearcherCallback;
    BleConnectCallback bleConnectCallback;
    ConnBle conn;
    BleSearcher bleSearcher;
    /**
     * Recreated in onStart and cancelled in onStop. Its scheduled task has an empty body, so the
     * timer only ticks once per second.
     */
    Timer TimerRequestHeartHeat;

    /**
     * Written by the permission callback on the UI thread. The background connect thread polls it
     * every 100 ms and proceeds once it becomes true.
     */
    boolean permissionOK = false;


    /**
     * Mirrors the device work state reported by each status poll. The preview, setting, parking,
     * homing, stop and load buttons use it to refuse actions that need an idle machine.
     */
    public STATE state = STATE.IDLE;
    public enum STATE{
        IDLE,
        CARVING,
        AT_PAUSE
    }

    /**
     * Besides the label, the Start button text is the real switch in the buttonStart case: "start"
     * text resumes or builds a job, while "pause" text pauses. This must therefore run on the UI
     * thread, as the delayed poll runnable does.
     */
    public void SetSTATE(STATE s) {
        state = s;
        if (state == STATE.IDLE) {
            buttonStart.setText(R.string.start);
            textViewSTATE.setText(R.string.state_idle);
        }
        if (state == STATE.CARVING) {
            buttonStart.setText(R.string.pause);
            textViewSTATE.setText(R.string.state_working);
        }
        if (state == STATE.AT_PAUSE) {
            buttonStart.setText(R.string.start);
            textViewSTATE.setText(R.string.state_pause);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global is initialised before the layout is inflated and before the connect thread
        // starts, because that thread and the poll read Global.mBluetoothAdapter,
        // Global.handlerDelayPost and Global.offset.
        Global.GlobalInit(this);
        setContentView(R.layout.activity_main);
        setTitle("NEJE v"+ AndroidUtil.getVersionName(this));
        WebUtil.GetNetImageList(MyApplication.netImageList);


        textViewSTATE = findViewById(R.id.textViewSTATE);
        textViewTemperature = findViewById(R.id.textViewTemperature);
        textViewTimeCost = findViewById(R.id.textViewTimeCost);
        textViewCarvingTime = findViewById(R.id.textViewCarvingTime);
        textViewPWM = findViewById(R.id.textViewPWM);
        buttonStart = findViewById(R.id.buttonStart);
        buttonPreview = findViewById(R.id.buttonPreview);
        buttonLoadPicture = findViewById(R.id.buttonLoadPicture);
        seekBarCarvingTime = findViewById(R.id.seekBarCarvingTime);
        seekBarPWM = findViewById(R.id.seekBarPWM);
        imageViewMain = findViewById(R.id.imageViewMain);

        progressBarCarvingProgress = findViewById(R.id.progressBarCarvingProgress);

        seekBarPWM.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarCarvingTime.setOnSeekBarChangeListener(seekBarChangeListener);



        // Runs on its own thread because the sequence blocks in sleep loops between phases. Each
        // UI step is posted to handler.
        new Thread(runnableStartConnect).start();

        // 远程获取框
        new Thread(new Runnable() {

            @Override
            public void run() {
                // An update dialog is offered only when the fetch succeeds, "enable" equals "yes"
                // and the installed code is lower. Integer.decode accepts decimal, "0x" hex or
                // leading-zero octal. For example, versionCode "12" with installed 11 shows the
                // dialog, while 12 or higher shows nothing.
                if(WebUtil.getJsonConfig("NEJE-Android-Main-NEJE3", remoteConfig)){
                    Log.d(TAG, "成功取得远程config:" + remoteConfig);
                    if(remoteConfig.get("enable").equals("yes")){
                     // runOnUiThread----------start
                        try{
                            // Dialog creation is moved to the UI thread because this check runs on
                            // the background thread started above.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(AndroidUtil.getVersionCode(MainActivity.this) < Integer.decode(remoteConfig.get("versionCode"))){

                                        AlertDialog.Builder b2 = new AlertDialog.Builder(MainActivity.this);
                                        b2.setTitle(R.string.new_version_ok);
                                        b2.setMessage(R.string.want_update);
                                        b2.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent _Intent = new Intent(Intent.ACTION_VIEW);
                                                // YES opens the configured "link" with ACTION_VIEW.
                                                // NO only closes the dialog.
                                                _Intent.setData(Uri.parse(remoteConfig.get("link")));
                                                startActivity(_Intent);
                                            }
                                        });
                                        b2.setNegativeButton("NO",null);
                                        b2.show();

                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // runOnUiThread----------end
                    }
                }else {
                    // Reached when getJsonConfig returns false. Nothing else is retried and the
                    // main screen stays usable.
                    Log.d(TAG, "取远程config失败！");
                    show(getString(R.string.check_update_fail));
                }
            }
        }).start();


    }









    /**
     * Three phases run in order, each posted to handler, with the calling thread polling every 100
     * ms in between. The first asks for permissions, the second checks for BLE and enables the
     * adapter, and the third builds the search dialog, connection, searcher and check timer.
     * runOnCheckConnection starts this runnable again on a new thread after a disconnect.
     */
    Runnable runnableStartConnect = new Runnable() {
        @Override
        public void run() {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<PermissionItem> permissonItems = new ArrayList<PermissionItem>();
                        permissonItems.add(new PermissionItem(Manifest.permission.CAMERA, "CAMERA", R.drawable.permission_ic_camera));
                        permissonItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "STORAGE", R.drawable.permission_ic_storage));
                        permissonItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "LOCATION", R.drawable.permission_ic_location));

                        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from
                        // Android 12 (S). On older releases only camera, storage and fine location
                        // are requested.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            permissonItems.add(new PermissionItem(android.Manifest.permission.BLUETOOTH_SCAN, "BLE_SCAN", R.drawable.permission_ic_sensors));
                            permissonItems.add(new PermissionItem(android.Manifest.permission.BLUETOOTH_CONNECT, "BLE_CONNECT", R.drawable.permission_ic_sensors));
                        }

                        // Closing the permission screen finishes the activity. Either onFinish or
                        // onGuarantee releases the wait loop, and onDeny leaves permissionOK
                        // unchanged.
                        PermissionCallback myPermissionCallback = new PermissionCallback() {
                            @Override
                            public void onClose() {
                                finish();
                            }

                            @Override
                            public void onFinish() {
                                permissionOK = true;
                            }

                            @Override
                            public void onDeny(String permission, int position) {
                            }

                            @Override
                            public void onGuarantee(String permission, int position) {
                                permissionOK = true;
                            }
                        };

                        AnnPermission.create(MainActivity.this)
                                .title(getString(R.string.dear_user))
                                .permissions(permissonItems)
                                .filterColor(Color.rgb(53,173,46))//图标的颜色
                                .msg(getString(R.string.need_permissions))//提示信息
                                .animStyle(R.style.PermissionAnimModal)//动画
                                .style(R.style.PermissionDefaultNormalStyle)//样式
                                .checkMutiPermission(myPermissionCallback);
                    }
                });
                //阻塞等待获取权限
                while(!permissionOK){ Thread.sleep(100); }

                // The background thread reaches this only after permissionOK becomes true.
                if(runOnAVD == false){
                    //做蓝牙的事情
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without the BLE feature an explanation is shown and the activity
                            // finishes when it is dismissed. In that branch
                            // Global.mBluetoothAdapter is not assigned here.
                            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                AlertDialog.Builder b2 = new AlertDialog.Builder(MainActivity.this);
                                b2.setTitle(R.string.no_ble);
                                b2.setMessage(R.string.ble_is_need);
                                b2.setPositiveButton(android.R.string.ok, null);
                                b2.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }
                                );
                                b2.show();
                            } else {
                                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                // The adapter is published through Global so the next wait loop,
                                // ConnBle and BleSearcher share it. If it is disabled, the system
                                // enable prompt is launched with request code 0, and the thread
                                // waits until the adapter reports enabled.
                                Global.mBluetoothAdapter = bluetoothManager.getAdapter();
                                // Ensures Bluetooth is enabled. If not,
                                // displays a dialog requesting user permission to enable Bluetooth.
                                if (Global.mBluetoothAdapter.isEnabled() == false) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, 0);
                                }
                            }
                        }
                    });
                    //阻塞等待蓝牙适配器
                    while(!(Global.mBluetoothAdapter != null && Global.mBluetoothAdapter.isEnabled())){ Thread.sleep(100); }
                    //蓝牙已就绪
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialogViewSearch = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_search, null);
                            listViewDevice = dialogViewSearch.findViewById(R.id.listViewDevices);
                            progressBarSearching = dialogViewSearch.findViewById(R.id.progressSearching);
                            Button button_stopSearch = dialogViewSearch.findViewById(R.id.buttonResearch);
                            Button buttonQuitSearch = dialogViewSearch.findViewById(R.id.buttonQuit);

                            layoutDialog = new AlertDialog.Builder(MainActivity.this);
                            layoutDialog.setTitle(R.string.searching);
                            layoutDialog.setView(dialogViewSearch);
                            // The dialog is not cancellable, so it leaves the screen only through
                            // Quit, which finishes the activity, or through the poll dismissing it
                            // once connected.
                            layoutDialog.setCancelable(false);
                            layoutDialog.create();

                            dialogConnection = layoutDialog.show();


                            // Despite its variable name, this button starts a new scan with the
                            // current searcher.
                            button_stopSearch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(bleSearcher != null){
                                        bleSearcher.StartSearch();
                                    }
                                }
                            });

                            buttonQuitSearch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });

                            // State names from the connection are applied to the search dialog
                            // title by posting to Global.handlerDelayPost, not by setting the
                            // title directly.
                            bleConnectCallback = new BleConnectCallback() {
                                @Override
                                public void onProgressChange(String stateName) {
                                    Global.handlerDelayPost.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogConnection.setTitle(stateName);
                                        }
                                    });
                                    Log.d(TAG, stateName);
                                }
                            };



                            bleSearcherCallback = new BleSearcherCallback() {
                                @Override
                                public void onSearchFailed(String reason) {
                                    progressBarSearching.setVisibility(View.INVISIBLE);
                                    dialogConnection.setTitle(reason);
                                }

                                @Override
                                public void onSearchStart() {
                                    // A new scan replaces the list adapter with an empty one, so
                                    // names from an earlier scan disappear.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBarSearching.setVisibility(View.VISIBLE);
                                            dialogConnection.setTitle(R.string.searching);
                                            ArrayAdapter<String> adapterTemp = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, new ArrayList<String>());
                                            listViewDevice.setAdapter(adapterTemp);
                                        }
                                    });
                                }

                                @Override
                                public void onSearchStop() {
                                    progressBarSearching.setVisibility(View.INVISIBLE);
                                    dialogConnection.setTitle(getString(R.string.search_stoped));
                                    Log.d(TAG, "停止搜索BLE设备");

                                    // After a scan ends, a found device named "Laser Carver"
                                    // switches the title to the down_neje_2_app message, since
                                    // only names containing "NEJE" trigger the automatic connect.
                                    for(BluetoothDevice bd : bleSearcher.searchedBleDeviceList){
                                        if(bd.getName().equals("Laser Carver")){
                                            dialogConnection.setTitle(getString(R.string.down_neje_2_app));
                                        }
                                    }
                                }

                                @Override
                                public void onBleDeviceFound(BluetoothDevice device) {
                                    // The whole list is rebuilt from searchedBleDeviceList on each
                                    // find, so the view always matches the searcher's list in
                                    // order.
                                    int size = bleSearcher.searchedBleDeviceList.size();
                                    String[] contentsToShow = new String[size];
                                    for (int i = 0; i < size; i++) {
                                        contentsToShow[i] = bleSearcher.searchedBleDeviceList.get(i).getName();
                                    }

                                    ArrayAdapter adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, contentsToShow);
                                    listViewDevice.setAdapter(adapter);


                                    // The first found device whose name contains "NEJE" while conn
                                    // is NOT_CONNECTED stops the scan and connects by MAC address.
                                    // During CONNECTING or CONNECTED, later matches are only
                                    // listed.
                                    if(device.getName().contains("NEJE")){
                                        if(conn.status == ConnBle.Status.NOT_CONNECTED){
                                            Log.d(TAG, "请求停止搜索BLE设备");
                                            bleSearcher.StopSearch();

                                            String mac = device.getAddress();
                                            conn.Connect(mac);
                                        }
                                    }
                                }
                            };

                            //生成conn类。
                            if(conn == null){
                                // conn is built only once and is reused by every reconnect cycle.
                                // It keeps the bleConnectCallback from the first cycle, which
                                // refers to the dialogConnection field, so title updates reach the
                                // current search dialog.
                                conn = new ConnBle(MainActivity.this,Global.handlerDelayPost,Global.mBluetoothAdapter,bleConnectCallback);
                            }

                            // 生成搜索器
                            bleSearcher = new BleSearcher(Global.mBluetoothAdapter,Global.handlerDelayPost,bleSearcherCallback);
                            // Each cycle creates a new searcher bound to this cycle's callback and
                            // starts scanning at once.
                            bleSearcher.StartSearch();



                            // 检测连接的定时器 线程
                            TimerTask ttaCheckConnection = new TimerTask() {
                                // TimerTask runs on the timer's own thread, so the check is posted
                                // to handler, where it may touch views.
                                public void run() {
                                    handler.post(runOnCheckConnection);
                                }
                            };

                            //取消旧的定时器
                            try{
                                // Only one check timer may run. Two timers could each start
                                // runnableStartConnect after a single disconnect.
                                if (timerCheckConnection!=null){
                                    timerCheckConnection.cancel();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }


                            timerCheckConnection = new Timer();
                            // The first check runs 1000 ms after setup, then every 300 ms.
                            timerCheckConnection.schedule(ttaCheckConnection, 1000, 300);
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks run in a fixed order. While conn is CONNECTING or a scan is running, nothing is done.
     * When disconnected with no search dialog open, the timer stops and the connect sequence
     * restarts. When connected, a status read is sent and the reply is applied 200 ms later.
     */
    Runnable runOnCheckConnection = new Runnable(){


        @Override
        public void run() {

            if(conn.status == ConnBle.Status.CONNECTING){
                Log.d(TAG, "检测到正在连接中...");
                return;
            }
            if(bleSearcher.scanning == true){
                return;
            }

            if(conn.status == ConnBle.Status.NOT_CONNECTED){
                // While the search dialog is still open, the user is already mid-search, so no
                // restart happens. The permission wait in the new run passes at once because
                // permissionOK stays true.
                if(dialogConnection.isShowing() == false){
                    Log.d(TAG, "检测到未连接  准备再次连接");
                    timerCheckConnection.cancel();
                    new Thread(runnableStartConnect).start();
                }
            }

            if(conn.status == ConnBle.Status.CONNECTED){
                // The byte cast turns -1 into 0xFF as the NejeRead argument.
                conn.SendData(Commands.NejeRead((byte) -1));
                Log.d(TAG, "连接正常 请求数据");

                //连接建立指令传送OK后
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 200 ms delay gives the read reply time to update conn.device. The
                        // reply is not awaited, so a late reply shows up on a later poll. Reaching
                        // here means the link is up, so the search dialog is closed.
                        if(dialogConnection.isShowing()){
                            dialogConnection.dismiss();
                        }


                        // Both P and G variants of working and of pause map to one screen state.
                        // Any other work state leaves state and the button text unchanged.
                        if (conn.device.nejeFlag.workState == Device.WORK_STATE_AT_IDLE) {
                            SetSTATE(STATE.IDLE);
                        }
                        if ((conn.device.nejeFlag.workState == Device.WORK_STATE_AT_P_WORKING) || (conn.device.nejeFlag.workState == Device.WORK_STATE_AT_G_WORKING)) {
                            SetSTATE(STATE.CARVING);
                        }
                        if ((conn.device.nejeFlag.workState == Device.WORK_STATE_AT_P_PAUSE) || (conn.device.nejeFlag.workState == Device.WORK_STATE_AT_G_PAUSE)) {
                            SetSTATE(STATE.AT_PAUSE);
                        }

                        //更新温度
                        //更新界面数据
                        textViewTemperature.setText(getString(R.string.laser_temp)+conn.device.nejeLaserStatus.GetTemperatureString());
                        //更新用时
                        //时间/分钟
                        String minute = String.format("%02d", conn.device.nejeWorkProgress.workTimeCnt / 60);
                        // workTimeCnt is split into minutes and seconds, each zero-padded to two
                        // digits. For example, 125 gives "02" and "05", shown as "02 : 05".
                        String second = String.format("%02d", conn.device.nejeWorkProgress.workTimeCnt % 60);

                        textViewTimeCost.setText(getString(R.string.time) + minute + " : " + second);

                        progressBarCarvingProgress.setProgress(conn.device.nejeWorkProgress.allProg);


                        // Any of the three homing bits sends one homing command and opens the wait
                        // dialog if none is showing. Later polls only keep it open, and Retry
                        // resends homing only when the failed bit is set. Cancel finishes the
                        // activity, and the dialog closes itself once all three bits clear.
                        if ((conn.device.nejeFlag.blockState & (Device.NEJE_BLOCK_FLAG_HOMING_NEEDED | Device.NEJE_BLOCK_FLAG_HOMING | Device.NEJE_BLOCK_FLAG_HOMING_FAILED)) != 0) {
                            if (dialogHoming == null || dialogHoming.isShowing() == false) {
                                //立即发送一次回原点指令
                                conn.SendData(Commands.NejeHoming());
                                //自动回原点指令
                                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                                b.setTitle(R.string.please_wait);
                                b.setMessage(R.string.homing_wait);
                                b.setCancelable(false);
                                b.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //如果原点失败，请重新回原点
                                        if ((conn.device.nejeFlag.blockState & Device.NEJE_BLOCK_FLAG_HOMING_FAILED) != 0) {
                                            conn.SendData(Commands.NejeHoming());
                                        }
                                    }
                                });
                                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                                dialogHoming = b.show();
                            }
                        } else {
                            if (dialogHoming != null && dialogHoming.isShowing()) {
                                dialogHoming.dismiss();
                            }
                        }


                        // The door dialog has no buttons and cannot be cancelled, so it disappears
                        // only when a later poll sees the door bit cleared.
                        if ((conn.device.nejeFlag.blockState & Device.NEJE_BLOCK_FLAG_DOOR_AJAR) != 0) {
                            if (dialogDoorAjar == null || dialogDoorAjar.isShowing() == false) {
                                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                                b.setTitle(R.string.check_door);
                                b.setMessage(R.string.door_open);
                                b.setCancelable(false);
                                dialogDoorAjar = b.show();
                            }
                        } else {
                            if (dialogDoorAjar != null && dialogDoorAjar.isShowing()) {
                                dialogDoorAjar.dismiss();
                            }
                        }

                        if ((conn.device.nejeFlag.blockState & Device.NEJE_BLOCK_FLAG_TILETD) != 0) {
                            if (dialogTiltError == null || dialogTiltError.isShowing() == false) {
                                View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_tilt_triggered, null);//绑定dialog_tilt_triggered布局
                                Button buttonResume = v.findViewById(R.id.buttonTiltErrorOk);//获取布局文件的ok id
                                final SeekBar seekBarTiltLevel = v.findViewById(R.id.seekBarTiltLevel_tiltError);

                                // The tilt sensitivity bar starts at the device's current
                                // senseLevel, so pressing OK without moving it resends the same
                                // level.
                                seekBarTiltLevel.setProgress(conn.device.nejeSetting.senseLevel);
                                buttonResume.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Unlock is sent before the new setting. The setting
                                        // object of conn.device is changed in place, so later
                                        // dialogs read the new senseLevel even before the device
                                        // reports back.
                                        conn.SendData(Commands.cmdUnlock);

                                        NejeSetting ns = conn.device.nejeSetting;

                                        ns.senseLevel = (byte) seekBarTiltLevel.getProgress();

                                        conn.SendData(Commands.NejeNewSetting((byte) 1, ns));
                                        dialogTiltError.dismiss();
                                    }
                                });

                                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);//初始化
                                b.setTitle(R.string.tile_triged);//设置标题
                                b.setView(v);//绑定dialog_tilt_triggered
                                b.setCancelable(false);//不允许按外部取消
                                b.create();
                                dialogTiltError=b.show();//创建对象b并显示出来
                            }
                        } else {
                            if (dialogTiltError != null && dialogTiltError.isShowing()) {
                                dialogTiltError.dismiss();
                            }
                        }

                    }
                }, 200);

            }
        }
    };


    /**
     * Both main seek bars share this listener and are told apart by reference.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "进度改变: "+progress+"  fromUser:"+fromUser);
            if(seekBar == seekBarCarvingTime){
                textViewCarvingTime.setText(getString(R.string.carving_time)+progress + "mS");
            }
            if(seekBar == seekBarPWM){
                // Power never stays at 0: setProgress(1) calls back here with progress 1, and that
                // second call updates the label. For example, dragging to 0 shows 1%.
                if (progress < 1) {
                    seekBarPWM.setProgress(1);
                }else{
                    textViewPWM.setText(getString(R.string.laser_power)+progress + "%");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing is sent until the connection exists and layer 0 is in its device work data.
            if (conn == null || conn.device.nejeWorkData.layers[0] == null) {
                return;
            }
            // Feed comes from the carving-time bar and pwm from the power bar. These are written
            // into device's layer 0, and la, taken from conn.device, is sent with NejeSetLayer for
            // layer 0.
            NejeWorkData.Layer la = conn.device.nejeWorkData.layers[0];
            device.nejeWorkData.layers[0].feed = seekBarCarvingTime.getProgress();
            device.nejeWorkData.layers[0].pwm = seekBarPWM.getProgress();

            conn.SendData(Commands.NejeSetLayer((byte) 0, la));
        }
    };





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so the inflated menu can be reached after creation.
        menuMain = menu;
        return true;
    }
    /**
     * Only feedBack does anything, opening the forum page in a browser. Every item still returns
     * true, marking the selection as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.feedBack){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.laser-maker.example"));
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FOR_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The picked image is decoded from fileEdit_4 and centred in device pixels with
                // integer division. For example, an area 500 wide and a bitmap 300 wide give
                // offset.x = 100. A bitmap larger than the area gives a negative offset.
                bitmapMain = BitmapFactory.decodeFile(fileEdit_4.getAbsolutePath());
                //放到中心
                Global.offset.x = (device.nejeInfo.sizeInPixel.getWidth() - bitmapMain.getWidth()) / 2;
                Global.offset.y = (device.nejeInfo.sizeInPixel.getHeight() - bitmapMain.getHeight()) / 2;
                imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain,Global.offset,device.nejeInfo.sizeInPixel,new Size(imageViewMain.getWidth(),imageViewMain.getHeight()),device.nejeInfo.mmPerPixel,true));
                // A copy is saved to favoriteFolder under a numeric name taken from the identity
                // hash of a new Object.
                ImageUtil.SaveBitmap(bitmapMain,favoriteFolder.getAbsolutePath()+"/"+ new Object().hashCode()+".png");

            } else {
                Log.d(TAG, "这次没有选择图片");
            }
        }
    }

    /**
     * Handles clicks by view id. Most actions that move the head or change settings are refused
     * unless state is IDLE, while buttonStart itself branches on its own text.
     */
    public void button_onClick(View v){// 按钮事件的处理函数

        switch (v.getId()){
            case R.id.buttonPreview:
                if(bitmapMain == null){
                    show(getString(R.string.load_image_first));
                    break;
                }
                if(state != STATE.IDLE){
                    show(getString(R.string.only_device_idle_do_this_op));
                    break;
                }

                View v1 = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_preview, null);//绑定activity_preview布局
                imageViewPreview = v1.findViewById(R.id.imageViewPreview);
                Button buttonStopPreview = v1.findViewById(R.id.buttonStopPreview);//获取布局文件的stop id
                // Dragging in the preview moves Global.offset and sends a new frame to the machine
                // on release.
                imageViewPreview.setOnTouchListener(new ImageViewOnTouchListener());
                buttonStopPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stop sends NejeLocation mode 0 with all zeros, then redraws the main
                        // view at the offset the drag left behind.
                        conn.SendData(Commands.NejeLocation((byte) 0, 0, 0, 0, 0, 0, (byte) 0));
                        imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain,Global.offset,device.nejeInfo.sizeInPixel,new Size(imageViewMain.getWidth(),imageViewMain.getHeight()),device.nejeInfo.mmPerPixel, true));
                        dialogPreview.dismiss();
                    }
                });


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);//初始化
                builder.setTitle(R.string.previewing);//设置标题
                builder.setView(v1);
                builder.setCancelable(false);//不允许按外部取消
                builder.create();
                // Drawing is deferred 300 ms because imageViewPreview has no measured size until
                // the dialog is shown and laid out, and getWidth and getHeight return 0 before
                // then.
                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageViewPreview.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, device.nejeInfo.sizeInPixel, new Size(imageViewPreview.getWidth(), imageViewPreview.getHeight()), device.nejeInfo.mmPerPixel, false));
                    }
                }, 300);
                dialogPreview=builder.show();//创建对象b并显示出来
                // Pixels become millimetres at 0.075 mm each, and y is measured up from the bottom
                // edge. For example, a height of 1000, offset.y of 100 and a bitmap height of 300
                // give py = (1000 - 400) × 0.075 = 45 mm. The same frame formula appears in job
                // creation and on touch release.
                float px,py,pw,ph;
                px=(float) ((Global.offset.x) * 0.075);
                py=(float) ((conn.device.nejeInfo.sizeInPixel.getHeight() - (Global.offset.y+bitmapMain.getHeight())) * 0.075);
                pw=(float) (bitmapMain.getWidth() * 0.075);
                ph=(float) (bitmapMain.getHeight() * 0.075);
                conn.SendData(Commands.NejeLocation((byte) 2,px,py,pw,ph,5000, (byte) 10));

                break;
            case R.id.buttonSetting:
                if(state != STATE.IDLE){
                    show(getString(R.string.only_device_idle_do_this_op));
                    break;
                }
                View v8 = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_setting, null);//绑定dialog_setting布局

                TextView textViewTiltLevel = v8.findViewById(R.id.textViewTiltLevel);

                TextView textViewWeakLevel = v8.findViewById(R.id.textViewWeakLevel);
                Button buttonResume = v8.findViewById(R.id.buttonCloseSetting);//获取布局文件的关闭按钮 id

                final SeekBar seekBarWeakLevel = v8.findViewById(R.id.seekBarWeakLevel);
                final SeekBar seekBarTiltLevel = v8.findViewById(R.id.seekBarTiltLevel);




                // Only the weak bar updates its label. Releasing either bar sends both values in
                // one NejeNewSetting call, with weakLevel as progress × 0.01, so 35 becomes 0.35.
                SeekBar.OnSeekBarChangeListener settingSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(seekBar == seekBarWeakLevel){
                            textViewWeakLevel.setText(getString(R.string.set_focus_light) + seekBarWeakLevel.getProgress());
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        NejeSetting nejeSetting = conn.device.nejeSetting;

                        nejeSetting.senseLevel = (byte) seekBarTiltLevel.getProgress();
                        nejeSetting.weakLevel = seekBarWeakLevel.getProgress() * 0.01f;
                        conn.SendData(Commands.NejeNewSetting((byte) 1, nejeSetting));
                        Log.d(TAG, "Weak level:" + nejeSetting.weakLevel);
                        Log.d(TAG, "停止触摸  发送设置指令");
                    }
                };

                buttonResume.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogSetting.dismiss();
                    }
                });
                seekBarWeakLevel.setOnSeekBarChangeListener(settingSeekBarChangeListener);//绑定监听事件
                seekBarTiltLevel.setOnSeekBarChangeListener(settingSeekBarChangeListener);//绑定监听事件

                // The listeners are attached before these calls, so the weak label shows the
                // stored value. setProgress raises no touch events, so no command is sent on
                // opening. If the stored value equals the bar's current progress, no change is
                // reported and the label is not updated.
                seekBarWeakLevel.setProgress((int) (device.nejeSetting.weakLevel * 100));
                seekBarTiltLevel.setProgress(device.nejeSetting.senseLevel);

                AlertDialog.Builder b8 = new AlertDialog.Builder(MainActivity.this);//初始化
                b8.setTitle(R.string.setting);//设置标题
                b8.setView(v8);//绑定dialog_setting
                b8.setCancelable(true);//允许按外部取消
                b8.create();

                dialogSetting=b8.show();//创建对象b并显示出来


                break;
            case R.id.buttonParking:
                if(state != STATE.IDLE){
                    show(getString(R.string.only_device_idle_do_this_op));
                    break;
                }
                float px1,py1;
                // Parking moves at half of max_rate_y. For example, 200 gives 100 mm/s, and
                // NejeLocation mode 1 goes to the stored parking position.
                float max_speed_mm_s = device.nejeSetting.max_rate_y * 50.0f / 100.0f;
                px1 = device.nejeSetting.parking_pos_x;
                py1 = device.nejeSetting.parking_pos_y;
                conn.SendData(Commands.NejeLocation((byte) 1, px1, py1, 0, 0, max_speed_mm_s, (byte) 0));
                break;
            case R.id.buttonStart:
                // With "start" text, a paused job is resumed with cmdStart, and an idle machine
                // gets a new job. While CARVING the text is "pause", so only the pause branch
                // below runs. Sending start changes no text until a poll, so one click never runs
                // both branches.
                if(buttonStart.getText().equals(getString(R.string.start))){
                    if (state == STATE.AT_PAUSE) {
                        conn.SendData(Commands.cmdStart);
                    } else if (state == STATE.IDLE) {
                        if (bitmapMain == null) {
                            show(getString(R.string.load_image_first));
                            break;
                        }
                        
                        byte[] data = ImageUtil.ConvertImageToCarvingData(bitmapMain);
                        // 0x1000 is written as the header address and as layer 0's address. The
                        // header length is 0x1000 plus the data length.
                        int target_dest_table = 0x1000;


                        Header hd = new Header();
                        hd.layer = new Header.Layer[1];
                        hd.layer[0] = new Header.Layer();


                        hd.task_id = 0x1122;
                        hd.repeat_count = 1;
                        hd.layer_count = 1;
                        hd.addr = target_dest_table;
                        hd.length = target_dest_table + data.length;

                        hd.layer[0].type = 'P';
                        hd.layer[0].repeat_count = 1;
                        hd.layer[0].m7_m8_ctrl = 0x03;
                        hd.layer[0].addr = target_dest_table;
                        hd.layer[0].length = data.length;
                        hd.layer[0].feed = seekBarCarvingTime.getProgress();
                        hd.layer[0].feed_ovrd = 100;
                        hd.layer[0].pwm = seekBarPWM.getProgress();
                        hd.layer[0].pwm_ovrd = 100;
                        hd.layer[0].pixel_size = 0.075f;//一个pixel是0.075毫米
                        // Width is rounded up to a multiple of 8. For example, 301 becomes 304,
                        // and 304 stays 304.
                        hd.layer[0].image_width = (short) (((bitmapMain.getWidth() + 7) / 8) * 8);
                        hd.layer[0].prew_x = (float) ((Global.offset.x) * 0.075);
                        hd.layer[0].prew_y = (float) ((device.nejeInfo.sizeInPixel.getHeight() - (Global.offset.y + bitmapMain.getHeight())) * 0.075);
                        hd.layer[0].prew_w = (float) (bitmapMain.getWidth() * 0.075);
                        hd.layer[0].prew_h = (float) (bitmapMain.getHeight() * 0.075);


                        byte[] headerData = hd.CreatBin();
                        int totalLength = headerData.length + data.length;
                        byte[] f = new byte[totalLength];
                        System.arraycopy(headerData, 0, f, 0, headerData.length);
                        System.arraycopy(data, 0, f, headerData.length, data.length);
                        Log.d(TAG, "需要发送的数据长度是：" + totalLength);

                        // f is the header followed directly by the image bytes, split into flash
                        // write commands starting at address 0.
                        sflash_data_write_command_list = Commands.CreatWriteSFlashCommands(f, 0);

                        //擦除前 首先把“擦除完成”标志位清空
                        RectF r = new RectF();
                        r.left = Global.offset.x * 0.075f;
                        r.top = (float) ((device.nejeInfo.sizeInPixel.getHeight() - (Global.offset.y + bitmapMain.getHeight())) * 0.075);
                        r.right = r.left + (float) (bitmapMain.getWidth() * 0.075);
                        r.bottom = r.top + (float) (bitmapMain.getHeight() * 0.075);
                        // The erase flag is cleared before the erase is sent, so the burn thread
                        // waits for this erase's reply and not one left from an earlier job.
                        conn.device.nejeWriteFlashStatus.erase.update = false;
                        byte[] eraseSFLashCommand = Commands.NejeFlashErase((byte) 1, (byte) 1, (byte) 1, (byte) 1, totalLength, r, 'P');
                        conn.SendData(eraseSFLashCommand);
                        Log.d(TAG, "已发送擦除sFlash的指令");


                        final ProgressDialog progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(100);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        // 烧写线程
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // timeUsed grows by 0.2 per 200 ms sleep, so the wait ends after
                                // about 150 checks, roughly 30 s, reporting the current result. A
                                // reply with a non-zero result also aborts and reports the code.
                                float timeUsed = 0;
                                try {
                                    //等待擦除完成的返回
                                    Log.d(TAG, "正在等待擦除sFlash的结果");
                                    while (conn.device.nejeWriteFlashStatus.erase.update == false) {
                                        timeUsed = (float) (timeUsed + 0.2);
                                        // 如果擦除在30秒内没有完成，就判断为擦除超时
                                        if (timeUsed >= 30) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    show("Erase flash failed with error code:" + conn.device.nejeWriteFlashStatus.erase.result);
                                                }
                                            });
                                            return;
                                        }
                                        Thread.sleep(200);
                                    }
                                    Log.d(TAG, "擦除sFlash的结果：" + conn.device.nejeWriteFlashStatus.erase.result);
                                    //当返回报错时，进行弹窗并返回
                                    if (conn.device.nejeWriteFlashStatus.erase.result != (byte) 0x00) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                show("Erase flash failed with error code:" + conn.device.nejeWriteFlashStatus.erase.result);
                                            }
                                        });
                                        return;
                                    }
                                    //擦除完成，准备烧写flash

                                    //顺序发送这些flash指令，每次间隔125mS
                                    int i = 0;
                                    //发送全部的数据
                                    for (byte[] data : sflash_data_write_command_list) {
                                        i++;
                                        // Progress is the share of commands posted so far. For
                                        // example, with 40 commands, the first gives 2 and the
                                        // last gives 100. Each post captures its own data and
                                        // progress value.
                                        int progress = i * 100 / sflash_data_write_command_list.size();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                conn.SendData(data);
                                                progressDialog.setProgress(progress);
                                            }
                                        });
                                        // Sending happens in posted order on handler, and the 125
                                        // ms sleep paces how fast commands are queued.
                                        Thread.sleep(125);
                                    }
                                    // The dialog is dismissed once the last command is queued.
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }//if(state == STATE.IDLE)
                }//if(buttonStart.getText().equals(getString(R.string.start)))
                // Pause is sent only from the CARVING text. The state and button change once a
                // poll reports the paused work state.
                if(buttonStart.getText().equals(getString(R.string.pause))){
                    conn.SendData(Commands.cmdPause);
                }
                break;
            case R.id.buttonStop:
                // Stop asks for confirmation and then sends cmdIdle. The screen state changes only
                // when a later poll reads the idle work state.
                if (state == STATE.IDLE) {
                    show(getString(R.string.at_idle_already));
                    break;
                }
                // a dialog
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setTitle(R.string.confirm);
                builder2.setMessage(R.string.stop_ask);
                builder2.setCancelable(true);
                builder2.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        conn.SendData(Commands.cmdIdle);
                    }
                });
                builder2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder2.show();
                break;
            case R.id.buttonLoadPicture:// 加载图片
                // When busy, confirming sends cmdIdle and opens the picker at once, without
                // waiting for the device to report idle. return and break end the handler the same
                // way here.
                if (state != STATE.IDLE) {
                    AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                    b.setTitle(R.string.please_note);
                    b.setMessage(R.string.cancel_and_start_a_new_task);
                    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            conn.SendData(Commands.cmdIdle);

                            Intent intent = new Intent(MainActivity.this, ImageCenterActivity.class);
                            startActivityForResult(intent, FOR_IMAGE);
                        }
                    });
                    b.setNegativeButton(R.string.no, null);
                    b.show();
                    return;
                }
                Intent intent = new Intent(this, ImageCenterActivity.class);
                startActivityForResult(intent, FOR_IMAGE);
                break;



            case R.id.buttonHoming:
                if(state != STATE.IDLE){
                    show(getString(R.string.only_device_idle_do_this_op));
                    break;
                }
                // The homing dialog is shared with the poll, so an open one from either source
                // blocks a second copy. The poll dismisses it once the homing bits clear.
                if (dialogHoming != null && dialogHoming.isShowing()) {
                    break;
                }
                //立即发送一次回原点指令
                conn.SendData(Commands.NejeHoming());
                //自动回原点指令
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(R.string.please_wait);
                b.setMessage(R.string.homing_wait);
                b.setCancelable(false);
                b.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //如果原点失败，请重新回原点
                        if ((conn.device.nejeFlag.blockState & Device.NEJE_BLOCK_FLAG_HOMING_FAILED) != 0) {
                            conn.SendData(Commands.NejeHoming());
                        }
                    }
                });
                b.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                dialogHoming = b.show();
                break;
        }// 按钮事件的处理函数 结束
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "程序现在onStart");


        // A timer left from an earlier start is cancelled, so at most one heartbeat timer exists.
        if(TimerRequestHeartHeat!=null){
            TimerRequestHeartHeat.cancel();
        }
        TimerRequestHeartHeat = new Timer();
        TimerTask ttaHeartbeat = new TimerTask() {
            public void run() {
            }
        };
        TimerRequestHeartHeat.schedule(ttaHeartbeat, 1000, 1000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "程序现在停止了");
        // onStart always runs before onStop, so the timer exists here.
        TimerRequestHeartHeat.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "软件准备关闭");
        // The BLE link is broken first, then System.exit ends the whole process, including the
        // connect, burn and timer threads and all Global state.
        if (conn != null) {
            conn.BreakConnection();
        }

        System.exit(0);
    }

    /**
     * Drags the image inside the preview and converts finger movement into device pixels. It
     * reports the final frame to the machine when the finger lifts.
     */
    private final class ImageViewOnTouchListener implements View.OnTouchListener {//ImageView点击处理事件
        //Matrix按键事件记录矩阵
        Matrix matrix = new Matrix();
        //记录开始的点
        PointF startPoint = new PointF();
        Point startOffset = new Point();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking removes the pointer index, so second-finger events match the POINTER cases
            // and leave the offset unchanged.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "按下屏幕在：" + "X:" + event.getX() + "Y:" + event.getY());
                    // The finger and the offset are recorded at touch-down. Each move is measured
                    // from here, not from the previous move, so rounding does not accumulate.
                    startPoint.set(event.getX(), event.getY());
                    startOffset.set(Global.offset.x, Global.offset.y);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(TAG, "~~~~~~~~~~~~~" + "多点触控" + "~~~~~~~~~~~~~~");
                    break;
                case MotionEvent.ACTION_MOVE:                       //图片偏移
                    // Screen pixels scale by (device width + 50) divided by view size, and both
                    // axes use the device width. For example, a width of 450 in a view 1000 px
                    // wide gives 0.5, so a 200 px drag moves the offset 100.
                    Global.offset.x = (int) (startOffset.x + (event.getX() - startPoint.x) * ((float) (device.nejeInfo.sizeInPixel.getWidth() + 50) / imageViewPreview.getWidth()));
                    Global.offset.y = (int) (startOffset.y + (event.getY() - startPoint.y) * ((float) (device.nejeInfo.sizeInPixel.getWidth() + 50) / imageViewPreview.getHeight()));
                    //如果触碰到了左和上
                    if (Global.offset.x < 0) {
                        Global.offset.x = 0;
                    }
                    if (Global.offset.y < 0) {
                        Global.offset.y = 0;
                    }
                    //如果触碰到了右和下边
                    if (Global.offset.x + bitmapMain.getWidth() > device.nejeInfo.sizeInPixel.getWidth()) {
                        // The far-edge clamp runs after the zero clamp. For a bitmap larger than
                        // the area it wins, and the offset becomes negative.
                        Global.offset.x = device.nejeInfo.sizeInPixel.getWidth() - bitmapMain.getWidth();
                    }
                    if (Global.offset.y + bitmapMain.getHeight() > device.nejeInfo.sizeInPixel.getHeight()) {
                        Global.offset.y = device.nejeInfo.sizeInPixel.getHeight() - bitmapMain.getHeight();
                    }
                    // The preview is redrawn on every move, while the machine frame is sent only
                    // on ACTION_UP.
                    imageViewPreview.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, device.nejeInfo.sizeInPixel, new Size(imageViewPreview.getWidth(), imageViewPreview.getHeight()), device.nejeInfo.mmPerPixel, false));
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "~~~~~~~~~~~~~" + "离开屏幕" + "~~~~~~~~~~~~~~");
                    Log.d(TAG, "偏移X： " + (event.getX() - startPoint.x) + "偏移Y： " + (event.getY() - startPoint.y));

                    float x, y, w, h;
                    x = (float) ((Global.offset.x) * 0.075);
                    y = (float) ((conn.device.nejeInfo.sizeInPixel.getHeight() - (Global.offset.y + bitmapMain.getHeight())) * 0.075);
                    w = (float) (bitmapMain.getWidth() * 0.075);
                    h = (float) (bitmapMain.getHeight() * 0.075);
                    // This sends the same frame as the preview button, in millimetres at 0.075 mm
                    // per pixel, with y measured from the bottom edge.
                    conn.SendData(Commands.NejeLocation((byte) 2, x, y, w, h, 5000, (byte) 10));

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(TAG, "~~~~~~~~~~~~~" + "离开屏幕" + "~~~~~~~~~~~~~~");
                    break;
            }
            // matrix is never changed, so this sets an identity matrix on the main image after
            // every touch event.
            imageViewMain.setImageMatrix(matrix);
            return true;
        }
    }
}
