/*
 * Shows a task's vehicle on an AMap 2D map and replays its recorded track. onCreate loads the Task
 * from the local database, builds the views and, when online, requests the current location; that
 * response draws a marker, caches the position as a TaskLnglat, then requests the track, whose
 * points are sorted and set as the SeekBar's max. When offline, or when the server sends null
 * coordinates, the cached TaskLnglat is drawn instead. Replay posts a Runnable that sends message
 * 1 to the Handler, which advances the SeekBar one step every 500 ms, and each progress change
 * redraws the path through drawLine.
 */
package com.bratavik.hyr.manager.service.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.task.entity.Task;
import com.bratavik.hyr.manager.task.entity.TaskLnglat;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图页
 */
public class TaskMapActivity extends FragmentActivity {

    /**
     * 传入的Intent.extra的key
     */
    public static final String EXTRA_TASK_ID = "taskid";

    /**
     * 回放模式
     */
    public static final short MODE_REPLAY = 1;

    /**
     * 显示轨迹
     */
    public static final short MODE_SHOW_PATH = 2;

    private static final LatLng BEIJING = new LatLng(39.90403, 116.407525);// 北京市经纬度
    private AMap aMap;
    private SupportMapFragment aMapFragment;
    /**
     * Track points sorted by their integer key. This stays null until the track request succeeds
     * with a non-zero totalCount, and both drawLine and replay check for null.
     */
    private List<MapPoint> mPoints;
    private Button btnPlay;
    /**
     * Its max is set to the number of track points, so progress p from 1 to max draws the first p
     * points. Progress 0 draws nothing.
     */
    private SeekBar processBar;

    private FrameLayout fragmantbg;
    private FrameLayout fragmantmap;
    private TextView tvBack;
    /**
     * The moving blue marker from the last drawLine call. It is kept so it can be removed before a
     * new one is added or the end marker replaces it.
     */
    private Marker marker = null;
    /**
     * timer and handler take turns: runnable sends message 1 to handler, and handler reposts
     * runnable on timer after 500 ms until the bar reaches its max. The result is one replay step
     * every half second.
     */
    public Handler timer = new Handler();
    /**
     * Created in setupViews, so it is null until onCreate has run that method.
     */
    public Runnable runnable = null;

    private String mTaskId;
    private Context mContext;

    // 显示进度对话框
    private ProDialog proDialog;
    /**
     * Null when the task id is not in local database 1 or the lookup threw. The requests then omit
     * the phone parameter, and the track request sends no parameters at all.
     */
    private Task mTask;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1:
                    int curpro = processBar.getProgress();
                    // Once progress equals max, nothing more is posted, so the replay loop ends by
                    // itself. For example, with max 40 and progress 38, two more steps run (39,
                    // 40) and then it stops.
                    if (curpro != processBar.getMax()) {
                        // setProgress fires onProgressChanged, which redraws the track up to the
                        // new point.
                        processBar.setProgress(curpro + 1);
                        timer.postDelayed(runnable, 500);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_map);
        mContext = this;
        mTaskId = getIntent().getStringExtra(EXTRA_TASK_ID);
        try {
            // On DbException mTask stays null and the screen still opens.
            mTask = DbHelper.getDbUtils((short) 1).findById(Task.class, mTaskId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        LinearLayout backgroud = (LinearLayout) findViewById(R.id.ll_task_map_curr_info);
        // Alpha 100 out of 255 makes the info bar background translucent over the map.
        backgroud.getBackground().setAlpha(100);

        // 初始化控件
        setupViews();

        // setupViews must run before this point because it creates proDialog, fragmantbg and
        // fragmantmap, which both branches below use.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            // 请求车辆最新位置
            requestCurrLoc();
        } else {
            // Offline, no request will close the dialog opened in setupViews, so it is closed
            // here. Then the last cached position for this task, if any, is shown.
            proDialog.dismiss();
            try {
                TaskLnglat taskLnglat = DbHelper.getDbUtils((short) 1).findById(TaskLnglat.class, mTaskId);
                if (taskLnglat != null) {
                    // aMap stays null until initMap runs, so it is called before the marker is
                    // added.
                    initMap();
                    LatLng lastPos = new LatLng(Double.parseDouble(taskLnglat.getLat()), Double.parseDouble(taskLnglat.getLng()));
                    aMap.addMarker(new MarkerOptions().position(lastPos).icon(BitmapDescriptorFactory.defaultMarker()));
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPos, 14));

                } else {
                    initMap();
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
            ToastUtils.show(mContext, "无法获取位置，请稍后再试");
            // The plain background frame is hidden and the map frame shown, the same switch a
            // successful response makes.
            fragmantbg.setVisibility(View.GONE);
            fragmantmap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the map from the fragment only while aMap is null, so later calls do nothing. The
     * SeekBar listener is attached only here, so seeking has no effect until the map exists.
     */
    private void initMap() {
        // 地图的初始化
        if (aMap == null) {
            aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_task_track)).getMap();
            if (aMap != null) {
                // 把缩放图标移到上边
                aMap.getUiSettings().setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
                processBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int current = seekBar.getProgress();
                        // Progress 0 is skipped because drawLine reads point current - 1, which
                        // would be index -1.
                        if (current != 0) {
                            // The current camera zoom is passed on so redrawing keeps the user's
                            // zoom level.
                            drawLine(current, aMap.getCameraPosition().zoom);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // This fires for user drags and also for the replay handler's setProgress
                        // calls, so every replay step redraws through here.
                        if (progress != 0) {
                            drawLine(progress, aMap.getCameraPosition().zoom);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * 初始化控件
     */
    private void setupViews() {
        Selector selector = Selector.from(Task.class).limit(10).offset(0).orderBy("createtime", true);
        try {
            DbHelper.getDbUtils((short) 1).findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }

        fragmantbg = (FrameLayout) findViewById(R.id.bg_write);
        fragmantmap = (FrameLayout) findViewById(R.id.bg_map);

        tvBack = (TextView) findViewById(R.id.map_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnPlay = (Button) findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay(v);
            }
        });

        processBar = (SeekBar) findViewById(R.id.process_bar);
        processBar.setSelected(false);

        // Only sends message 1; the stepping and rescheduling happen in handler. Removing this
        // runnable from timer and message 1 from handler together stops replay.
        runnable = new Runnable() {
            @Override
            public void run() {
                handler.sendMessage(Message.obtain(handler, 1));
            }

        };

        // 显示请求进度对话框
        proDialog = new ProDialog(mContext, "正在请求....");
        // Tapping outside cannot close the dialog. It is closed by the location response, by its
        // error listener, or by the offline path in onCreate.
        proDialog.setCanceledOnTouchOutside(false);
        proDialog.show();
    }

    // 请求车辆的最后一次位置
    private void requestCurrLoc() {
        // Code 0 with non-empty data draws the vehicle, fills the info bar and starts the track
        // request. Any other code shows the server's message.
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is dismissed first so it closes whatever branch follows, including
                // the parse-error catches.
                proDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {// 请求成功
                        // A missing data key makes getString throw JSONException, which shows the
                        // format-error toast. An empty string means there is no location.
                        if (!TextUtils.isEmpty(jsonObject.getString("data"))) {// 服务成功返回结果

                            JSONObject data = jsonObject.getJSONObject("data");
                            String lat = data.getString("lat");
                            String lng = data.getString("lng");
                            final String addr = data.getString("addr_str");
                            String radius = data.getString("radius");
                            String gpstime = data.getString("gpstime");

                            // 纬度是null，就说明GPS不工作，就无法绘制点信息，就去数据库拿缓存好的经纬度，然后进行绘制
                            if (!"null".equals(lat) && !"null".equals(lng)) {
                                initMap();
                                final LatLng lastPos = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                                // clear removes earlier markers and lines before the fresh
                                // position is drawn.
                                aMap.clear();
                                aMap.addMarker(new MarkerOptions().position(lastPos).icon(BitmapDescriptorFactory.defaultMarker()));
                                TaskLnglat taskLnglat = new TaskLnglat();
                                taskLnglat.setId(mTaskId);
                                taskLnglat.setLat(lat);
                                taskLnglat.setLng(lng);
                                // Saved under the task id, so each task keeps one cached position,
                                // the one read back when offline or when coordinates are null. A
                                // DbException here falls to the generic catch, which skips the
                                // info bar and the track request.
                                DbHelper.getDbUtils((short) 1).saveOrUpdate(taskLnglat);
                                // 信息栏设置监听
                                findViewById(R.id.ll_task_map_curr_info).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // 点击地址栏后，地图跳入到所在位置
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPos, 14));
                                    }
                                });
                                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPos, 14));
                            } else {
                                try {
                                    TaskLnglat taskLnglat = DbHelper.getDbUtils((short) 1).findById(TaskLnglat.class, mTaskId);
                                    if (taskLnglat != null) {
                                        initMap();
                                        LatLng lastPos = new LatLng(Double.parseDouble(taskLnglat.getLat()), Double.parseDouble(taskLnglat.getLng()));
                                        aMap.addMarker(new MarkerOptions().position(lastPos).icon(BitmapDescriptorFactory.defaultMarker()));
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPos, 14));
                                    } else {
                                        initMap();
                                        ToastUtils.show(mContext, "无法获取位置，请稍后再试");
                                    }
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }

                            ((TextView) findViewById(R.id.tv_task_map_address)).setText(addr);
                            TextView tvRadius = (TextView) findViewById(R.id.tv_task_map_radius);
                            // The radius is shown as returned with a metre suffix; for example
                            // "50" becomes "50 米".
                            tvRadius.setText(radius + " 米");

                            TextView tvGpsTime = (TextView) findViewById(R.id.tv_task_map_gpstime);
                            tvGpsTime.setText(gpstime);

                            // This runs after both the live branch and the cached branch, so the
                            // map shows even when only a cached point exists. The track request
                            // starts only after this point.
                            fragmantbg.setVisibility(View.GONE);
                            fragmantmap.setVisibility(View.VISIBLE);

                            // 请求轨迹数据
                            requestPointsByTaskId();
                        } else {
                            Toast.makeText(mContext, "没有获取到车辆位置", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // For a non-zero code, no track is requested.
                        Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "数据格式错误", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "获取数据异常", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure, the dialog closes and the track request never starts.
                proDialog.dismiss();
                ToastUtils.show(mContext, "获取失败，请稍后再试");
                error.printStackTrace();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        // taskid is always sent. phone is added only when the task was found locally.
        params.put("taskid", mTaskId);
        // mTask is null when the task is not in the local database.
        if (mTask != null) {
            params.put("phone", mTask.getPhone());
        }
        // hyr.mobile.locationCurrent is the API method name. The reply arrives in listener or
        // errListener.
        RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.locationCurrent", false, params, true, listener, errListener);
    }

    // 请求车辆的轨迹数据
    private void requestPointsByTaskId() {
        // Called only from the location success path, after initMap has run.
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {// 请求成功
                        JSONObject data = jsonObject.getJSONObject("data");
                        // totalCount is read as text, so only the exact string "0" counts as an
                        // empty track.
                        String count = data.getString("totalCount");
                        if ("0".equals(count)) {
                            Toast.makeText(mContext, "暂无轨迹！", Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject result = data.getJSONObject("result");
                            // result maps a numeric key to a comma-separated pair of numbers. For
                            // example, key "3" with value "39.9,116.4" becomes MapPoint(3, 39.9,
                            // 116.4).
                            Iterator<String> keys = result.keys();
                            // 因为返回数据为无序的，必须排序
                            mPoints = new ArrayList<MapPoint>(Integer.parseInt(count));
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = result.getString(key);
                                String[] latlng = value.split(",");
                                mPoints.add(new MapPoint(Integer.parseInt(key), Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1])));
                            }
                            // Sorting uses MapPoint's own ordering, and drawLine's index current -
                            // 1 follows that order.
                            Collections.sort(mPoints);
                            // Max equals the point count, so progress p maps to index p - 1. For
                            // example, 40 points give a bar from 0 to 40, where 40 draws the full
                            // line and the end marker.
                            processBar.setMax(mPoints.size());
                        }
                    } else {
                        Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "数据格式错误", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "获取数据异常", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Failures here only print the stack trace. No toast is shown and mPoints stays as it was.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        // Without a local task none of these are added, and the request goes out with an empty
        // parameter map.
        if (mTask != null) {
            params.put("taskid", mTaskId);
            params.put("phone", mTask.getPhone());
            // 任务开始时间
            params.put("starttime", mTask.getStarttime());

            // 任务未结束时以当前时间作为结束时间
            String finishTime = mTask.getFinishtime();
            // TextUtils.isEmpty covers both null and "", so either case falls back to the current
            // time.
            if (TextUtils.isEmpty(finishTime)) {
                finishTime = TimeUtils.getTime();
            }
            params.put("endtime", finishTime);
            // 缩放等级
            params.put("zoom", String.valueOf(aMap.getCameraPosition().zoom));
            // 高精度还是低精度
            params.put("returntype", "");
        }
        RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.locationGetTrack", false, params, true, listener, errListener);
    }

    /**
     * 画线
     *
     * @param current 当前进度
     * @param zoom 地图缩放等级
     */
    private void drawLine(int current, float zoom) {
        // clear removes every overlay, including the start marker and the polyline, so each call
        // redraws everything from scratch. Callers pass current from 1 to mPoints.size().
        aMap.clear();
        // Before the track arrives, the map is simply left cleared.
        if (mPoints == null) {
            return;
        }

        // 根据坐标，描点
        LatLng pos = mPoints.get(current - 1).getLatLng();
        // The camera follows the current point at the zoom the caller passed.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));

        if (marker != null) {
            // 删除掉上一次经过的点
            marker.destroy();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(pos).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).anchor(0.5f, 1.0f);
        // The new marker is kept in the field so the next call, or the end-point branch below, can
        // remove it.
        marker = aMap.addMarker(markerOptions);

        // 在车辆经过轨迹开始标出起始点
        aMap.addMarker(new MarkerOptions()
                .position(mPoints.get(0).getLatLng())
                .title("起点")
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.nav_route_result_start_point))).anchor(0.5f, 1.0f));

        // 画线
        if (mPoints.size() > 1) {
            // subList(0, current) takes the first current points. For example, current 5 draws a
            // line through indexes 0 to 4.
            List<MapPoint> subList = mPoints.subList(0, current);
            List<LatLng> points = new ArrayList<LatLng>(subList.size());
            for (MapPoint point : subList) {
                points.add(point.getLatLng());
            }

            PolylineOptions polylineOptions = new PolylineOptions().addAll(points).color(Color.rgb(9, 129, 240)).width(6);
            aMap.addPolyline(polylineOptions);
        }

        // 当播放到结束位置出现终点
        if (mPoints.size() == current) {
            // 减去当前的标志点
            marker.destroy();

            // At the last point the blue marker gives way to the end icon at the same position.
            // With 40 points this happens at progress 40.
            aMap.addMarker(new MarkerOptions()
                    .position(pos)
                    .title("终点")
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.nav_route_result_end_point))).anchor(0.5f, 1.0f));
        }
    }

    /**
     * 回放开始按钮
     *
     * @param v
     */
    public void replay(View v) {
        // The button text doubles as the play state: "回放" means stopped, and any other text means
        // playing.
        if (btnPlay.getText().toString().trim().equals("回放")) {
            if (mPoints == null || mPoints.size() <= 0) {
                Toast.makeText(mContext, "没有获取到任务执行轨迹", Toast.LENGTH_SHORT).show();
                return;
            }
            // A full bar restarts from 0. Otherwise play resumes from the current progress, for
            // example after a stop or a manual seek.
            if (processBar.getProgress() == processBar.getMax()) {
                // 当回放完后，再点回放，就从最初开始播放，不按暂停时的进度开始播放
                processBar.setProgress(0);
            }

            btnPlay.setText("停止");
            // The first step comes after 10 ms. Later steps come every 500 ms from the handler.
            timer.postDelayed(runnable, 10);
        } else {
            // Removing the pending runnable breaks the timer and handler loop.
            timer.removeCallbacks(runnable);
            btnPlay.setText("回放");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("TaskMap"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart and onResume in onResume, so the page's timing is closed on
        // pause.
        MobclickAgent.onPageEnd("TaskMap");
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A replay still running stops with the screen.
        timer.removeCallbacks(runnable);
        // Queued step messages are also dropped, so the handler cannot repost the runnable after
        // the activity is gone.
        handler.removeMessages(1);
    }

}
