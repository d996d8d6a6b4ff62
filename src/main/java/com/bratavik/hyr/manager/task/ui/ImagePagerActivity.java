/*
 * Shows a full-screen swipeable gallery of the image addresses passed in the images extra, with a
 * current/total counter and an optional caption per page. onCreate reads both arrays and builds a
 * PagerAdapter that creates an ImageView for each page the pager needs and loads it through
 * ImageLoader. showPage refreshes the counter and caption whenever a page is selected, and once
 * for the first page.
 */
package com.bratavik.hyr.manager.task.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;
import com.bratavik.hyr.manager.widget.gallery.HackyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 全屏翻看图片，extra images为图片地址，descriptions为各图说明（可短于images或没有）
 */
public class ImagePagerActivity extends Activity {
    private String[] mImages;
    private String[] mDescriptions;
    private TextView mPosition;
    private TextView mDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        mImages = getIntent().getStringArrayExtra("images");
        mDescriptions = getIntent().getStringArrayExtra("descriptions");
        mPosition = (TextView) findViewById(R.id.tv_image_position);
        mDescription = (TextView) findViewById(R.id.tv_image_description);
        HackyViewPager pager = (HackyViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count comes from images alone; descriptions never adds or removes
                // pages.
                return mImages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, which lets destroyItem cast the object
                // back to a View and remove it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fresh ImageView is made for every instantiation and removed in destroyItem, so
                // only the pages the pager keeps alive hold views.
                ImageView image = new ImageView(ImagePagerActivity.this);
                ImageLoader.getInstance().displayImage(mImages[position], image,
                        DisplayUtil.builderDisplayImageOptions());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // onPageSelected does not fire for the starting page, so the first counter and caption are
        // set here.
        showPage(0);
    }

    private void showPage(int position) {
        // Shown one-based; for example position 0 of 3 images reads "1/3".
        mPosition.setText((position + 1) + "/" + mImages.length);
        // A missing or shorter descriptions array gives an empty caption; with 3 images and 2
        // descriptions, the third page shows "".
        mDescription.setText(mDescriptions != null && position < mDescriptions.length ? mDescriptions[position] : "");
    }
}
