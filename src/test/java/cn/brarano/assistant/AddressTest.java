/*
 * Opens the area picker with a location list and checks that the three spinners and the street are
 * preselected by name. It then changes the city and checks the result intent.
 */
package cn.brarano.assistant;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import cn.brarano.assistant.generic.StructKV;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddressTest extends AppTest {

    private static String text(Spinner spinner) {
        return ((StructKV) spinner.getSelectedItem()).getText();
    }

    @Test
    public void picksAreaPreselectedFromLocationAndFillsEachLevelFromTheOneBefore() throws Exception {
        // Five entries are given, but only the first four are read; the fourth fills the street.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Address.class).putStringArrayListExtra("location",
                new ArrayList<>(Arrays.asList("安徽省", "合肥市", "蜀山区", "长江西路", "安徽省合肥市蜀山区长江西路")));
        Address picker = Robolectric.buildActivity(Address.class, intent).setup().get();
        Spinner province = picker.findViewById(R.id.province), city = picker.findViewById(R.id.city),
                district = picker.findViewById(R.id.district);
        assertEquals("安徽省", text(province));
        assertEquals("合肥市", text(city));
        assertEquals("蜀山区", text(district));
        assertEquals("长江西路", ((EditText) picker.findViewById(R.id.street)).getText().toString());

        for (int i = 0; i < city.getCount(); i++) {
            if (((StructKV) city.getItemAtPosition(i)).getText().equals("芜湖市")) city.setSelection(i);
        }
        // Choosing 芜湖市 fires the city listener, which refills the district with no preference, so
        // its first entry is selected; the test waits for that to happen.
        waitFor(() -> text(district).equals("镜湖区"));

        picker.findViewById(R.id.confirm).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Address.RESULT_OK, shadowOf(picker).getResultCode());
        // Names are joined with ":" and the area id is the district's code; the street passes
        // through unchanged.
        assertEquals("安徽省:芜湖市:镜湖区", result.getStringExtra("areaName"));
        assertEquals("340202", result.getStringExtra("areaId"));
        assertEquals("长江西路", result.getStringExtra("address"));
    }
}
