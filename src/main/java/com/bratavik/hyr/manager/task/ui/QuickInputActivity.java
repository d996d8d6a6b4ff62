/*
 * Shows the signed-in user's saved quick-input templates of one type and lets the user pick one to
 * return its text, add a new one, or select and delete several. setView runs a paged database
 * query off the main thread and merges each page into quickInputList, which the adapter displays.
 * A pull-up increments page and calls setView again. The clear_input button turns isDeleted on;
 * row taps then collect entries in deleteList, and a second press of the same button confirms
 * deleting them from the database and the list. Adding goes through QuickInputModelActivity, whose
 * RESULT_OK makes this screen reload from page 1.
 */
package com.bratavik.hyr.manager.task.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.task.adapter.QuickInputAdapter;
import com.bratavik.hyr.manager.task.adapter.QuickInputAdapter.InputViewHolder;
import com.bratavik.hyr.manager.task.entity.QuickInput;
import com.bratavik.hyr.manager.widget.MessageDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class QuickInputActivity extends Activity implements OnClickListener {

		/**
		 * Request code for the add screen; onActivityResult reloads only for a result that carries
		 * this code.
		 */
		private static final int QUICK_INPUT_MODEL = 10;
		private int PAGE_SIZE = 10;
		/**
		 * 1-based page of the last query; setView turns it into the row offset.
		 */
		private int page = 1;
		/**
		 * True while the screen is in multi-select delete mode; it decides whether a row tap
		 * toggles selection or returns the row's text.
		 */
		private boolean isDeleted = false;
		/**
		 * True when every loaded row is in deleteList; it decides whether the select-all button
		 * selects or clears.
		 */
		private boolean isall = false;
		private String inputType;
		private Context mContext;
		private ImageView textInput, textDel, cleanInput;
		private TextView titleText;
		private PullToRefreshListView inputListView;
		private LinearLayout defaultBG;
		private QuickInputAdapter inputAdapter;
		private List<QuickInput> quickInputList = new LinkedList<QuickInput>();
		/**
		 * Rows chosen for deletion; they are the same objects taken from quickInputList, so
		 * contains and removeAll match them.
		 */
		private List<QuickInput> deleteList = new LinkedList<QuickInput>();
		private MessageDialog mdialog;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_quick_input);
				mContext = this;
				// Read before initView and setView, since both the query and the add screen use
				// this type.
				inputType = getIntent().getStringExtra("inputType");
				initView();
				setView();
		}

		private void initView() {
				titleText = (TextView) findViewById(R.id.tv_description);
				textInput = (ImageView) findViewById(R.id.text_input);
				textDel = (ImageView) findViewById(R.id.text_del);
				cleanInput = (ImageView) findViewById(R.id.clear_input);
				defaultBG = (LinearLayout) findViewById(R.id.input_default);
				inputListView = (PullToRefreshListView) findViewById(R.id.input_listview);
				// A pull-up loads the next page of templates.
				inputListView.setMode(Mode.PULL_FROM_END);
				inputListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
								page++;
								setView();
						}
				});
				// quickInputList is changed in place and the adapter is notified, rather than
				// being given a new list.
				inputAdapter = new QuickInputAdapter(mContext, quickInputList); // 适配器
				inputListView.setAdapter(inputAdapter);
				inputListView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {
						
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
								if (isDeleted) {
										// The view tag is the row's holder, so its checkbox and
										// background change directly; list positions run one ahead
										// of quickInputList, so position 1 is index 0.
										final InputViewHolder holder = (InputViewHolder) view.getTag();
										holder.inputbg.setBackgroundResource(R.drawable.com_item_huang_);
										holder.isSelected.setImageResource(R.drawable.icon_checkbox_selected);
										// 已经包含删除，删除数据
										if (deleteList.contains(quickInputList.get(position - 1))) {
												deleteList.remove(quickInputList.get(position - 1));
												holder.inputbg.setBackgroundResource(R.drawable.com_item_bai);
												holder.isSelected.setImageResource(R.drawable.icon_checkbox_normal);
										} else {
												deleteList.add(quickInputList.get(position - 1));
										}
										// With 3 rows loaded, the third selection makes deleteList
										// 3 == 3, so isall turns true and the select-all icon
										// changes; deselecting one sets it back.
										if (deleteList.size() == quickInputList.size()) {
												isall = true;
												textDel.setImageResource(R.drawable.icon_checkbox_normal);
										} else {
												isall = false;
												textDel.setImageResource(R.drawable.icon_checkbox_green);
										}
								} else {
										// Outside delete mode, the chosen text goes back to the
										// caller under "inputtext" and the screen closes.
										Intent intent = new Intent();
										intent.putExtra("inputtext", quickInputList.get(position - 1).getContext());
										setResult(Activity.RESULT_OK, intent);
										finish();
								}
						}
				});
				textInput.setOnClickListener(this);
				cleanInput.setOnClickListener(this);
				textDel.setOnClickListener(this);
		}
		
		/**
		 * 加载数据
		 */
		private void setView() {
				// page 1 gives offset 0 and the first PAGE_SIZE (10) rows; a pull-up's page 2
				// gives offset 10.
				final int offset = (page - 1) * PAGE_SIZE;
				// The query runs on a background thread, and onPostExecute then touches the list
				// and views on the main thread.
				new AsyncTask<Void, Void, List<QuickInput>>() {
						@Override
						protected List<QuickInput> doInBackground(Void... params) {
							WhereBuilder builder = WhereBuilder.b();
							// 单引号转义，防止SQL注入
							String where = "userid = '"+ String.valueOf(HyrApplication.getApplication().getLoginUser().getOrgcode()).replace("'", "''")+"'";
							String and = " and type = '"+ String.valueOf(inputType).replace("'", "''")+"' ";
							builder.expr(where+and);
							// limit and offset pick one page, ordered by createtime.
							Selector selector = Selector.from(QuickInput.class).where(builder).limit(PAGE_SIZE).offset(offset).orderBy("createtime", true);
							List<QuickInput> list = null;
								try {
									// On a database error list stays null, which onPostExecute
									// treats as nothing to merge.
									list = DbHelper.getDbUtils((short) 1).findAll(selector);
								} catch (DbException e) {
									e.printStackTrace();
								}
								return list;
						}
						
						@Override
						protected void onPostExecute(List<QuickInput> result) {
							    if (result != null) {
							    		// Page 1 replaces the list contents, so a reload never
							    		// duplicates rows; a later page is appended, and an empty one
							    		// steps back so the next pull-up asks for it again.
							    		if (page == 1 && quickInputList.size() > 0) {
											quickInputList.clear();
										} else if (result.size() == 0 && page > 1) {
											page--;
										}
							    		quickInputList.addAll(result);
							    		// The empty-state background shows only when no rows
							    		// remain after the merge.
							    		if (quickInputList.size() ==0) {
											defaultBG.setVisibility(View.VISIBLE);
										}else{
											defaultBG.setVisibility(View.GONE);
										}
							    		inputAdapter.notifyDataSetChanged();
										}
								// Called even when the query failed, so the pull-up indicator
								// always stops.
								inputListView.onRefreshComplete();
								super.onPostExecute(result);
						}
				}.execute();
		}

		@Override
		public void onClick(View v) {
				switch (v.getId()) {
				case R.id.text_del:
						/**全选和取消全选**/
						if (isall) {
								textDel.setImageResource(R.drawable.icon_checkbox_green);
								deleteList.clear();
								isall = false;
								inputAdapter.setSelectedAll(isall);
								inputAdapter.notifyDataSetChanged();
						} else {
								textDel.setImageResource(R.drawable.icon_checkbox_normal);
								deleteList.clear();
								deleteList.addAll(quickInputList);
								isall = true;
								inputAdapter.setSelectedAll(isall);
								inputAdapter.notifyDataSetChanged();
						}
						break;
				case R.id.clear_input:
						if (!isDeleted) {//可删除判断
								// Delete mode is entered only when there are rows to select.
								if (quickInputList.size() > 0) {
										titleText.setText("编辑模板");
										textDel.setImageResource(R.drawable.icon_checkbox_green);
										textInput.setVisibility(View.GONE);
										textDel.setVisibility(View.VISIBLE);
										isDeleted = true;
										inputAdapter.setDelete(isDeleted);
										inputAdapter.notifyDataSetChanged();
								}
						} else {/**多删除选择时进入此项**/
								// A press with nothing selected does nothing; otherwise the user
								// must confirm before any row is removed.
								if (deleteList.size() > 0) {
										mdialog = new MessageDialog(mContext, "确定要删除吗？", true,new OnClickListener() {
														@Override
														public void onClick(View v) {
																/**确定进入此项**/
																mdialog.dismiss();
																try {
																	// The stored rows are deleted before the list is
																	// edited, so the list changes only after the
																	// database call succeeds.
																	DbHelper.getDbUtils((short) 1).deleteAll(deleteList);
																} catch (DbException e) {
																	// Nothing was deleted, so the rows stay listed.
																	e.printStackTrace();
																	ToastUtils.show(mContext, "删除失败");
																	return;
																}
																// After success, the screen leaves delete mode the
																// same way back does.
																quickInputList.removeAll(deleteList);
																deleteList.clear();
																titleText.setText("快速输入");
																textDel.setVisibility(View.GONE);
																textInput.setVisibility(View.VISIBLE);
																isDeleted = false;
																isall = false;
																inputAdapter.setDelete(isDeleted);
																inputAdapter.setSelectedAll(isall);
																inputAdapter.notifyDataSetChanged();
															  // deleteList was cleared above, so this compares 0
															  // with the remaining count and shows the empty
															  // background only when every row is gone.
															  if (deleteList.size() == quickInputList.size()) {
																	defaultBG.setVisibility(View.VISIBLE);
																}else{
																	defaultBG.setVisibility(View.GONE);
																}
														}
												}, new OnClickListener() {
														@Override
														public void onClick(View v) {
																mdialog.dismiss();
														}
												});
										mdialog.show();
								}
						}
						break;
				case R.id.text_input:
						Intent intent = new Intent();
						// The add screen gets the same inputType, so the new template lands in
						// this list.
						intent.setClass(mContext, QuickInputModelActivity.class);
						intent.putExtra("inputType", inputType);
						startActivityForResult(intent, QUICK_INPUT_MODEL);
						break;
				default:
						break;
				}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				// Only a successful save from the add screen triggers a reload; page resets to 1
				// so onPostExecute replaces the list and the new row appears in order.
				switch (resultCode) {
				case Activity.RESULT_OK:
						if (requestCode == QUICK_INPUT_MODEL) {
								page = 1;
								setView();
						}
						break;
				default:
						break;
				}
		}

		/**
		 * 返回键事件
		 */
		public void back(View v) {
				// Back first leaves delete mode and drops the selection; only a back press outside
				// delete mode closes the screen.
				if (isDeleted) {
						deleteList.clear();
						titleText.setText("快速输入");
						textDel.setVisibility(View.GONE);
						textInput.setVisibility(View.VISIBLE);
						isDeleted = false;
						isall = false;
						inputAdapter.setDelete(isDeleted);
						inputAdapter.setSelectedAll(isall);
						inputAdapter.notifyDataSetChanged();
				} else {
						finish();
				}
		}

		/*
		 * 友盟统计
		 */
		@Override
		public void onResume() {
				super.onResume();
				// Page tracking starts here and ends in onPause, so each visible period is counted
				// under "QuickInput".
				MobclickAgent.onPageStart("QuickInput");
				MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
				super.onPause();
				MobclickAgent.onPageEnd("QuickInput");
				MobclickAgent.onPause(this);
		}
}
