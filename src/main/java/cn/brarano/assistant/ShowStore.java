/*
 * Parses the row through API.update.parse and copies seven fields into text views whose ids share
 * the field names.
 */
package cn.brarano.assistant;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Shows one store, from the row JSON that StoreList hands over in "data".
 */
public class ShowStore extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_store);

		ImageView btn_left = (ImageView) findViewById(R.id.btn_left);
		btn_left.setImageResource(R.drawable.back);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		HashMap<String, Object> data = API.update.parse(getIntent().getStringExtra("data"));
		String[] fields = new String[] { "shopName", "shopTypeName", "contacts", "phone", "areaName", "address", "describe" };
		for (String field : fields) {
			// Each listed field needs a view with the same id and a String value in the map; the
			// cast fails on any other type.
			int stringId = getResources().getIdentifier(field, "id", getPackageName());
			((TextView) findViewById(stringId)).setText((String) data.get(field));
		}
	}
}
