package com.ixsarix.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list to pick from: the extras give its header, the rows' ids, main texts and second lines; the
 * picked row's id is the result code (0, cancelled, when none is picked).
 */
public class PopUpMenuActivity extends ListActivity {
    private int[] ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("header"));
        ids = getIntent().getIntArrayExtra("ids");
        String[] main = getIntent().getStringArrayExtra("main_text");
        String[] sub = getIntent().getStringArrayExtra("sub_text");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (int i = 0; i < ids.length; i++) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("main", main[i]);
            row.put("sub", sub[i]);
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "main", "sub" },
                new int[] { android.R.id.text1, android.R.id.text2 }));
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(ids[position]);
        finish();
    }
}
