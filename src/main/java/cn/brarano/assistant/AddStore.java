/*
 * Runs a form screen for adding a store, or for editing one passed in as the "data" extra,
 * covering text fields, a shop type, an area, business hours, location and three groups of photos.
 * Field values, picks and the location result all end up in the shared postData map, while the
 * files map holds each photo's local path under the tag of its row in the layout. Picked photos
 * come back through an EventBus event, are compressed and inserted as rows. A submit runs
 * FormCheck, then a name check request, and only that check's success calls doPost, which sends
 * postData with the files attached as an upload. The location callback sets state_location, and
 * FormCheck refuses to submit until it is 1.
 */
package cn.brarano.assistant;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.brarano.assistant.Interface.AsyncResponse;
import cn.brarano.assistant.adapter.AdapterKV;
import cn.brarano.assistant.asynctask.AsyncPost;
import cn.brarano.assistant.asynctask.DownImg;
import cn.brarano.assistant.common.FilePath;
import cn.brarano.assistant.common.Mask;
import cn.brarano.assistant.common.Utils;
import cn.brarano.assistant.generic.StructKV;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.tencent.bugly.Bugly;

import java.util.ArrayList;
import java.util.HashMap;

import me.iwf.photopicker.MessageEvent;
import me.iwf.photopicker.PhotoPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddStore extends AppCompatActivity {
    /**
     * Loading overlay, created anew in each doPost; every post callback hides it.
     */
    private Mask mask;
    /**
     * Location state: 0 while the first result is pending, 1 after a successful one, -1 after a
     * failed one; only 1 lets FormCheck pass.
     */
    private int state_location = 0;
    private PopupPic popup = null;                  // 弹窗

    /**
     * Holds the current photo's name prefix and URI between choosing a photo group and inserting
     * the picked image; created in onCreate before anything reads it.
     */
    private Photo photo = null;
    /**
     * Counter shared by all photo groups and by images loaded for editing, so each row name such
     * as "env_pic-3" is unique across the whole form.
     */
    private int photoIndex = 0;
    /**
     * Row name to local file path for every photo row on the form; doPost hands this map to the
     * upload, and removing a row drops its entry.
     */
    private HashMap<String, String> files = new HashMap<>();
    /**
     * Request body built up by the form; replaced wholesale by the parsed record when editing, and
     * an "id" key in it selects the update path in doPost and CheckStore.
     */
    private HashMap<String, Object> postData = new HashMap<>();
    /**
     * Province, city, district, street and full address from the last location result, or just
     * fixed province and city names on failure; passed to the address picker.
     */
    private ArrayList<String> locationParts = new ArrayList<>();
    private boolean checking = false;

    private TextView tv_location;

    /**
     * SetEditData must run before SetShopType, because it replaces postData and the spinner then
     * selects the loaded shopTypeId instead of writing the default.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_store);

        photo = new Photo(this);

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Registered before any picker can start, since picked photos reach this activity through
        // onPhotoPicked.
        EventBus.getDefault().register(this);       // 注册订阅
        SetLocation();                              // 获取当前位置信息
        SetBackButton();                            // 设置返回按钮
        SetAddrSelect();                            // 设置地址选择
        SetEditData();
        SetShopType();
        SetTimePicker();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoPicked(MessageEvent me) {
        Uri photoTempURI = me.getUri();
        photo.setPhotoURI(photoTempURI);

        photo.compressImage(800, 600);
        InsertPhoto();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when registered, so the bus keeps no reference to the finished
        // activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Shows the location line and starts a location request as soon as the screen opens.
     */
    public void SetLocation() {
        tv_location = (TextView)findViewById(R.id.tv_location);
        tv_location.setVisibility(View.VISIBLE);
        doLocation(tv_location);
    }
    /**
     * Also serves as a tap handler for retrying: the given view must be a TextView, it becomes the
     * target for the result text, and each call starts a new Location request.
     */
    public void doLocation(View source) {
        tv_location = (TextView)source;
        tv_location.setText("定位中...");
        Location geo = new Location(this, new amapLocationListener());
        geo.start();
    }
    private class amapLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A null result is ignored and state_location keeps its value.
            if (location != null) {
                // Error code 0 is success; any other code marks the location as failed.
                if (location.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    state_location = 1;

                    postData.put("longitude", location.getLongitude());
                    postData.put("latitude",  location.getLatitude());

                    // Slots 0 to 4 are read by position: the address picker gets the whole list,
                    // and slot 4, the full address, is shown.
                    locationParts.add(0, location.getProvince());
                    locationParts.add(1, location.getCity());
                    locationParts.add(2, location.getDistrict());
                    locationParts.add(3, location.getStreet());
                    locationParts.add(4, location.getAddress());

                    tv_location.setText(locationParts.get(4));
                } else {
                    // On failure only the province and city slots are filled, so the address
                    // picker still has a starting area.
                    state_location = -1;
                    locationParts.add(0, "安徽");
                    locationParts.add(1, "合肥");
                    tv_location.setText("定位失败（" + location.getErrorCode() + "），5秒后点击重新定位");
                }
            }
        }
    }
    /**
     * Tap handler for the three add-photo buttons: the button id picks the name prefix, which with
     * an "s" suffix also names the row container, then the camera or gallery popup opens.
     */
    public void SetPicPopup(View v) {
        String photoName = null;
        switch (v.getId()) {
            case R.id.env_pic:
                photoName = "env_pic";
                break;
            case R.id.shop_pic:
                photoName = "shop_pic";
                break;
            case R.id.zhao_pic:
                photoName = "zhao_pic";
                break;
        }
        photo.setPhotoName(photoName);

        // ================ 弹窗和事件 =================
        View.OnClickListener popupEvent = new PopupEvent();
        this.popup = new PopupPic(this, popupEvent);
        // ===================== End ===================
    }
    private class PopupEvent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            popup.dismiss();        // 关闭菜单
            switch (v.getId()) {
                case R.id.pop_take_photo:
                    // Camera path: capture, then a crop step at a 4:3 ratio in the app's colours.
                    PhotoPicker.builder().setOpenCamera(true).setCrop(true).setCropXY(4, 3).setCropColors(R.color.colorPrimary, R.color.colorPrimaryDark).start(AddStore.this);
                    break;
                case R.id.pop_pick_photo:
                    // Gallery path: a single photo, no preview, and the same 4:3 crop.
                    PhotoPicker.builder().setPhotoCount(1).setPreviewEnabled(false).setCrop(true).setCropXY(4, 3).setCropColors(R.color.colorPrimary, R.color.colorPrimaryDark).start(AddStore.this);
                    break;
            }
        }
    }

    private void SetBackButton() {
        ImageView btn_left = (ImageView) findViewById(R.id.btn_left);
        btn_left.setImageResource(R.drawable.back);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Does anything only when the activity got a "data" extra; then postData becomes the parsed
     * record and every text field and photo row is filled from it.
     */
    private void SetEditData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");

        if (data != null) {
            postData = API.update.parse(data);

            String[] fields = new String[] { "shopName", "phone", "contacts", "address", "describe" };
            for (String field : fields) {
                int stringId = getResources().getIdentifier(field, "id", getPackageName());
                EditText editText = (EditText) findViewById(stringId);
                // The address box shows the area name and street joined by a space; FormCheck
                // never copies this box back, so postData keeps the separate values.
                if (field == "address") {
                    String areaName = (String)postData.get("areaName");
                    String address = (String)postData.get("address");
                    editText.setText( areaName + " " + address );
                } else {
                    editText.setText( (String)postData.get(field) );
                }
            }

            // The license image goes in first, followed by the other images; each item map carries
            // the image URL and optional cover or zhao flags.
            ArrayList<HashMap<String, Object>> imgs = new ArrayList<>();

            String zzImage = (String)postData.get("businessLicenseImage");
            imgs.add(API.list.parseImg(zzImage));

            String images = (String)postData.get("images");
            imgs.addAll(API.list.parseImgs(images));

            for (HashMap<String, Object> item : imgs) {
                photoIndex += 1;

                boolean isCover = false;
                boolean isZhao = false;

                // Missing flags count as false, so an item with neither goes to the environment
                // group.
                if (item.containsKey("cover")) {
                    isCover = (boolean) item.get("cover");
                }

                if (item.containsKey("zhao")) {
                    isZhao = (boolean) item.get("zhao");
                }

                String image = (String) item.get("image");
                String photoName = null;
                LinearLayout pics = null;
                // zhao wins over cover when both are set; with photoIndex at 3 after the
                // increment, a cover item becomes "shop_pic-3" in shop_pics.
                if (isZhao) {
                    photoName = "zhao_pic-" + photoIndex;
                    pics = (LinearLayout) findViewById(R.id.zhao_pics);
                } else if (isCover) {
                    photoName = "shop_pic-" + photoIndex;
                    pics = (LinearLayout) findViewById(R.id.shop_pics);
                } else {
                    photoName = "env_pic-" + photoIndex;
                    pics = (LinearLayout) findViewById(R.id.env_pics);
                }

                RelativeLayout photoItem = (RelativeLayout) View.inflate(this, R.layout.inc_photo, null);

                photoItem.setTag(photoName);
                ImageView img = (ImageView) photoItem.getChildAt(0);
                // The same MD5 of the URL is set on the image view and on its download task.
                String tag = Utils.MD5(image);
                img.setTag(tag);
                pics.addView(photoItem);

                // The download target is named after the row, such as env_pic-4.jpg in the app's
                // external pictures folder, and that path goes into files so loaded images are
                // uploaded again with the edit.
                String src = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photoName + ".jpg";

                DownImg asyncImg = new DownImg(AddStore.this, img);
                asyncImg.setTag(tag);
                asyncImg.setSrc(src);
                asyncImg.execute(image);

                files.put(photoName, src);
            }
        }
    }
    /**
     * Offers four fixed types keyed by the id strings "1" to "4".
     */
    private void SetShopType() {
        Spinner spinner = (Spinner) findViewById(R.id.shopType);

        ArrayList<StructKV> data =  new ArrayList<>();
        data.add( new StructKV("1", "旗舰店") );
        data.add( new StructKV("2", "星级保养店") );
        data.add( new StructKV("3", "快修店") );
        data.add( new StructKV("4", "维修厂") );

        AdapterKV adapter = new AdapterKV(this, data);
        spinner.setAdapter(adapter);

        // When editing, the spinner moves to the row whose value equals the loaded shopTypeId; a
        // value not in the list leaves the first row showing.
        if (postData.containsKey("shopTypeId")) {
            String shopTypeId = (String) postData.get("shopTypeId");
            for (int i = 0; i < adapter.getCount(); ++i) {

                String value = ((StructKV)spinner.getItemAtPosition(i)).getValue();
                if (shopTypeId.equals(value)) {
                    spinner.setSelection(i, true);
                    break;
                }
            }
        } else {
            // A new store starts with the first type in postData, matching the spinner's first
            // row, so the body carries a type even if the spinner is never touched.
            postData.put("shopTypeId", "1");
            postData.put("shopTypeName", "旗舰店");
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String text= ((StructKV)parent.getItemAtPosition(position)).getText();
                String value = ((StructKV)parent.getItemAtPosition(position)).getValue();
                // Each selection overwrites both the id and the display name.
                postData.put("shopTypeId", value);
                postData.put("shopTypeName", text);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * The address box takes no typing; gaining focus opens the Address screen with locationParts,
     * and its result comes back under request code 1.
     */
    private void SetAddrSelect() {
        EditText address = (EditText) findViewById(R.id.address);
        address.setKeyListener(null);       // 使输入框不能录入
        address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(AddStore.this, Address.class);
                    intent.putExtra("location", locationParts);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }
    /**
     * Focus on the read-only hours box opens two 24-hour pickers whose results are written into
     * the box as start-end.
     */
    private void SetTimePicker() {
        EditText businessHours = (EditText) findViewById(R.id.businessHours);
        businessHours.setKeyListener(null);       // 使输入框不能录入
        businessHours.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // startTime and endTime live on the listener object, so they persist between focus
            // events.
            EditText opening = (EditText) findViewById(R.id.businessHours);
            String startTime = null;
            String endTime = null;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // End-time picker, defaulting to 17:00; its callback is the one that writes
                    // the box text.
                    TimePickerDialog dialog2 =  new TimePickerDialog(AddStore.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            endTime = hour + ":" + Utils.padding(Integer.toString(minute), 2);
                            opening.setText(startTime + "-" + endTime);
                            // Dropping and restoring focusability clears focus, so the next tap
                            // gains focus again and reopens the pickers.
                            opening.setFocusable(false);
                            opening.setFocusableInTouchMode(true);
                        }
                    }, 17, 0, true);
                    dialog2.setTitle(R.string.end_time);
                    dialog2.show();

                    // The start picker, defaulting to 9:00, is shown after the end picker and so
                    // sits above it: the user sets the start first, then the end.
                    TimePickerDialog dialog1 =  new TimePickerDialog(AddStore.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            startTime = hour + ":" + Utils.padding(Integer.toString(minute), 2);
                        }
                    }, 9, 0, true);
                    dialog1.setTitle(R.string.start_time);
                    dialog1.show();

                }
            }
        });
    }

    /**
     * A passing call runs the name check, and the check's success callback posts the form itself.
     * The `checking` flag is true only while that check request is in flight; a tap during that
     * window does nothing more.
     */
    public void doSubmit(View source) {
        // FormCheck runs even while a check is in flight, so it may still write postData fields
        // during that time.
        if (FormCheck()) {
            if (!checking) {
                CheckStore();
            }
        }
    }
    /**
     * Called only from the name check's success callback.
     */
    private void doPost() {
        mask = new Mask(this);
        mask.show();

        AsyncPost asyncPost = new AsyncPost(this);
        String url;
        String data;

        // An "id" in postData means editing: the update endpoint is used and the record's random
        // and token go with the upload, while a new store passes null for both.
        if (postData.containsKey("id")) {
            String oldRandom = (String) postData.get("random");
            String oldToken = (String) postData.get("token");
            url = API.update.url();
            data = API.update.data(postData);

            asyncPost.setOnAsyncResponse(new AsyncResponse(){
                @Override
                public void onSuccess(String data) {
                    // photo.clear() runs before finishing, and the caller gets RESULT_OK with an
                    // empty intent.
                    photo.clear();
                    mask.hide();
                    Toast.makeText(AddStore.this, "修改成功！", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onExcept() {
                    mask.hide();
                }

                @Override
                public void onFailed(int code, String msg) {
                    mask.hide();
                    Toast.makeText(AddStore.this, "ERROR(" + code + ")：" + msg, Toast.LENGTH_LONG).show();
                }
            });
            // The files map is handed to setUpload together with the upload endpoint, so photos
            // travel with this request.
            asyncPost.setUpload(API.upload.url(), files, API.upload.data(oldRandom, oldToken));
        } else {
            url = API.add.url();
            data = API.add.data(postData);

            asyncPost.setOnAsyncResponse(new AsyncResponse(){
                @Override
                public void onSuccess(String data) {
                    photo.clear();
                    mask.hide();
                    Toast.makeText(AddStore.this, "添加成功！", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onExcept() {
                    mask.hide();
                }

                @Override
                public void onFailed(int code, String msg) {
                    mask.hide();
                    Toast.makeText(AddStore.this, "ERROR(" + code + ")：" + msg, Toast.LENGTH_LONG).show();
                }
            });

            asyncPost.setUpload(API.upload.url(), files, API.upload.data(null, null));
        }

        asyncPost.execute(url, data);
    }

    /**
     * Sets `checking` before the request is sent, so a second submit tap while it runs posts
     * nothing. Every callback clears the flag again, so after a failed or aborted check the next
     * tap rechecks.
     */
    public void CheckStore() {
        checking = true;

        // When editing, the record's id goes along with the name; a new store sends null in its
        // place.
        EditText shopName = (EditText) findViewById(R.id.shopName);

        String url =  API.check.url();
        String data;
        if (postData.get("id") != null) {
            data = API.check.data("check", postData.get("id").toString(), shopName.getText().toString());
        } else {
            data = API.check.data("check", null, shopName.getText().toString());
        }

        AsyncPost asyncPost = new AsyncPost(this);
        asyncPost.setOnAsyncResponse(new AsyncResponse(){
            @Override
            public void onSuccess(String data) {
                checking = false;
                doPost();
            }

            @Override
            public void onExcept() {
                checking = false;
            }

            @Override
            public void onFailed(int code, String msg) {
                checking = false;
                Toast.makeText(AddStore.this, msg, Toast.LENGTH_LONG).show();
            }
        });

        asyncPost.execute(url, data);
    }
    /**
     * Validation stops at the first problem and shows one toast. Text fields but the address are copied into
     * `postData` only as far as the loop gets. A failure on a later field therefore leaves earlier
     * values already written.
     */
    private boolean FormCheck() {
        String[] fields = new String[] { "shopName", "phone", "contacts", "address", "describe" };
        for (String field : fields) {
            // Each field name doubles as its view id and, with a "tip_" prefix, as its empty-field
            // message; an empty phone box shows the tip_phone string.
            int stringId = getResources().getIdentifier(field, "id", getPackageName());
            EditText editText = (EditText) findViewById(stringId);
            String value = editText.getText().toString();
            if (value.equals("")) {
                stringId = getResources().getIdentifier("tip_" + field, "string", getPackageName());
                Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
                return false;
            } else if (!field.equals("address")) {
                // The address field shows the area before the street; postData keeps the street
                // that the area picker or the edited record gave.
                postData.put(field, value);
            }
        }

        // areaId comes only from the address picker result or from the loaded record.
        String areaId = (String) postData.get("areaId");
        if (areaId == null || areaId.equals("")) {
            Toast.makeText(this, "请选择省市区域", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Photo rows are counted per container: exactly one license photo, exactly one shop-front
        // photo and one to eight environment photos are accepted.
        LinearLayout pics = (LinearLayout) findViewById(R.id.zhao_pics);
        int number = pics.getChildCount();
        if (number == 0) {
            Toast.makeText(this, "请上传营业执照照片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (number > 1) {
            Toast.makeText(this, "营业执照不得超过1张", Toast.LENGTH_SHORT).show();
            return false;
        }

        LinearLayout pics1 = (LinearLayout) findViewById(R.id.shop_pics);
        number = pics1.getChildCount();
        if (number == 0) {
            Toast.makeText(this, "请上传门头照片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (number > 1) {
            Toast.makeText(this, "门头照片不得超过1张", Toast.LENGTH_SHORT).show();
            return false;
        }


        LinearLayout pics2 = (LinearLayout) findViewById(R.id.env_pics);
        number = pics2.getChildCount();
        if (number == 0) {
            Toast.makeText(this, "请上传环境照片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (number > 8) {
            Toast.makeText(this, "环境照片不得超过8张", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Without a successful location, fixed coordinates are written into postData, but the form
        // is still refused until state_location becomes 1.
        if (state_location != 1) {
            postData.put("longitude", 117.27831);
            postData.put("latitude",  31.865676);
            Toast.makeText(this, "请等待地理定位成功再提交", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Launches the system crop action on the current photo, asking for a 4:3 JPEG of 800 by 600
     * written to photo.fileURI() rather than returned as data; the result arrives under request
     * code 4.
     */
    private void CropImage() {
        Uri photoURI = photo.getPhotoURI();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoURI, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("circlecrop", "false");

        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);

        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 600);

        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        Uri outputURI = photo.fileURI();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputURI);

        // Devices with no activity for this action get a toast instead of an
        // ActivityNotFoundException; the grant flags let the cropper read the source and write the
        // output URI.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 4);
        } else {
            Toast.makeText(this, R.string.err_notfound, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Names the new row from the current prefix plus the next index and finds its container by
     * adding "s": prefix "shop_pic" with photoIndex 3 gives row "shop_pic-4" in shop_pics.
     */
    private void InsertPhoto() {
        Uri photoURI = photo.getPhotoURI();
        int stringId;

        photoIndex += 1;
        String photoName = photo.getPhotoName() + "-" + photoIndex;

        RelativeLayout photoItem = (RelativeLayout) View.inflate(this, R.layout.inc_photo, null);
        photoItem.setTag(photoName);
        ImageView img = (ImageView) photoItem.getChildAt(0);

        stringId = getResources().getIdentifier(photo.getPhotoName() + "s", "id", getPackageName());
        LinearLayout pics = (LinearLayout) findViewById(stringId);

        pics.addView(photoItem);
        // Glide shows the image from the URI, while the path resolved through FilePath is what
        // goes into files for upload.
        Glide.with(getApplicationContext()).load(photoURI).into(img);

        String path = FilePath.getPath(AddStore.this, photoURI);
        files.put(photoName, path);
    }
    /**
     * Tap handler on the delete control inside a row; its parent is the row, whose tag is the key
     * in files.
     */
    public void RemovePhoto(View source) {
        RelativeLayout photoItem = (RelativeLayout) source.getParent();

        new AlertDialog.Builder(this)
                .setTitle("删除确认")
                .setMessage("确认删除该图片？")
                .setPositiveButton("是", new RemovePhotoEvent(photoItem))
                .setNegativeButton("否", null)
                .show();
    }
    private class RemovePhotoEvent implements DialogInterface.OnClickListener {
        private RelativeLayout photoItem = null;
        public RemovePhotoEvent(RelativeLayout item) {
            photoItem = item;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String photoName = (String) photoItem.getTag();
            LinearLayout pics = (LinearLayout) photoItem.getParent();
            // removeViewInLayout does not request a layout itself, so hiding the row first makes
            // the list lay out again without it.
            photoItem.setVisibility(View.GONE);
            pics.removeViewInLayout(photoItem);
            files.remove(photoName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 来自于地址选择页
            case 1 :
                EditText address = (EditText) findViewById(R.id.address);
                if (resultCode == RESULT_OK) {
                    // Colons in the area name become spaces and the street follows directly, so
                    // "A:B:C" with "X" shows "A B CX".
                    String show_addr = data.getStringExtra("areaName").replace(':', ' ') + data.getStringExtra("address");
                    address.setText(show_addr);

                    // postData receives the street, area name and area id; FormCheck needs the
                    // areaId.
                    String[] fields = new String[] { "address", "areaName", "areaId" };
                    for (String field : fields) {
                        postData.put( field, data.getStringExtra(field) );
                    }
                }
                // Focus is cleared whatever the result, so the next tap reopens the picker.
                address.setFocusable(false);
                address.setFocusableInTouchMode(true);
                break;
            // 拍照返回
            case 2 :
                if (resultCode == RESULT_OK) {
                    CropImage();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    Uri photoURI = null;
                    // A missing intent or URI shows an error and returns before the current photo
                    // is touched.
                    if (data != null) {
                        photoURI = data.getData();
                    }

                    if (photoURI == null) {
                        Toast.makeText(this, R.string.err_pick_photo, Toast.LENGTH_LONG).show();
                        return;
                    }
                    photo.setPhotoURI(photoURI);
                    // photo.copyFile() runs on the picked URI before the crop starts.
                    photo.copyFile();

                    CropImage();
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    InsertPhoto();
                }else {
                    // A cancelled or failed crop inserts nothing and only shows an error.
                    Toast.makeText(this, R.string.err_crop_photo, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
