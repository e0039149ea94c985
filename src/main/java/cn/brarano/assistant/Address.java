/*
 * Loads the area table into memory once, then fills three cascading spinners from it by code
 * prefix, each listing the areas directly under the code selected in the spinner above. The
 * intent's location names preselect entries on the first fill. After that, a selection change
 * refills only the levels below it, and confirm returns the three selections and the street text.
 */
package cn.brarano.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import cn.brarano.assistant.adapter.AdapterKV;
import cn.brarano.assistant.generic.StructKV;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The area picker: province, city and district from res/raw/areas (GB/T 2260 code and name a
 * line), preselected from the "location" that AddStore hands over, and the street address.
 * Returns areaName ("province:city:district"), areaId (the district's code) and address.
 */
public class Address extends AppCompatActivity {
	private ArrayList<StructKV> areas = new ArrayList<>();
	private Spinner province, city, district;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		ImageView btn_left = (ImageView) findViewById(R.id.btn_left);
		btn_left.setImageResource(R.drawable.back);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.areas), "UTF-8"));
			// Lines that don't split into exactly two space-separated parts are skipped; on a read
			// error the areas read so far are kept.
			for (String line; (line = reader.readLine()) != null; ) {
				String[] kv = line.split(" ");
				if (kv.length == 2) areas.add(new StructKV(kv[0], kv[1]));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<String> location = getIntent().getStringArrayListExtra("location");
		// Slots 0 to 3 hold province, city, district and street; extra entries are ignored and
		// missing ones stay null.
		String[] want = new String[4];
		for (int i = 0; location != null && i < location.size() && i < 4; i++) {
			want[i] = location.get(i);
		}

		province = (Spinner) findViewById(R.id.province);
		city = (Spinner) findViewById(R.id.city);
		district = (Spinner) findViewById(R.id.district);
		// Each call reads the selection the previous one just made, so this order is required.
		Fill(province, "", want[0]);
		Fill(city, Selected(province), want[1]);
		Fill(district, Selected(city), want[2]);
		if (want[3] != null) {
			((EditText) findViewById(R.id.street)).setText(want[3]);
		}

		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Fill(city, Selected(province), null);
				Fill(district, Selected(city), null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Fill(district, Selected(city), null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private String Selected(Spinner spinner) {
		return ((StructKV) spinner.getSelectedItem()).getValue();
	}

	//列出 parent 的下一级区域（parent 为 "" 时是省），选中名称以 want 开头的一项
	private void Fill(Spinner spinner, String parent, String want) {
		// The tag holds the parent code this spinner was last filled for. The selection listeners
		// also fire for the selections made in onCreate, and returning here keeps those
		// preselected entries instead of resetting them to the first.
		if (parent.equals(spinner.getTag())) return;
		spinner.setTag(parent);

		// For example, "" stays "", "340000" becomes "34" and "340100" becomes "3401".
		String prefix = parent.replaceAll("(00)+$", "");
		ArrayList<StructKV> list = new ArrayList<>();
		int selected = 0;
		for (StructKV area : areas) {
			String id = area.getValue();
			// A child starts with the prefix and has only zeros after the next two digits: under
			// "340000", "340100" matches but "340102" (tail "02") does not, and the parent itself
			// is excluded by the equality test.
			if (!id.equals(parent) && id.startsWith(prefix) && id.substring(prefix.length() + 2).matches("0*")) {
				// The last name-prefix match wins; with none, index 0 stays selected.
				if (want != null && !want.equals("") && area.getText().startsWith(want)) selected = list.size();
				list.add(area);
			}
		}
		spinner.setAdapter(new AdapterKV(this, list));
		spinner.setSelection(selected);
	}

	public void doConfirm(View source) {
		Intent intent = new Intent();
		intent.putExtra("areaName", ((StructKV) province.getSelectedItem()).getText() + ":"
				+ ((StructKV) city.getSelectedItem()).getText() + ":" + ((StructKV) district.getSelectedItem()).getText());
		intent.putExtra("areaId", Selected(district));
		intent.putExtra("address", ((EditText) findViewById(R.id.street)).getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
