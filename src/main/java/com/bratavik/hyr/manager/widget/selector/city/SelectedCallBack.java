/*
 * Receives the chosen cities: a copy of the selection on OK, or null when the nationwide entry is
 * tapped.
 */
package com.bratavik.hyr.manager.widget.selector.city;

import com.bratavik.hyr.manager.common.entity.City;

import java.util.List;

/**
 * 
 * 城市选择回调
 * 
 * 
 */
public interface SelectedCallBack {

	public void callback(List<City> selectedCities);
}
