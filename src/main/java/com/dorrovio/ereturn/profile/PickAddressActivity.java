/*
 * Walks the user down a province, city and county hierarchy read from a bundled local database,
 * with one screen instance per level, and hands the chosen codes and names back to
 * EditAddressActivity. init reads the level and parent codes from the launching Intent, queries
 * the matching table and copies every cursor row into District objects. It then either shows the
 * list or, when the query returns nothing, jumps straight back with what is already known. A tap
 * in selectDistrict records the picked row in the province, city or county fields by its level,
 * then either starts a new instance for the next level or returns at level "4".
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.adapter.TestAdapter;
import com.dorrovio.ereturn.profile.entity.District;
import com.dorrovio.ereturn.util.DataBaseHelper;
import com.dorrovio.ereturn.util.TitlebarUtil;

import java.util.ArrayList;

public class PickAddressActivity extends BaseActivity {
    /**
     * Names and codes of the choices so far; province and city arrive as extras from the previous
     * level, while the county pair is only filled by selectDistrict.
     */
    private String provinceName, provinceCode, cityName, cityCode, countyName, countyCode;

    private TextView tv_address;
    private ListView lv_address;
    /**
     * Empty means the first screen, which lists provinces; "2" and "3" are the levels passed on
     * after picking a province or a city.
     */
    private String level = "";

    private SQLiteDatabase database;
    private DataBaseHelper dataBaseHelper;
    /**
     * Kept open after init because the ListView adapter reads its rows from it; onDestroy closes
     * it.
     */
    private Cursor cursor;
    /**
     * Filled in cursor order, so an index here matches the ListView position of the same row.
     */
    private ArrayList<District> districtArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_address);

        init();
        initTitlebar();
    }

    private void init() {
        if (getIntent().hasExtra("level")) {
            level = getIntent().getStringExtra("level");
        }

        if (getIntent().hasExtra("provinceName")) {
            provinceName = getIntent().getStringExtra("provinceName");
            provinceCode = getIntent().getStringExtra("provinceCode");
        }

        if (getIntent().hasExtra("cityName")) {
            cityName = getIntent().getStringExtra("cityName");
            cityCode = getIntent().getStringExtra("cityCode");
        }

        TestAdapter mDbHelper = new TestAdapter(this);
        mDbHelper.createDatabase();
        mDbHelper.open();

        // The level chooses the table and the parent filter: no level lists all provinces, level
        // "2" lists cities under provinceCode and level "3" lists counties under cityCode.
        if (level.equals("")) {
            cursor = mDbHelper.getData("province", null);
        } else if (level.equals("2")) {
            cursor = mDbHelper.getData("city", provinceCode);
        } else if (level.equals("3")) {
            cursor = mDbHelper.getData("county", cityCode);
        }

        districtArrayList = new ArrayList<District>();
        // Reads from the first row until past the last, so an empty result skips the loop and
        // leaves the list empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            District district = new District();
            district.setCode(cursor.getString(cursor.getColumnIndexOrThrow("code")));
            district.setCountryCode(cursor.getString(cursor.getColumnIndexOrThrow("countryCode")));
            district.setDistId(cursor.getString(cursor.getColumnIndexOrThrow("distId")));
            district.setLevel(cursor.getString(cursor.getColumnIndexOrThrow("level")));
            district.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            district.setParentCode(cursor.getString(cursor.getColumnIndexOrThrow("parentCode")));
            district.setParentId(cursor.getString(cursor.getColumnIndexOrThrow("parentId")));
            districtArrayList.add(district);
            cursor.moveToNext();
        }
        mDbHelper.close();

        // An empty result means the chosen place has no lower level, e.g. a city with no counties,
        // so this screen is skipped and the address goes back at once with the city code as
        // districtCode.
        if (districtArrayList.size() > 0) {
            initView();
            loadView();
        } else {
            Intent intent = new Intent();
            // Each name and code pair is sent only when both values are non-null and non-empty.
            if (provinceCode != null && provinceName != null &&
                    !provinceCode.equals("") && !provinceName.equals("")) {
                intent.putExtra("provinceCode", provinceCode);
                intent.putExtra("provinceName", provinceName);
            }
            if (cityCode != null && cityName != null &&
                    !cityCode.equals("") && !cityName.equals("")) {
                intent.putExtra("cityCode", cityCode);
                intent.putExtra("cityName", cityName);
                // districtCode carries the most specific code; it is set to the city here and
                // overwritten by the county below when one is present.
                intent.putExtra("districtCode", cityCode);
            }
            if (countyCode != null && countyName != null &&
                    !countyCode.equals("") && !countyName.equals("")) {
                intent.putExtra("countyCode", countyCode);
                intent.putExtra("countyName", countyName);
                intent.putExtra("districtCode", countyCode);
            }
            intent.putExtra("ok", 1);
            intent.setClass(PickAddressActivity.this, EditAddressActivity.class);
            // CLEAR_TOP with SINGLE_TOP removes the screens stacked above an existing
            // EditAddressActivity and delivers this Intent to that instance instead of creating
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list shows the cursor until the screen goes.
        cursor.close();
    }

    private void initTitlebar() {
        TitlebarUtil.setTitle(this, R.string.title_activity_address_pick);
        TitlebarUtil.showLeftFirstButton(this)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

    }

    private void initView() {
        tv_address = (TextView) findViewById(R.id.activity_pick_address_tv_address);
        lv_address = (ListView) findViewById(R.id.activity_pick_address_lv_address);
    }

    private void loadView() {
        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDistrict(position);
            }
        });
        lv_address.setAdapter(new SimpleCursorAdapter(this,
                R.layout.address_simple_list_item, cursor,
                new String[]{"name"},
                new int[]{R.id.address_simple_list_item_tv}));
    }

    private void selectDistrict(int position) {
        // Position indexes districtArrayList directly, because the list rows and the adapter rows
        // come from the same cursor in the same order.
        District district = districtArrayList.get(position);
        // A row's level decides which field it fills: "2" for province, "3" for city, "4" for
        // county; any other value changes nothing, but the code below still runs.
        switch (district.getLevel()) {
            case "2":
                provinceName = district.getName();
                provinceCode = district.getCode();
                break;
            case "3":
                cityName = district.getName();
                cityCode = district.getCode();
                break;
            case "4":
                countyName = district.getName();
                countyCode = district.getCode();
                break;
        }

        Intent intent = new Intent();
        if (provinceCode != null && provinceName != null &&
                !provinceCode.equals("") && !provinceName.equals("")) {
            intent.putExtra("provinceCode", provinceCode);
            intent.putExtra("provinceName", provinceName);
        }
        if (cityCode != null && cityName != null &&
                !cityCode.equals("") && !cityName.equals("")) {
            intent.putExtra("cityCode", cityCode);
            intent.putExtra("cityName", cityName);
            intent.putExtra("districtCode", cityCode);
        }
        if (countyCode != null && countyName != null &&
                !countyCode.equals("") && !countyName.equals("")) {
            intent.putExtra("countyCode", countyCode);
            intent.putExtra("countyName", countyName);
            intent.putExtra("districtCode", countyCode);
        }
        // Passing the picked row's level makes the next instance query its children, e.g. picking
        // a province of level "2" makes the next screen list the cities under that provinceCode.
        intent.putExtra("level", district.getLevel());
        // Anything but a county opens another picker on top of this one; a county ends the chain.
        if (!district.getLevel().equals("4")) {
            intent.setClass(PickAddressActivity.this, PickAddressActivity.class);
            startActivity(intent);
        } else {
            intent.putExtra("ok", 1);
            intent.setClass(PickAddressActivity.this, EditAddressActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
