/*
 * Robolectric tests that drive the store form end to end and then read the stored JSON. The add
 * test submits repeatedly and reads each refusal toast to confirm the order of checks, filling the
 * form through the area picker, photo picker and time dialogs. The edit test opens a listed row,
 * checks the prefilled form, then updates it. Location comes from the shadowed LocationManager
 * together with the Geocoder shadow below, which deviceLocation primes.
 */
package cn.brarano.assistant;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cn.brarano.assistant.generic.StructKV;
import cn.brarano.assistant.helper.NetHelper;

import me.iwf.photopicker.PhotoPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs DeviceGeocoder for every test here, so reverse geocoding returns whatever
 * deviceLocation stored.
 */
@Config(shadows = AddStoreTest.DeviceGeocoder.class)
public class AddStoreTest extends AppTest {

    /** The device's geocoder, answering with the address this run sets. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Empty until deviceLocation runs, which makes geocoding find nothing. The field is static
         * and nothing here resets it, so its value carries into later tests in the same process.
         */
        static List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    /** The device has a GPS fix in Hefei, Shushan district. */
    private static void deviceLocation() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.85);
        fix.setLongitude(117.26);
        fix.setTime(System.currentTimeMillis());
        // The coordinates don't matter to the shadow geocoder; only the address set below decides
        // what the form displays.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("安徽省");
        address.setLocality("合肥市");
        address.setSubLocality("蜀山区");
        address.setThoroughfare("长江西路");
        address.setAddressLine(0, "安徽省合肥市蜀山区长江西路");
        DeviceGeocoder.found = Collections.singletonList(address);
    }

    private static String text(AddStore form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static void submit(AddStore form) {
        form.findViewById(R.id.submit).performClick();
    }

    private static int photos(AddStore form, int id) {
        return ((LinearLayout) form.findViewById(id)).getChildCount();
    }

    /** Add control, popup choice, the picker, and the system's camera or gallery answer. */
    private static void pick(AddStore form, int add, boolean camera) throws Exception {
        form.findViewById(add).performClick();
        // The popup is taken as the application's latest one, so it must be the one the add
        // control just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(camera ? R.id.pop_take_photo : R.id.pop_pick_photo).performClick();
        assertFalse(popup.isShowing());
        // The form starts PhotoPickerActivity; the helper builds that activity from the started
        // intent, then answers the system request the picker makes in turn.
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The answer carries a 400 by 200 bitmap: inline in the data extra for the camera, or as a
        // JPEG temp file behind a file Uri for the gallery.
        Bitmap bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Intent answer = new Intent();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
            answer.putExtra("data", bmp);
        } else {
            File file = File.createTempFile("gallery", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            answer.setData(Uri.fromFile(file));
        }
        shadowOf(picker).receiveResult(ask, PhotoPickerActivity.RESULT_OK, answer);
        // The picker must finish after relaying the result.
        assertTrue(picker.isFinishing());
    }

    private static JSONObject store(int id) throws Exception {
        // Rereads the data file on each call, so it sees what the server wrote; returns null when
        // no store has the id.
        JSONArray stores = new JSONArray(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        for (int i = 0; i < stores.length(); i++) {
            if (stores.getJSONObject(i).getInt("id") == id) return stores.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void addRefusesInFormCheckOrderThenChecksNameUploadsAndPosts() throws Exception {
        signIn();
        AddStore form = Robolectric.buildActivity(AddStore.class).setup().get();
        // With nothing simulated yet, locating fails and the form shows its failure text.
        waitFor(() -> text(form, R.id.tv_location).startsWith("定位失败（"));

        // Each submit from here stops at the first failing check, and its toast names that check:
        // shop name, then area, then license photo, then location.
        submit(form);
        assertEquals(form.getString(R.string.tip_shopName), toast());
        String[][] fields = { { "shopName", "店铺11" }, { "phone", "13900000000" }, { "contacts", "李四" },
                { "address", "合肥" }, { "describe", "新开的店" } };
        for (String[] field : fields) {
            ((EditText) form.findViewById(form.getResources().getIdentifier(field[0], "id", form.getPackageName()))).setText(field[1]);
        }
        submit(form);
        // The "合肥" typed into the address field does not count as an area choice.
        assertEquals("请选择省市区域", toast());

        // The area picker opens on focus, preselected from the failed fix's province and city.
        form.findViewById(R.id.address).requestFocus();
        Intent pickArea = shadowOf(form).getNextStartedActivityForResult().intent;
        cn.brarano.assistant.Address picker = Robolectric.buildActivity(cn.brarano.assistant.Address.class, pickArea).setup().get();
        ((EditText) picker.findViewById(R.id.street)).setText("长江西路1号");
        picker.findViewById(R.id.confirm).performClick();
        shadowOf(form).receiveResult(pickArea, AddStore.RESULT_OK, shadowOf(picker).getResultIntent());
        // The district falls back to the city's first entry, 瑶海区, which has code 340102 in the
        // later check; the form joins the three names with spaces and appends the street.
        assertEquals("安徽省 合肥市 瑶海区长江西路1号", text(form, R.id.address));

        submit(form);
        assertEquals("请上传营业执照照片", toast());
        // License from the gallery, shop photo from the camera, and two environment photos from
        // the gallery.
        pick(form, R.id.zhao_pic, false);
        pick(form, R.id.shop_pic, true);
        pick(form, R.id.env_pic, false);
        pick(form, R.id.env_pic, false);
        assertEquals(2, photos(form, R.id.env_pics));
        ((LinearLayout) form.findViewById(R.id.env_pics)).getChildAt(1).findViewById(R.id.photo_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> photos(form, R.id.env_pics) == 1);

        submit(form);
        assertEquals("请等待地理定位成功再提交", toast());
        // Primes GPS and the geocoder; tapping the location text then retries locating.
        deviceLocation();
        form.findViewById(R.id.tv_location).performClick();
        waitFor(() -> text(form, R.id.tv_location).equals("安徽省合肥市蜀山区长江西路"));

        // Business hours: the start time dialog is on top of the end time dialog.
        form.findViewById(R.id.businessHours).requestFocus();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Clicks the top two dialogs from the top down, so the start time is confirmed before the
        // end time.
        for (int i = shown.size() - 1; i >= shown.size() - 2; i--) {
            ((TimePickerDialog) shown.get(i)).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> text(form, R.id.businessHours).equals("9:00-17:00"));

        submit(form);
        // The name check is asynchronous, so the test waits for its toast; "店铺11" is already taken
        // by an existing row.
        waitFor(() -> "店铺名称已存在".equals(toast()));
        ((EditText) form.findViewById(R.id.shopName)).setText("新店");
        submit(form);
        submit(form); // a second tap while the name check runs posts nothing more
        waitFor(form::isFinishing);
        assertEquals("添加成功！", toast());
        assertEquals(AddStore.RESULT_OK, shadowOf(form).getResultCode());

        // The new store gets id 13. Its area id, street and space-joined area name come from the
        // picker, its state starts at 0, and both single photos have URLs.
        JSONObject added = store(13);
        assertEquals("新店", added.getString("shopName"));
        assertEquals("340102", added.getString("areaId"));
        assertEquals("长江西路1号", added.getString("address"));
        assertEquals("安徽省 合肥市 瑶海区", added.getString("areaName"));
        assertEquals(0, added.getInt("state"));
        assertFalse(added.getJSONObject("businessLicenseImage").getString("imgUrl").isEmpty());
        assertFalse(added.getJSONObject("coverImage").getString("imgUrl").isEmpty());
        assertEquals(2, added.getJSONArray("images").length());
        // The pause gives a stray second post time to land before the test checks that no store 14
        // exists.
        Thread.sleep(500);
        assertEquals(null, store(14));
    }

    @Test
    public void editOpensFilledInAndUpdatesWithThePhotosUploadedAgain() throws Exception {
        signIn();
        deviceLocation();
        String row = null;
        // Fetches page 1 with ten rows through the list API and keeps row 11's raw data string,
        // which the form takes as its edit extra.
        for (Map<String, Object> item : API.list.parse((String) API.parse(NetHelper.post(API.list.url(), API.list.data("list", "1", "10"))).get("data"))) {
            if ((int) item.get("id") == 11) row = (String) item.get("data");
        }
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddStore.class).putExtra("data", row);
        AddStore form = Robolectric.buildActivity(AddStore.class, edit).setup().get();

        // Prefill checks: the text fields, the address shown with its street, shop type value 3,
        // and one photo in each section.
        assertEquals("店铺11", text(form, R.id.shopName));
        assertEquals("安徽省 合肥市 蜀山区 长江西路11号", text(form, R.id.address));
        assertEquals("3", ((StructKV) ((Spinner) form.findViewById(R.id.shopType)).getSelectedItem()).getValue());
        assertEquals(1, photos(form, R.id.zhao_pics));
        assertEquals(1, photos(form, R.id.shop_pics));
        assertEquals(1, photos(form, R.id.env_pics));
        // Also waits for the environment photo to appear as env_pic-3.jpg in the pictures folder,
        // so the update has a local file to send.
        waitFor(() -> text(form, R.id.tv_location).equals("安徽省合肥市蜀山区长江西路")
                && new File(form.getExternalFilesDir("Pictures"), "env_pic-3.jpg").exists());

        ((EditText) form.findViewById(R.id.phone)).setText("13911111111");
        submit(form);
        waitFor(form::isFinishing);
        assertEquals("修改成功！", toast());
        JSONObject updated = store(11);
        assertEquals("13911111111", updated.getString("phone"));
        assertEquals("长江西路11号", updated.getString("address"));
        // The license photo was uploaded again, so its URL no longer equals the original one.
        assertFalse(updated.getJSONObject("businessLicenseImage").getString("imgUrl").equals("/photos/p.jpg"));
        assertEquals(2, updated.getJSONArray("images").length());
        assertTrue(updated.getJSONArray("images").getJSONObject(0).getString("imgUrl").startsWith("/photos/"));
    }
}
