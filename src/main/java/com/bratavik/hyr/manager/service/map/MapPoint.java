/*
 * A track point that pairs a sequence number with a LatLng; compareTo orders points by seq
 * ascending, so sorting a list restores track order.
 */
package com.bratavik.hyr.manager.service.map;

import com.amap.api.maps2d.model.LatLng;

/**
 * 轨迹上的一点，按序号seq排序
 */
public class MapPoint implements Comparable<MapPoint> {
    private final int mSeq;
    private final LatLng mLatLng;

    public MapPoint(int seq, double lat, double lng) {
        mSeq = seq;
        mLatLng = new LatLng(lat, lng);
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public int compareTo(MapPoint other) {
        // Compares explicitly instead of subtracting, so extreme seq values cannot overflow.
        return mSeq < other.mSeq ? -1 : (mSeq == other.mSeq ? 0 : 1);
    }
}
