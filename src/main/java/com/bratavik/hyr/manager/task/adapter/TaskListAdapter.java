/*
 * Shows task rows with their route, addresses, order, load and finish times, status icon and photo
 * count, and wires the taps on each row. The address area opens the task map, the detail area
 * opens the task detail screen with a callback, and the photo area loads the task's photos from
 * the server, or offline from the local database, and opens an image pager. setData replaces the
 * list and redraws it. A static DbUtils handle, set in the constructor, is shared by the photo
 * callback and the static getCacheImages. A static isPhotoClickable flag allows only one photo
 * load at a time across all instances. When the detail screen reports changes, MyTaskItemListener
 * writes them into the listed Task and redraws.
 */
package com.bratavik.hyr.manager.task.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.service.map.TaskMapActivity;
import com.bratavik.hyr.manager.task.entity.PhotoInfo;
import com.bratavik.hyr.manager.task.entity.Task;
import com.bratavik.hyr.manager.task.ui.ITaskItemListener;
import com.bratavik.hyr.manager.task.ui.ImagePagerActivity;
import com.bratavik.hyr.manager.task.ui.TaskDetailActivity;
import com.bratavik.hyr.manager.widget.ShareDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务列表
 */
public class TaskListAdapter extends BaseAdapter implements OnClickListener {
	
	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<Task> tasks = null;
	/**
	 * Static, so it is shared by every adapter instance. It is false while a photo load is
	 * running, and each completion path sets it back to true: success, parse failure, network
	 * error and the offline branch.
	 */
	private static boolean isPhotoClickable = true;
	/**
	 * Static and reassigned by each new adapter. getCacheImages reads it, so an adapter must have
	 * been constructed before that method is called.
	 */
	private static DbUtils mDbUtils;

	public TaskListAdapter(Context context) {
		mContext = context;
        mInflater = LayoutInflater.from(context) ;
        tasks = new ArrayList<Task>();
        mDbUtils = DbHelper.getDbUtils((short) 1);
	}

	@Override
	public int getCount() {
		// setData may store null; the count is then 0, so getView is never asked for a row.
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks == null ? null : tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Keeps the caller's list reference rather than a copy, so later edits to that list appear on
	 * the next redraw.
	 */
	public void setData(List<Task> taskList){
		tasks = taskList;
		notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final because the photo click listener and its network callback capture it.
		final Task task = tasks.get(position);
		MyListener listener = null;
		ViewHolder holder = null;
		listener = new MyListener(position);
	       // 获得viewHolder实例
        if (convertView == null) {
            holder = new ViewHolder();
            // 获得convertView
            convertView = mInflater.inflate(R.layout.item_task, null);
            //初始化holder
            holder.imageload = (ImageView) convertView.findViewById(R.id.image_load);
            holder.textload = (TextView) convertView.findViewById(R.id.tv_load_over);
            holder.textorder = (TextView) convertView.findViewById(R.id.tv_order_over);
            holder.texttask = (TextView) convertView.findViewById(R.id.tv_task_over);
            holder.timeload = (TextView) convertView.findViewById(R.id.time_load);
            holder.timeorder = (TextView) convertView.findViewById(R.id.time_order);
            holder.timetask = (TextView) convertView.findViewById(R.id.time_task);
            holder.imagecount = (TextView)convertView.findViewById(R.id.image_count);
            holder.ettime = (TextView) convertView.findViewById(R.id.et_time);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.etxiehuo = (TextView) convertView.findViewById(R.id.et_xiehuo);
            holder.eton = (TextView) convertView.findViewById(R.id.et_on);
            holder.etxiehuol = (TextView) convertView.findViewById(R.id.et_xiehuo_l);
            holder.etonl = (TextView) convertView.findViewById(R.id.et_on_l);
            holder.rlPhoto = (RelativeLayout) convertView.findViewById(R.id.photos);
            holder.rlAdress = (RelativeLayout) convertView.findViewById(R.id.caraddress);
            holder.toDetail = (RelativeLayout) convertView.findViewById(R.id.to_task_detail);
            holder.addr_photo = (RelativeLayout) convertView.findViewById(R.id.addr_photo);
            holder.line_view = convertView.findViewById(R.id.line_view);
            
            // 将holder绑定到convertView
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The address and photo bar and its divider appear only for tasks that have a truck id.
        if(!TextUtils.isEmpty(task.getTruckid())){
        	holder.addr_photo.setVisibility(View.VISIBLE);
        	holder.line_view.setVisibility(View.VISIBLE);
        }else{
        	holder.addr_photo.setVisibility(View.GONE);
        	holder.line_view.setVisibility(View.GONE);
        }
        holder.etxiehuo.setText(task.getFromcityname());
        holder.eton.setText(task.getTocityname());
        // Missing addresses are cleared explicitly, because a recycled row would otherwise keep
        // the previous task's text.
        if(!TextUtils.isEmpty(task.getFromaddress())){
        	holder.etxiehuol.setText(task.getFromaddress());
        }else{
        	holder.etxiehuol.setText("");
        }
        if(!TextUtils.isEmpty(task.getToaddress())){
        	holder.etonl.setText(task.getToaddress());
        }else{
        	holder.etonl.setText("");
        }
        
        // 下单时间是必须显示的
        String time=task.getCreatetime();
        // Expects a timestamp shaped like "yyyy-MM-dd HH:mm:ss" with at least 16 characters.
        // Characters 11–16 give HH:mm, 5–7 give the month and 8–10 give the day, so the row shows
        // "HH:mm MM/dd". A shorter string throws StringIndexOutOfBoundsException.
        holder.timeorder.setText(time.substring(11, 16)+" "+time.substring(5, 7)+"/"+time.substring(8, 10));
        int status_flag;
        // Lateness is checked before the status code, so a late task always shows the late icon.
        // For example, status 2 with latertime 0 shows task_da, while status 2 with latertime 120
        // shows task_wan. An analytics event is also recorded each time such a row is bound.
        if(task.getLatertime() > 0) {
        	MobclickAgent.onEvent(mContext, "TaskFin");
        	status_flag = R.drawable.task_wan;
			holder.imageload.setImageResource(R.drawable.renw_zhuangt_gre_03);
			holder.texttask.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
			holder.textload.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));

			String finishtime=task.getFinishtime();
			holder.timetask.setText(finishtime.substring(11, 16)+" "+finishtime.substring(5, 7)+"/"+finishtime.substring(8, 10));
			// A load time that is empty or the literal text "null" counts as missing, and the
			// finish time is shown in its place.
			if(!TextUtils.isEmpty(task.getTruckloadtime()) && !"null".equals(task.getTruckloadtime())){
				String loadtime=task.getTruckloadtime();
				holder.timeload.setText(loadtime.substring(11, 16)+" "+loadtime.substring(5, 7)+"/"+loadtime.substring(8, 10));
			}else{
				holder.timeload.setText(finishtime.substring(11, 16)+" "+finishtime.substring(5, 7)+"/"+finishtime.substring(8, 10));
			}
		} else if(task.getStatusCode() <= 1) {//制单
			status_flag = R.drawable.task_tu;
			holder.imageload.setImageResource(R.drawable.renw_zhuangt_gre_01);
			holder.textload.setTextColor(mContext.getResources().getColor(R.color.truck_item_grey));
			holder.texttask.setTextColor(mContext.getResources().getColor(R.color.truck_item_grey));	
			holder.timeload.setText("");
			holder.timetask.setText("");
		}  else if(task.getStatusCode() == 2 || task.getStatusCode() == 3) {//完成
			status_flag = R.drawable.task_da;
			holder.imageload.setImageResource(R.drawable.renw_zhuangt_gre_03);
			holder.texttask.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
			holder.textload.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
		
			String finishtime=task.getFinishtime();
			holder.timetask.setText(finishtime.substring(11, 16)+" "+finishtime.substring(5, 7)+"/"+finishtime.substring(8, 10));
			if(!TextUtils.isEmpty(task.getTruckloadtime()) && !"null".equals(task.getTruckloadtime())){
				String loadtime=task.getTruckloadtime();
				holder.timeload.setText(loadtime.substring(11, 16)+" "+loadtime.substring(5, 7)+"/"+loadtime.substring(8, 10));
			}else{
				holder.timeload.setText(finishtime.substring(11, 16)+" "+finishtime.substring(5, 7)+"/"+finishtime.substring(8, 10));
			}
		} else if(task.getStatusCode()==10){//待确认状态
			status_flag = R.drawable.task_tu;
			holder.imageload.setImageResource(R.drawable.renw_zhuangt_gre_02);
			holder.textload.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
			holder.texttask.setTextColor(mContext.getResources().getColor(R.color.truck_item_grey));
			String loadtime=task.getTruckloadtime();
			if(!TextUtils.isEmpty(loadtime) && !"null".equals(loadtime)){
				holder.timeload.setText(loadtime.substring(11, 16)+" "+loadtime.substring(5, 7)+"/"+loadtime.substring(8, 10));
			}else{
				holder.timeload.setText("");
			}
			holder.timetask.setText("");
		} else {
			status_flag = R.drawable.task_tu;
			holder.imageload.setImageResource(R.drawable.renw_zhuangt_gre_01);
			holder.textload.setTextColor(mContext.getResources().getColor(R.color.truck_item_grey));
			holder.texttask.setTextColor(mContext.getResources().getColor(R.color.truck_item_grey));	
			holder.timeload.setText("");
			holder.timetask.setText("");
		}
        
        holder.ivStatus.setImageResource(status_flag);
        // The badge is hidden when the photo count is zero or negative.
        if(task.getPhotos()>0){
        	holder.imagecount.setVisibility(View.VISIBLE);
        	holder.imagecount.setText(""+task.getPhotos());
        }else{
        	holder.imagecount.setVisibility(View.GONE);
        }
        
        holder.ettime.setText(task.getTransitTime());
        
        // The task id is stored in the view's tag, and onClick reads it back to build the map
        // intent.
        holder.rlAdress.setTag(task.getId());
        holder.rlAdress.setOnClickListener(this);
        holder.toDetail.setTag(task.getId());
        // A new DetailClickListener is created on each bind, so a recycled row always carries the
        // callback for the task it currently shows.
        holder.toDetail.setOnClickListener(new DetailClickListener(new MyTaskItemListener(task)));
        holder.rlPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "TaskGetImage");
				// Ignores taps while any photo load is still running, in this adapter or another.
				if(isPhotoClickable){
					isPhotoClickable = false;
					final List<String> imageUrls = new ArrayList<String>();
					final List<String> imageDescriptions = new ArrayList<String>();
					if(NetWorkDetectionUtils.checkNetworkAvailable(mContext)){
						final Map<String,String> params = new HashMap<String,String>();
						params.put("task_id", task.getId());
						// The cached count is captured so it can be compared with the number of
						// photos the server returns.
						final int photoNum = task.getPhotos();
						new DataSync(mContext).taskImage(params, new DataSync.DataSyncListener() {
							@Override
							public void onResponse(Object result) {
								Log.v("TaskFragment", (String)result);
								List<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
								try {
									JSONObject jsonObject = new JSONObject((String) result);
									int code = jsonObject.getInt("code");
									if (code == 0) {
										JSONArray data = jsonObject.getJSONArray("data");
										int num = data.length();
										// If the server's photo count differs from the cached one,
										// the task is saved with the new count and the list is
										// redrawn so the badge matches.
										if(num != photoNum){
											task.setPhotos(num);
											mDbUtils.saveOrUpdate(task);
											TaskListAdapter.this.notifyDataSetChanged();
										}
										// The pager opens only when the server returns at least
										// one photo. With code 0 and an empty array nothing opens,
										// and the flag is still reset in finally.
										if(num>0){
											for(int i=0;i<num;i++){
												PhotoInfo photo = new PhotoInfo();
												JSONObject object = data.getJSONObject(i);
												photo.setId(object.optString("id"));
												photo.setTaskid(task.getId());
												photo.setPath(object.optString("path"));
												imageUrls.add(object.optString("path"));
												photo.setInfo(object.optString("info"));
												imageDescriptions.add(object.optString("info"));
												photo.setCreatetime(object.optString("createtime"));
												photoList.add(photo);
											}
											// Photos are stored before the pager starts. The paths
											// and info texts are filled in the same loop, so index
											// i in both arrays refers to the same photo.
											DbUtils db = DbHelper.getDbUtils((short) 1);
											db.saveOrUpdateAll(photoList);
											Intent intent = new Intent(mContext, ImagePagerActivity.class);
											intent.putExtra("images",imageUrls.toArray(new String[imageUrls.size()]));
											intent.putExtra("descriptions",imageDescriptions.toArray(new String[imageDescriptions.size()]));
											// FLAG_ACTIVITY_NEW_TASK lets startActivity work even
											// when mContext is not an Activity.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											mContext.startActivity(intent);
										}
									}
								} catch (Exception e)  {
									// 异常处理
									ToastUtils.show(mContext, R.string.data_formatting_error);
									// Any JSON or database failure while handling the response
									// shows a formatting-error toast instead of opening the pager.
									e.printStackTrace();
								} finally {
									// Runs on every outcome of onResponse, including a non-zero
									// code, so the photo area becomes tappable again.
									isPhotoClickable = true;
								}
							}
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								// A failed request must also release the guard, or the photo area
								// would stay disabled for every adapter.
								isPhotoClickable = true;
							}});
					}else{
						// Offline, only cached paths are available, so the pager receives an empty
						// description array.
						imageUrls.addAll(getCacheImages(task.getId()));
						if(imageUrls.size()>0){
							Intent intent = new Intent(mContext, ImagePagerActivity.class);
							intent.putExtra("images",imageUrls.toArray(new String[imageUrls.size()]));
							intent.putExtra("descriptions",imageDescriptions.toArray(new String[imageDescriptions.size()]));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mContext.startActivity(intent);
						}
						isPhotoClickable = true;
					}
				}
			}
		});
        return convertView;
	}
	
	/**
	 * Returns the stored paths of every PhotoInfo row whose taskid matches, in the order the
	 * database returns them. A DbException or a null result yields an empty list rather than an
	 * error.
	 */
	public static List<String> getCacheImages(String taskid){
		final List<String> urls = new ArrayList<String>();
		Selector selector = Selector.from(PhotoInfo.class).where("taskid", "=", taskid);
		List<PhotoInfo> list = new ArrayList<PhotoInfo>();
		try {
			list = mDbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if(list!=null && list.size()>0){
			for(PhotoInfo info:list){
				urls.add(info.getPath());
			}
		}
		return urls;
	}

	/**
	 * Registered on the address area, whose tag holds the task id set in getView.
	 */
	@Override
	public void onClick(View view) {
		// 单击事件
		Intent intent = null;
		switch (view.getId()) {
		case R.id.caraddress:
			intent = new Intent(mContext, TaskMapActivity.class);
			intent.putExtra("taskid", view.getTag().toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mContext.startActivity(intent);
			break;
		case R.id.to_task_detail:
			intent = new Intent(mContext, TaskDetailActivity.class);
			intent.putExtra("taskid", view.getTag().toString());
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Wraps the listener for one task so the detail screen can report that task's changes back to
	 * this adapter.
	 */
	private class DetailClickListener implements OnClickListener{

		ITaskItemListener listener;
		public DetailClickListener(ITaskItemListener taskItemListener){
			this.listener = taskItemListener;
		}
		
		@Override
		public void onClick(View view) {
			// 单击事件
			Intent intent = null;
			switch (view.getId()) {
			case R.id.to_task_detail:
				intent = new Intent(mContext, TaskDetailActivity.class);
				// The listener is handed to the detail screen through a static setter before the
				// activity starts, so it is already in place when that screen runs.
				TaskDetailActivity.setTaskItemListener(this.listener);
				intent.putExtra("taskid", view.getTag().toString());
				mContext.startActivity(intent);
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Builds a share message for the task at the stored position and shows it in a ShareDialog.
	 */
	private class MyListener implements OnClickListener {
		int mPosition;

		public MyListener(int inPosition) {
			mPosition = inPosition;
		}

		@Override
		public void onClick(View v) {
			// 分享
			Task task = tasks.get(mPosition);
			String strMessage="";
			if(task.getLatertime()>0){
				// Splits the delay in seconds into parts and leaves out any zero part. For
				// example, 3725 gives hour 1, minute 125/60 = 2 and second 5, so the text is
				// "1小时2分5秒", while 120 gives only "2分".
				int laterTime = task.getLatertime();
				int hour = laterTime / 3600;
				int minute = (laterTime % 3600) / 60;
				int second = laterTime % 60;
				String time = "";
				if(hour > 0){
					time += hour + "小时";
				}
				if(minute > 0){
					time += minute + "分";
				}
				if(second > 0){
					time += second +"秒";
				}
				strMessage = "任务晚了"+ time;
			} else if(task.getStatusCode() == 2 || task.getStatusCode() == 3){//完成
				strMessage = "已于"+task.getFinishtime()+"到达目的地";
			} else if(!TextUtils.isEmpty(task.getCarrier())) {
				if(TextUtils.isEmpty(task.getCarnum())){
					strMessage = "从"+task.getFromcityname()+"--"+task.getTocityname()+"的任务已经由"+task.getCarrier()+"公司承运";
				}else{
					strMessage = "从"+task.getFromcityname()+"--"+task.getTocityname()+"的任务已经由"+task.getCarrier()+"公司承运,由"+task.getCarnum()+"车运输";
				}
			} else if(!TextUtils.isEmpty(task.getCarnum())) {
				strMessage = "从"+task.getFromcityname()+"--"+task.getTocityname()+"的任务已经由"+task.getCarnum()+"车承运";
			}
			// The cast requires mContext to be an Activity.
			ShareDialog dialog = new ShareDialog((Activity) mContext, strMessage);
			dialog.createDialog().show();
		}
	}

	/**
	 * Receives updates from the detail screen for the one Task captured when the row was bound.
	 */
	private class MyTaskItemListener implements ITaskItemListener{

		Task mTask ;
		public MyTaskItemListener(Task task){
			mTask = task;
		}
		
		@Override
		public void update(Task task) {
			if(mTask != null && task != null){
				// Only an update with the same id is applied. Status, load time, finish time and
				// photo count are copied into the Task object held in the list, so the redraw
				// shows the new values.
				if(mTask.getId().equals(task.getId())){
					mTask.setStatusCode(task.getStatusCode());
					mTask.setTruckloadtime(task.getTruckloadtime());
					mTask.setFinishtime(task.getFinishtime());
					mTask.setPhotos(task.getPhotos());
					TaskListAdapter.this.notifyDataSetChanged();
				}
			}
			
		}
		
	}
	
	/**
	 * Caches the row's child views so that getView looks them up only when a row is first
	 * inflated.
	 */
	class ViewHolder {
		ImageView ivStatus;
		RelativeLayout rlAdress ,rlPhoto ,toDetail,addr_photo;
		TextView etxiehuo, 
		eton, 
		etxiehuol, 
		etonl, 
		ettime,
		timeorder,
		timeload,
		timetask,
	    textorder,
	    textload,			
	    texttask,
	    imagecount;
	    ImageView imageload;
	    View line_view;
	}
}
