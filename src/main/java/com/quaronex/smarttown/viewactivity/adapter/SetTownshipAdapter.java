/*
 * Spinner adapter over a String array that hides the last entry from the count, unless the array
 * holds exactly one item.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quaronex.smarttown.R;

public class SetTownshipAdapter extends ArrayAdapter {
    private String[] contents;

    public SetTownshipAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        contents = (String[]) objects;
        setDropDownViewResource(R.layout.dropdown_item_spinner_default);
    }

    @Override
    public int getCount() {
        int count = super.getCount();

        // For example, five entries report 4, a single entry reports 1, and no entries report 0.
        if (contents.length == 1) {
            if (count > 0 && count != 1) {
                return count-1;
            }
        } else {
            if (count > 0) {
                return count-1;
            }
        }

        return count ;
    }


}
