/*
 * Opens the truck editor with only the remark field left editable.
 */
package com.bratavik.hyr.manager.truck.ui;

import com.bratavik.hyr.manager.R;

/**
 * 编辑车队的车辆：车辆资料属于车队，只可改备注
 */
public class EditCheduiTruckActivity extends EditZijianTruckActivity {
    {
        mFields = new int[] {R.id.et_truck_remark};
    }
}
