/*
 * Shows the logged-in user's personal and company details, plus a QR code for the organisation's
 * card page. initData copies each non-empty field of the cached User and its Org into the text
 * views and builds the QR bitmap from the org code. The edit button opens UserEditActivity, and
 * when that returns RESULT_OK, initData runs again to show the updated user. Tapping the QR row
 * shows mBitmap in a CaptureDialog.
 */
package com.bratavik.hyr.manager.set.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.main.entity.Org;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.widget.CaptureDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

/**
 * @Description: 个人信息页
 */
public class UserDetailActivity extends Activity implements View.OnClickListener {

    private TextView mPlate;// 企业类型标识
    private TextView mCompanyName;// 企业名称
    private TextView mSign;// 企业标识
    private TextView mName;// 名字
    private TextView mId;// 身份证
    private TextView mPhone;// 手机号
    private TextView mProvinceCity;// 所在地
    private TextView mInvoice;// 发票
    private TextView mDepartment;// 部门
    private TextView mCompanyAbout;// 企业简介
    /**
     * Null when the user has no org code or encoding failed; it is handed to CaptureDialog as is.
     */
    private Bitmap mBitmap;// 二维码图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activtiy_user_detail);
        initView();
        initData();

    }

    private void initView() {
        // 初始化自定义标题
        initTitleBar();
        mPlate = (TextView) this.findViewById(R.id.tv_plate);
        mCompanyName = (TextView) this.findViewById(R.id.tv_company_name);
        mSign = (TextView) this.findViewById(R.id.tv_sign);
        mName = (TextView) this.findViewById(R.id.tv_name);
        mId = (TextView) this.findViewById(R.id.tv_id);
        mPhone = (TextView) this.findViewById(R.id.tv_phone);
        mProvinceCity = (TextView) this.findViewById(R.id.tv_province_city);
        mInvoice = (TextView) this.findViewById(R.id.tv_invoice);
        mDepartment = (TextView) this.findViewById(R.id.tv_department);
        mCompanyAbout = (TextView) this.findViewById(R.id.tv_company_about);
        // The whole QR row is clickable, not only the image.
        this.findViewById(R.id.layout_capture).setOnClickListener(this);
    }

    private void initData() {
        User user = HyrApplication.hyrApplication
                .getLoginUser();// 获取登录用户信息

        // Empty values are skipped rather than written, so on a refresh after editing, a field
        // that became empty keeps its previous text.
        if (null != user) {
            if (!TextUtils.isEmpty(user.getOrgcode())) {
                mBitmap = create2DCode("http://cards.example/card/manager.html?orgcode=" + user.getOrgcode());
            }
            if (!TextUtils.isEmpty(user.getRealname())) {
                mName.setText(user.getRealname());
            }
            if (!TextUtils.isEmpty(user.getId_card())) {
                mId.setText(user.getId_card());
            }
            if (!TextUtils.isEmpty(user.getPhone())) {
                mPhone.setText(user.getPhone());
            }
            if (!TextUtils.isEmpty(user.getDepartment())) {
                mDepartment.setText(user.getDepartment());
            }
            Org org = user.getOrgan();
            if (null != org) {
                if (!TextUtils.isEmpty(org.getSign())) {
                    mSign.setText(org.getSign());
                }
                if (!TextUtils.isEmpty(org.getName())) {
                    mCompanyName.setText(org.getName());
                }
                String province = org.getProvince_name();
                String city = org.getCity_name();
                // Province and city are joined with a comma when both exist, for example
                // "Zhejiang,Hangzhou". If only one exists it is shown alone, and with neither the
                // view keeps its layout text.
                if (TextUtils.isEmpty(province)) {
                    if (!TextUtils.isEmpty(city)) {
                        mProvinceCity.setText(city);
                    }
                } else {
                    if (TextUtils.isEmpty(city)) {
                        mProvinceCity.setText(province);
                    } else {
                        mProvinceCity.setText(province + "," + city);
                    }
                }
                // CompanyTypeHelper maps the same type string to both the label text and its
                // background.
                if (!TextUtils.isEmpty(org.getCompany_type())) {
                    String type = org.getCompany_type();
                    mPlate.setText(CompanyTypeHelper.getCompanyType(type));
                    mPlate.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(type));
                }
                if (!TextUtils.isEmpty(org.getAbout())) {
                    mCompanyAbout.setText(org.getAbout());
                }
                // "0" shows the not-supported text, and "1" with a tax ratio of "6" shows "6%".
                // Any other value, or "1" without a ratio, leaves the view unchanged.
                String receipt = org.getIs_receipt();
                if (!TextUtils.isEmpty(receipt)) {
                    if (TextUtils.isEmpty(receipt) || "0".equals(receipt)) {
                        mInvoice.setText(getString(R.string.slidingmenu_invoice_no_support));
                    } else if ("1".equals(receipt)
                            && !TextUtils.isEmpty(org.getTax_ratio())) {
                        mInvoice.setText(org.getTax_ratio() + "%");
                    }
                }
            }
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(R.string.user_edit_title);

        View left = this.findViewById(R.id.left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(this);

        View right = this.findViewById(R.id.right);
        right.setVisibility(View.VISIBLE);
        right.setBackgroundResource(R.drawable.btn_edit);
        right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:// 返回
                this.finish();
                break;
            case R.id.right:
                // Request code 0; onActivityResult checks only the result code, not this value.
                Intent userEditIntent = new Intent(this, UserEditActivity.class);
                this.startActivityForResult(userEditIntent, 0);
                break;
            case R.id.layout_capture: // 当显示二维码布局时
                new CaptureDialog(this).create(mBitmap).show();
            break;
        }
    }

    /**
     * 采用zxing生成二维码图片
     */
    private Bitmap create2DCode(String str) {
        // These are the requested sizes; the bitmap uses the width and height of the matrix the
        // writer returns.
        final int WIDTH = 300;
        final int HEIGHT = 300;
        // 生成二维矩阵,编码时指定大小
        Bitmap bitmap = null;
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        // UTF-8 so that any non-ASCII characters in the content are encoded as such.
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, WIDTH, HEIGHT, hst);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit leaves the screen as it is.
        if (resultCode == RESULT_OK) {
            initData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same Umeng page pairing as in onPause, under the name UserDetail.
        MobclickAgent.onPageStart("UserDetail");
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("UserDetail");
        MobclickAgent.onPause(this);

    }
}
