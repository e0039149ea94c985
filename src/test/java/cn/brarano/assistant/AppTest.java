/*
 * Base for the Robolectric tests of the app. The first test to run in a class that sees these
 * statics starts one ShopServer on a free loopback port and points the api.root property at it.
 * Before every test the stores file is rewritten with the same twelve stores, the shared photo is
 * written again, the server reloads, and API.login is cleared. Each test therefore starts signed
 * out on identical data. Subclasses use signIn for a quick login, toast to read the last Toast,
 * and waitFor to let background requests finish.
 */
package cn.brarano.assistant;

import android.graphics.Bitmap;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cn.brarano.assistant.helper.NetHelper;
import shop.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the backend stand-in on a free loopback port, its stores reset to
 * twelve of the account "agent": ids 1 to 12, id 12 approved, each with its photos.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so that later tests in the same class loader reuse the running server and its data
     * file, and only reset their contents.
     */
    static ShopServer shop;
    static File data;

    @Before
    public void backend() throws Exception {
        // Only the first run creates the data file and the server. The file starts as an empty
        // array because the constructor reads it right away.
        if (shop == null) {
            data = new File(Files.createTempDirectory("shop").toFile(), "stores.json");
            Files.write(data.toPath(), "[]".getBytes());
            shop = new ShopServer(data, new File("stubs/backend/accounts.properties"));
            int port;
            // Binding port 0 makes the system pick a free port. The probe socket is closed before
            // shop.start, so the server can bind that same number.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            shop.start(port);
            // The path ends in /manager because that is the context ShopServer registers. AppStart
            // prints this same property.
            System.setProperty("api.root", "http://127.0.0.1:" + port + "/manager");
        }
        // Every fixture points its images at /photos/p.jpg. That file sits beside stores.json in
        // the folder that the server serves.
        File photos = new File(data.getParentFile(), "photos");
        photos.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(photos, "p.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JSONArray stores = new JSONArray();
        for (int id = 1; id <= 12; id++) {
            JSONObject img = new JSONObject().put("imgUrl", "/photos/p.jpg");
            // Only id 12 gets state 1, so it is the single approved store. Since the list is
            // sorted by descending id, it becomes the first row in the list tests.
            stores.put(new JSONObject().put("id", id).put("account", "agent").put("state", id == 12 ? 1 : 0)
                    .put("shopName", "店铺" + id).put("phone", "1380000000" + id).put("contacts", "张三")
                    .put("areaId", "340104").put("areaName", "安徽省 合肥市 蜀山区").put("address", "长江西路" + id + "号")
                    .put("describe", "描述" + id).put("shopTypeId", "3").put("shopTypeName", "快修店")
                    .put("longitude", "117.2").put("latitude", "31.8").put("token", "old").put("random", "123456")
                    .put("coverImage", img).put("businessLicenseImage", img)
                    .put("images", new JSONArray().put(new JSONObject(img.toString()).put("cover", true))
                            .put(new JSONObject(img.toString()).put("cover", false))));
        }
        // The file is rewritten and then reloaded, so the running server drops any adds, edits or
        // deletes made by the previous test.
        Files.write(data.toPath(), stores.toString().getBytes("UTF-8"));
        shop.load();
        API.login.clear();
    }

    /** Signs "agent" in as Login does: API.login keeps the token. */
    static void signIn() {
        // The result of NetHelper.post is parsed directly, so the request completes on the test
        // thread before the token is stored. No looper idling is needed afterwards.
        API.login.parse((String) API.parse(NetHelper.post(API.login.url(), API.login.data("login", "agent", "agent123"))).get("data"));
    }

    static String toast() {
        // Returns the latest Toast of the whole test. If an expected toast never appears, callers
        // see an older one instead.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds; the AsyncTasks run on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This waits at most 500 × 20 ms, about 10 s. Idling the main looper runs the work that
        // background tasks post back, such as result callbacks. A condition that already holds
        // returns without sleeping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
