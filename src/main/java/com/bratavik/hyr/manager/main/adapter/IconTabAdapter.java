/*
 * Holds the main screen's bottom tab titles and icons side by side, indexed by tab position.
 */
package com.bratavik.hyr.manager.main.adapter;

/**
 * 主界面底部标签的标题和图标（图标按选中状态切换）
 */
public class IconTabAdapter {
    private final String[] mTitles;
    private final int[] mIcons;

    public IconTabAdapter(String[] titles, int[] icons) {
        mTitles = titles;
        mIcons = icons;
    }

    /**
     * The count comes from titles alone, so the icons array must be at least as long.
     */
    public int getCount() {
        return mTitles.length;
    }

    public String getTitle(int position) {
        return mTitles[position];
    }

    public int getIcon(int position) {
        return mIcons[position];
    }
}
