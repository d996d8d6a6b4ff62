/*
 * Lists provinces in the same list UI as cities by turning each Province into a City before the
 * parent adapter sees it.
 */
package com.bratavik.hyr.manager.contact.adapter;

import android.content.Context;

import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.Province;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份列表，显示同城市列表
 */
public class ProviceListAdapter extends CityListAdapter {

    public ProviceListAdapter(Context context, List<Province> provinces) {
        super(context, asCities(provinces));
    }

    /**
     * Each province's id and name fill the first and third City constructor arguments, and the
     * second is left empty. A null list throws.
     */
    private static List<City> asCities(List<Province> provinces) {
        List<City> cities = new ArrayList<City>();
        for (Province province : provinces) {
            cities.add(new City(province.getId(), "", province.getName()));
        }
        return cities;
    }
}
