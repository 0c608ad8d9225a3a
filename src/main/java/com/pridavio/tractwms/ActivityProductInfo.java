/*
 * The product information of one line that the line screen does not show.
 */
package com.pridavio.tractwms;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

public class ActivityProductInfo extends CommonMenuActivity {

    private static final String LOG_TAG = "ActivityProductInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        Line line = Line.get(getIntent().getIntExtra(ActivityLine.ARG_PRODUCTID, -1));
        if (line == null) {
            return;
        }

        setTitle(line.products_name);
        String[] info = {
                "Brand: " + Utils.ifnull(line.brand, ""),
                "Description: " + Utils.ifnull(line.products_description, ""),
                "Unit: " + Utils.ifnull(line.products_unit, ""),
                "Case: " + Utils.ifnull(line.products_case, ""),
                "Weight: " + Utils.fmtNum(line.products_weight),
                "Units per case: " + line.units_per_case,
                "Cases per layer: " + line.cases_per_layer,
                "Cases per pallet: " + line.cases_per_pallet,
                "Class: " + Utils.ifnull(line.product_class, ""),
                "Group: " + Utils.ifnull(line.product_group, ""),
        };
        ((TextView) findViewById(R.id.valProductInfo)).setText(TextUtils.join("\n", info));
    }
}
