/*
 * Stand-in for the shop backend that the app talks to under API's root (path /manager): a small
 * HTTP server on a loopback port. Accounts come from accounts.properties beside this folder; the
 * stores live in a JSON data file that is read at start and written on each change; uploaded
 * photos are kept in a "photos" folder beside that file and served under /manager/photos/.
 * Every answer is {"resultCode", "resultMessage", "data"}; 0 is success, above 0 an error.
 *
 * Alone: java -cp <test classpath> shop.ShopServer [port [stores.json]]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer implements HttpHandler {
    private static final String[] FIELDS = { "shopName", "phone", "address", "contacts", "longitude", "latitude",
            "areaId", "areaName", "describe", "shopTypeId", "shopTypeName" };

    private final File data, photos;
    private final Properties accounts = new Properties();
    private final Map<String, String> tokens = new HashMap<>();          // token -> account
    private final Map<String, JSONArray> uploads = new HashMap<>();      // token:random -> photos
    private JSONArray stores;

    public ShopServer(File data, File accountsFile) throws IOException, JSONException {
        this.data = data.getAbsoluteFile();
        this.photos = new File(this.data.getParentFile(), "photos");
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(in);
        }
        load();
    }

    /** Reads the stores from the data file. */
    public synchronized void load() throws IOException, JSONException {
        stores = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/manager/", this);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/stores.json");
        new ShopServer(data, new File("stubs/backend/accounts.properties")).start(port);
        System.out.println("Shop backend stand-in on http://127.0.0.1:" + port + "/manager (stores in " + data + ")");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        if (path.startsWith("/manager/photos/")) {
            File file = new File(photos, new File(path).getName());
            send(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], "image/jpeg");
            return;
        }
        JSONObject answer;
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("uploadImages.shtml")) {
                answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                answer = call(name, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (JSONException | RuntimeException e) {
            answer = result(9, "请求有误：" + e.getMessage(), "");
        }
        send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private JSONObject call(String name, JSONObject in) throws JSONException, IOException {
        if (name.equals("getToken.shtml")) {
            String account = in.optString("account");
            if (!in.optString("password").equals(accounts.getProperty(account))) {
                return result(1, "账号或密码错误", "");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            return result(0, "登录成功", new JSONObject().put("token", token)
                    .put("userInfo", new JSONObject().put("userName", account)));
        }
        String token = in.optString("token");
        String account = tokens.get(token);
        if (account == null) return result(2, "登录已失效，请重新登录", "");

        switch (name) {
            case "clsToken.shtml":
                if (!account.equals(in.optString("account"))) return result(2, "账号与登录不符", "");
                tokens.remove(token);
                return result(0, "已退出", "");
            case "showBelongList.shtml": {
                List<JSONObject> own = own(account);
                own.sort((a, b) -> b.optInt("id") - a.optInt("id"));
                int page = Integer.parseInt(in.optString("page", "1")), limit = Integer.parseInt(in.optString("limit", "10"));
                JSONArray rows = new JSONArray();
                for (int i = (page - 1) * limit; i >= 0 && i < own.size() && rows.length() < limit; i++) rows.put(own.get(i));
                if (rows.length() == 0) return result(8, "没有更多数据", "");
                return result(0, "成功", new JSONObject().put("total", own.size()).put("rows", rows));
            }
            case "checkName.shtml":
                for (JSONObject store : own(account)) {
                    if (store.optString("shopName").equals(in.optString("shopName")) && !String.valueOf(store.optInt("id")).equals(in.optString("id"))) {
                        return result(3, "店铺名称已存在", "");
                    }
                }
                return result(0, "名称可用", "");
            case "add.shtml": {
                int id = 0;
                for (int i = 0; i < stores.length(); i++) id = Math.max(id, stores.getJSONObject(i).optInt("id"));
                JSONObject store = new JSONObject().put("id", id + 1).put("account", account).put("state", 0)
                        .put("coverImage", new JSONObject().put("imgUrl", "")).put("businessLicenseImage", new JSONObject().put("imgUrl", ""));
                fill(store, in);
                stores.put(store);
                save();
                return result(0, "添加成功", "");
            }
            case "update.shtml":
            case "del.shtml":
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject store = stores.getJSONObject(i);
                    if (String.valueOf(store.optInt("id")).equals(in.optString("id")) && account.equals(store.optString("account"))) {
                        if (name.equals("del.shtml")) stores.remove(i);
                        else fill(store, in);
                        save();
                        return result(0, "成功", "");
                    }
                }
                return result(4, "店铺不存在", "");
            default:
                return result(404, "没有此接口", "");
        }
    }

    /** Copies the posted fields into the store, and the photos uploaded under its token and random. */
    private void fill(JSONObject store, JSONObject in) throws JSONException {
        for (String field : FIELDS) store.put(field, in.optString(field));
        store.put("areaName", in.optString("areaName").replace(':', ' '));
        store.put("token", in.optString("token")).put("random", in.optString("random"));
        JSONArray uploaded = uploads.remove(in.optString("token") + ":" + in.optString("random"));
        if (uploaded == null) return;
        JSONArray images = new JSONArray();
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject photo = uploaded.getJSONObject(i);
            JSONObject img = new JSONObject().put("imgUrl", photo.getString("imgUrl"));
            String kind = photo.getString("name").split("-")[0];
            if (kind.equals("zhao_pic")) {
                store.put("businessLicenseImage", img);
            } else {
                if (kind.equals("shop_pic")) store.put("coverImage", new JSONObject().put("imgUrl", photo.getString("imgUrl")));
                images.put(img.put("cover", kind.equals("shop_pic")));
            }
        }
        store.put("images", images);
    }

    /** multipart/form-data: fields token, random, ...; one file a photo, named by its section. */
    private JSONObject upload(String contentType, byte[] body) throws JSONException, IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        JSONArray files = new JSONArray();
        photos.mkdirs();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (headers.contains("filename=")) {
                String file = UUID.randomUUID() + ".jpg";
                Files.write(new File(photos, file).toPath(), content);
                files.put(new JSONObject().put("name", name.group(1)).put("imgUrl", "/photos/" + file));
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        String token = fields.get("token");
        if (token == null || !tokens.containsKey(token)) return result(2, "登录已失效，请重新登录", "");
        uploads.put(token + ":" + fields.get("random"), files);
        return result(0, "上传成功", "");
    }

    private List<JSONObject> own(String account) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (int i = 0; i < stores.length(); i++) {
            if (account.equals(stores.getJSONObject(i).optString("account"))) own.add(stores.getJSONObject(i));
        }
        return own;
    }

    private void save() throws JSONException, IOException {
        Files.write(data.toPath(), stores.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject result(int code, String message, Object data) {
        try {
            return new JSONObject().put("resultCode", code).put("resultMessage", message).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
