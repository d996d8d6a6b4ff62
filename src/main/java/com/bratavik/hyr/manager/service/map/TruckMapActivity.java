/*
 * Shows a truck's current position on an AMap 2D map and replays its recent track. onCreate loads
 * the truck record from the local database and builds the views. It then either asks the server
 * for the current location or, when offline, falls back to the last position cached in the
 * TruckLngLat table. A location reply caches the position and immediately requests a one-day
 * track. The track reply fills mPoints in sorted order and sets the seek bar maximum to the point
 * count. The seek bar's progress is the number of points drawn, so dragging it or letting the
 * replay timer advance it redraws the path up to that point.
 */
package com.bratavik.hyr.manager.service.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.bratavik.hyr.manager.truck.entity.TruckLngLat;
import com.bratavik.hyr.manager.widget.PopMenu;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class TruckMapActivity extends FragmentActivity {

	public static final short MODE_REPLAY = 1;
	public static final short MODE_SHOW_PATH = 2;

	/**
	 * Intent extra key for the truck's phone number, which is sent as the "phone" parameter of
	 * both server requests.
	 */
	public static final String EXTRA_PHONE = "phone";

	private static final LatLng BEIJING = new LatLng(39.90403, 116.407525);
	public static final int SHOW_MODE_ONE_DAY = 1;
	public static final int SHOW_MODE_THREE_DAY = 2;
	public static final int SHOW_MODE_FIVE_DAY = 3;

	private Context mContext;
	private AMap aMap;
	private TextView tvBack;
	private Button btnTrack;
	private Button btnPlay;
	private SeekBar processBar;
	/**
	 * Blue marker at the latest drawn track point; drawLine replaces it on every redraw.
	 */
	private Marker marker = null;
	private String mPhone;
	private TruckInfo truckInfo;

	/**
	 * Track points from the latest track reply, sorted; progress p on the seek bar draws points 0
	 * to p-1 of this list.
	 */
	private List<MapPoint> mPoints;
	private PopMenu pmMenu;
	private FrameLayout fragmantbg, fragmantmap;
	private ProDialog proDialog;
	/**
	 * Schedules runnable, which posts message 1 to handler; handler advances the bar and
	 * reschedules runnable, forming the replay loop.
	 */
	public Handler timer = new Handler();
	public Runnable runnable = null;

	/**
	 * Each message 1 moves the seek bar one step, and the bar's change listener draws one more
	 * point; runnable is then posted again after 500 ms. At the maximum the bar resets to 0, the
	 * loop stops and the button gets its replay label back. For example, with 3 points the
	 * progress runs 1, 2, 3 and then returns to 0, which draws nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == 1) {
				int curpro = processBar.getProgress();
				if (curpro != processBar.getMax()) {
					processBar.setProgress(curpro + 1);
					timer.postDelayed(runnable, 500);
				} else {
					processBar.setProgress(0);
					timer.removeCallbacks(runnable);
					btnPlay.setText("回放");
				}

			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_truck_map);
		mContext = this;
		mPhone = getIntent().getStringExtra(EXTRA_PHONE);
		String id = getIntent().getStringExtra("id");

		try {
			// Looks up the truck by the "id" extra; its id is the key of the cached TruckLngLat
			// position.
			truckInfo = DbHelper.getDbUtils((short) 1).findById(TruckInfo.class, id);
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		LinearLayout backgroud = (LinearLayout) findViewById(R.id.ll_truck_map_curr_info);
		// Makes the current-info panel background partly transparent (alpha 100 out of 255).
		backgroud.getBackground().setAlpha(100);
		// setupViews shows the progress dialog, so it must run before either branch below
		// dismisses it.
		setupViews();
		if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
			requestCurrLoc();
		} else {
			// Offline no request will close the dialog, so it is dismissed here and the map shows
			// the cached position if one exists.
			proDialog.dismiss();
			try {
				TruckLngLat truckLngLat = DbHelper.getDbUtils((short) 1).findById(
						TruckLngLat.class, truckInfo.getId());
				if (truckLngLat != null) {
					initMap();
					// Cached coordinates are stored as strings and parsed back to doubles here.
					LatLng pos = new LatLng(Double.parseDouble(truckLngLat.getLat()), Double.parseDouble(truckLngLat.getLng()));
					aMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.defaultMarker()));
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
				} else {
					initMap();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

			ToastUtils.show(mContext, "无法获取位置，请稍后再试");
			// Swaps the placeholder frame for the map frame, as the location reply does when
			// online.
			fragmantbg.setVisibility(View.GONE);
			fragmantmap.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Binds the views and their click listeners; the seek bar listener is attached later in
	 * initMap because it needs aMap.
	 */
	private void setupViews() {
		fragmantbg = (FrameLayout) findViewById(R.id.bg_write);
		fragmantmap = (FrameLayout) findViewById(R.id.bg_map);

		tvBack = (TextView) findViewById(R.id.map_back);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TruckMapActivity.this.finish();
			}
		});

		btnTrack = (Button) findViewById(R.id.btn_truck_track);
		btnTrack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TruckMapActivity.this.pmMenu.showAsDropDown(v);
			}
		});

		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TruckMapActivity.this.replay(v);
			}
		});

		processBar = (SeekBar) findViewById(R.id.process_bar);
		processBar.setSelected(false);

		// Only posts message 1; handler does the actual step so the bar changes inside
		// handleMessage.
		runnable = new Runnable() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, 1));
			}
		};

		setupPopMenu();

		// Stays up until the location reply, its error listener or the offline branch of onCreate
		// dismisses it.
		proDialog = new ProDialog(mContext, "正在请求....");
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.show();
	}

	/**
	 * Menu positions 0, 1 and 2 map to 1, 3 and 5 days; any other position also falls to 5.
	 */
	private void setupPopMenu() {
		pmMenu = new PopMenu(mContext);
		pmMenu.addItem("最近一天");
		pmMenu.addItem("最近三天");
		pmMenu.addItem("最近五天");

		pmMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View v, int position, long id) {
				TruckMapActivity.this.pmMenu.dismiss();
				// Stops any running replay and resets the bar before the new list arrives, so old
				// progress values are not applied to a different point list.
				TruckMapActivity.this.processBar.setProgress(0);
				timer.removeCallbacks(runnable);
				// number of recent days to show
				int lastDay;
				if (position == 0) {
					lastDay = 1;
				} else if (position == 1) {
					lastDay = 3;
				} else {
					lastDay = 5;
				}
				TruckMapActivity.this.requestPoints(lastDay);
			}
		});
	}

	/**
	 * Runs its setup once: after aMap is set, later calls return at once. It places the zoom
	 * controls at the right centre and attaches the seek bar listener. If getMap returns null
	 * nothing is attached, and a later call tries again.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_truck_track)).getMap();
			if (aMap != null) {
				aMap.getUiSettings().setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
				processBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
						int progress = seekBar.getProgress();
						// Progress 0 means no points; drawLine reads index progress-1, so 0 is
						// skipped. The current camera zoom is kept.
						if (progress != 0) {
							TruckMapActivity.this.drawLine(progress, aMap.getCameraPosition().zoom);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (progress != 0) {
							TruckMapActivity.this.drawLine(progress, aMap.getCameraPosition().zoom);
						}
						// Pauses 100 ms after every progress change, including each replay step.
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
	 * Asks method "hyr.mobile.locationCurrent" for the truck's current position, keyed by phone
	 * number.
	 */
	private void requestCurrLoc() {

		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				proDialog.dismiss();
				try {
					JSONObject jsonResponse = new JSONObject(result);
					int code = jsonResponse.getInt("code");
					// Code 0 means success; any other code shows the server's "message".
					if (code == 0) {
						// A missing "data" key makes getString throw a JSONException, which is
						// reported below as a format error.
						if (!TextUtils.isEmpty(jsonResponse.getString("data"))) {
							JSONObject object = jsonResponse.getJSONObject("data");
							final String lat = object.getString("lat");
							final String lng = object.getString("lng");
							String addr_str = object.getString("addr_str");
							String radius = object.getString("radius");
							String gpstime = object.getString("gpstime");

							// The reply may carry the text "null" for a coordinate; then the
							// cached position is shown instead.
							if (!"null".equals(lat) && !"null".equals(lng)) {
								initMap();
								final LatLng pos = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
								// Removes earlier markers so only the current position is marked.
								aMap.clear();
								aMap.addMarker(new MarkerOptions().position(pos).icon(
										BitmapDescriptorFactory.defaultMarker()));
								TruckLngLat truckLngLat = new TruckLngLat();
								truckLngLat.setId(truckInfo.getId());
								truckLngLat.setLat(lat);
								truckLngLat.setLng(lng);
								// Caches the position under the truck id for offline use and for
								// later replies without coordinates.
								DbHelper.getDbUtils((short) 1).saveOrUpdate(truckLngLat);
								// Tapping the info panel re-centres the map on this position at
								// zoom 14.
								findViewById(R.id.ll_truck_map_curr_info).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
									}
								});
								aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
								TextView txtAdd = (TextView) findViewById(R.id.tv_truck_map_address);
								txtAdd.setText(addr_str);
								TextView txtRad = (TextView) findViewById(R.id.tv_truck_map_radius);
								txtRad.setText(radius + " 米");
								TextView txtGpsTime = (TextView) findViewById(R.id.tv_truck_map_gpstime);
								txtGpsTime.setText(gpstime);
							} else {
								try {
									TruckLngLat truckLngLat = DbHelper.getDbUtils((short) 1)
											.findById(TruckLngLat.class, truckInfo.getId());
									if (truckLngLat != null) {
										initMap();
										LatLng pos = new LatLng(Double.parseDouble(truckLngLat.getLat()), Double
												.parseDouble(truckLngLat.getLng()));
										aMap.addMarker(new MarkerOptions().position(pos).icon(
												BitmapDescriptorFactory.defaultMarker()));
										aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
									} else {
										initMap();
										ToastUtils.show(mContext, "无法获取位置，请稍后再试");
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}

							fragmantbg.setVisibility(View.GONE);
							fragmantmap.setVisibility(View.VISIBLE);

							// Loads the default one-day track after any successful location reply,
							// whether the live or the cached position was shown.
							requestPoints(1);
						} else {
							Toast.makeText(mContext, "没有获取到车辆位置", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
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
			public void onErrorResponse(VolleyError err) {
				// On failure the dialog closes but the placeholder frame stays visible, because
				// only a successful reply swaps the frames.
				proDialog.dismiss();
				ToastUtils.show(mContext, "获取失败，请稍后再试");
				err.printStackTrace();
			}
		};
		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("phone", mPhone);
		RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.locationCurrent", false, mapParams, true,
				listener, errListener);
	}

	/**
	 * Requests track points from midnight of the day lastDay-1 days ago up to now, through method
	 * "hyr.mobile.locationGetTrack". It also sends the current map zoom and an empty "returntype".
	 */
	private void requestPoints(int lastDay) {

		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonResponse = new JSONObject(result);
					int code = jsonResponse.getInt("code");
					if (code == 0) {

						// "result" maps integer keys to "a,b" strings; each key is parsed as an
						// int and each value is split at the comma into two doubles, passed to
						// MapPoint in that order.
						JSONObject jsonObject = jsonResponse.getJSONObject("data");
						String totalCount = jsonObject.getString("totalCount");
						JSONObject resultObj = jsonObject.getJSONObject("result");
						Iterator<String> keys = resultObj.keys();
						// The old list is emptied and then replaced; "totalCount" only sets the
						// new list's initial capacity.
						if (mPoints != null) {
							mPoints.clear();
						}
						mPoints = new ArrayList<MapPoint>(Integer.parseInt(totalCount));
						while (keys.hasNext()) {
							String key = keys.next();
							String value = resultObj.getString(key);
							String[] latlng = value.split(",");
							mPoints.add(new MapPoint(Integer.parseInt(key), Double.parseDouble(latlng[0]), Double
									.parseDouble(latlng[1])));
						}
						// JSON object keys come back in no defined order, so the list is sorted by
						// MapPoint's natural ordering.
						Collections.sort(mPoints);
						// The maximum equals the point count, so the last step of the bar draws
						// the last point.
						processBar.setMax(mPoints.size());
					} else {
						Toast.makeText(mContext, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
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

		// Errors are only printed; mPoints keeps its previous contents.
		Response.ErrorListener errListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				err.printStackTrace();
			}
		};

		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("phone", mPhone);
		Calendar calendar = Calendar.getInstance();
		// Moves back lastDay-1 days: 1 keeps today, 3 goes back 2 days, so on the 10th the start
		// is the 8th at 00:00:00.
		calendar.add(Calendar.DAY_OF_MONTH, (1 - lastDay));
		String startTime = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
		startTime = startTime + " 00:00:00";
		// End time is the current moment, to the second.
		String finishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		mapParams.put("starttime", startTime);
		mapParams.put("endtime", finishTime);
		// Reads the map's camera, so aMap is set up first when no location reply has done it.
		initMap();
		mapParams.put("zoom", String.valueOf(aMap.getCameraPosition().zoom));
		mapParams.put("returntype", "");
		RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.locationGetTrack", false, mapParams, true,
				listener, errListener);
	}

	/**
	 * Redraws from scratch: it clears the map, centres on point index-1 at the given zoom and adds
	 * the blue marker. It then adds the start marker at point 0 and a line through the first index
	 * points. index must be between 1 and the list size. For example, with 4 points and index 2
	 * the line joins points 0 and 1 and the blue marker sits on point 1.
	 */
	private void drawLine(int index, float zoom) {
		aMap.clear();
		LatLng currLatLng = mPoints.get(index - 1).getLatLng();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, zoom));
		// Releases the previous call's blue marker before a new one is created.
		if (marker != null) {
			marker.destroy();
		}
		MarkerOptions options = new MarkerOptions();
		options.position(currLatLng).icon(
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).anchor(0.5f, 1.0f);
		marker = aMap.addMarker(options);
		aMap.addMarker(new MarkerOptions().position(mPoints.get(0).getLatLng()).title("起点")
				.icon(
						BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.nav_route_result_start_point))).anchor(0.5f, 1.0f));
		// A one-point track gets markers only and no line.
		if (mPoints.size() > 1) {
			List<MapPoint> list = mPoints.subList(0, index);
			List<LatLng> latLngs = new ArrayList<LatLng>(list.size());
			for (MapPoint point : list) {
				latLngs.add(point.getLatLng());
			}
			PolylineOptions polylineOptions = new PolylineOptions().addAll(latLngs).color(
					Color.rgb(9, 129, 240)).width(6);
			aMap.addPolyline(polylineOptions);
		}
		// On the last point the blue marker is removed and the end marker takes its place.
		if (mPoints.size() == index) {
			marker.destroy();
			aMap.addMarker(new MarkerOptions().position(currLatLng).title("终点")
					.icon(
							BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
									R.drawable.nav_route_result_end_point))).anchor(0.5f, 1.0f));
		}
	}

	/**
	 * Toggles between start and stop based on the button label, "回放" to start and "停止" to stop.
	 * Starting from a full bar first resets it to 0, and the first step comes after 10 ms.
	 * Starting needs at least one track point.
	 */
	public void replay(View v) {
		if (this.btnPlay.getText().toString().trim().equals("回放")) {
			if (mPoints != null && mPoints.size() > 0) {
				if (processBar.getProgress() == processBar.getMax()) {
					processBar.setProgress(0);
				}
				this.btnPlay.setText("停止");
				timer.postDelayed(runnable, 10);
			} else {
				Toast.makeText(mContext, "没有获取到历史轨迹", Toast.LENGTH_SHORT).show();
			}

		} else {
			timer.removeCallbacks(runnable);
			this.btnPlay.setText("回放");
		}
	}

	public void onResume() {
		super.onResume();
		// Page statistics use the name "GarageMap"; onPageStart here pairs with onPageEnd in
		// onPause.
		MobclickAgent.onPageStart("GarageMap");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GarageMap");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A replay still running stops with the screen.
		timer.removeCallbacks(runnable);
		// Drops any step message already queued, so handler does not advance the bar after the
		// screen is gone.
		handler.removeMessages(1);
	}

}
