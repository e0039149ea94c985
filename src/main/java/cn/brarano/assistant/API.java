/*
 * Builds request URLs and hand-formatted JSON bodies for a shop-management HTTP API and turns its
 * JSON replies into maps and lists. Each nested class pairs a key in the api table with url(), and
 * most also have data() to build the body and parse() to read the reply. login.parse must run
 * before the other builders, since they read the token and user name it stores in static state.
 * add.data and update.data store a fresh value in the shared random field, and upload.data sends
 * it, so one of them must run before upload.data.
 */
package cn.brarano.assistant;

import cn.brarano.assistant.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

	private static String version = "1.0.0";
	/**
	 * The base address can be overridden with the api.root system property; every url() and every
	 * image address from list is built by prefixing it.
	 */
	private static String root = System.getProperty("api.root", "http://server.example/manager");
	/**
	 * Maps each operation key to its path; each nested class's type field picks its entry, and
	 * url() appends it to root.
	 */
	private static HashMap<String, String> api = new HashMap<String, String>() {{
		put("login", "/sys/applogin/phone/getToken.shtml");
		put("logout", "/sys/applogin/phone/clsToken.shtml");
		put("list", "/sys/motorServiceShop/phone/tokenCheck/showBelongList.shtml");
		put("add", "/sys/motorServiceShop/phone/tokenCheck/add.shtml");
		put("del", "/sys/motorServiceShop/phone/tokenCheck/del.shtml");
		put("upload", "/sys/motorServiceShop/phone/tokenCheck/uploadImages.shtml");
		put("update", "/sys/motorServiceShop/phone/tokenCheck/update.shtml");
		put("check", "/sys/motorServiceShop/phone/tokenCheck/checkName.shtml");
	}};
	
	/**
	 * Shared by add, update and upload, so the upload request carries the value from the most
	 * recent add.data or update.data call.
	 */
	private static int random = 0;
	
	/**
	 * String.valueOf turns null into the text null, so a missing map value becomes the JSON string
	 * "null" rather than JSON null; JSONObject.quote escapes quotes and control characters.
	 */
	private static String quote(Object value){
		return JSONObject.quote(String.valueOf(value));
	}
	
	/**
	 * Unwraps the common reply envelope into code, msg and data. A null or empty reply gives code
	 * -998, and malformed JSON or a missing field gives -999, both with data set to the empty
	 * string. Otherwise code comes from resultCode and data is read as a string, ready for the
	 * nested parsers.
	 */
	public static HashMap<String, Object> parse(String json){
		HashMap<String, Object> data = new HashMap<String, Object>();
		
		data.put("code", 0);
		if(json == null || json.equals("")){
			data.put("code", -998);
			data.put("msg", "JSON异常，请重试");
			data.put("data", "");
		}else{
			try {
				JSONObject obj = new JSONObject(json);
				data.put("code", obj.getInt("resultCode"));
				data.put("msg", obj.getString("resultMessage"));
				data.put("data", obj.getString("data"));
			} catch (JSONException e) {
				data.put("code", -999);
				data.put("msg", "返回异常");
				data.put("data", "");
			}
		}
		return data;
	}
	//登录
	public static class login {
		private static String type = "login";
		/**
		 * Holds the session shared with every other builder; it is replaced on each parse and
		 * emptied by clear, which logs out locally.
		 */
		private static HashMap<String, Object> data = new HashMap<String, Object>();
		
		public static String url(){
			return root + api.get(type);
		}
		
		/**
		 * Reads args[1] and args[2] as account and password and skips args[0], so at least three
		 * arguments are required.
		 */
		public static String data(String...args){
			String data = "{"+
					"\n    \"account\":"+quote(args[1])+","+
					"\n    \"password\":"+quote(args[2])+","+
					"\n    \"appCode\":\"android\""+
					"\n}";
			return data;
		}
		
		public static HashMap<String, Object> get(){
			return data;
		}
		public static String get(String key){
			return (String) data.get(key);
		}
		public static String token(){
			return (String) data.get("token");
		}
		
		public static HashMap<String, Object> parse(String json){
			// The map is replaced before parsing, so a failed reply leaves an empty session, or
			// only the token if userInfo is missing, instead of the previous login.
			data = new HashMap<String, Object>();
			try {
				JSONObject obj = new JSONObject(json);
				data.put("token", obj.getString("token"));
				JSONObject userInfo = obj.getJSONObject("userInfo");
				data.put("userName", userInfo.getString("userName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return data;
		}
		
		public static void clear(){
			data = new HashMap<String, Object>();
		}
	}
	
	//退出
	public static class logout {
		private static String type = "logout";

		public static String url(){
			return root + api.get(type);
		}
		
		/**
		 * Needs a prior login.parse. Without it, both token and account are sent as the string
		 * "null".
		 */
		public static String data(){
			String data = "{"+
					"\n    \"account\":"+quote(login.get("userName"))+","+
					"\n    \"token\":"+quote(login.token())+""+
					"\n}";
			return data;
		}
	}
	
	//检查店铺名称
	public static class check {
		private static String type = "check";

		public static String url(){
			return root + api.get(type);
		}
		
		/**
		 * A null args[1] means a new shop and leaves out id. Otherwise id is sent so the name
		 * check can exclude that shop. args[2] is always the name, so three arguments are
		 * required.
		 */
		public static String data(String...args){
			String data = "";
			if(args[1] != null){
				data = "{"+
						"\n    \"id\":"+quote(args[1])+","+
						"\n    \"shopName\":"+quote(args[2])+","+
						"\n    \"token\":"+quote(login.token())+""+
						"\n}";
			}else{
				data = "{"+
						"\n    \"shopName\":"+quote(args[2])+","+
						"\n    \"token\":"+quote(login.token())+""+
						"\n}";
			}
			return data;
		}
	}
	
	//添加
	public static class add {
		private static String type = "add";

		private static HashMap<String, Object> data = null;

		public static String url() {
			return root + api.get(type);
		}

		public static String data(HashMap<String, Object> postData) {
			//生成随机值
			random = Utils.random(100000,999999);
			String data = "{" +
					"\n    \"token\":\""+login.token()+"\"," +
					"\n    \"random\":\""+random+"\"," +
					"\n    \"appCode\":\"android\"," +
					"\n    \"shopName\":"+ quote((String)postData.get("shopName")) +"," +
					"\n    \"phone\":"+ quote((String)postData.get("phone")) +"," +
					"\n    \"address\":"+ quote((String)postData.get("address")) +"," +
					"\n    \"contacts\":"+ quote((String)postData.get("contacts")) +"," +
					"\n    \"longitude\":"+ quote((Double)postData.get("longitude")) +"," +
					"\n    \"latitude\":"+ quote((Double)postData.get("latitude")) +"," +
					"\n    \"areaId\":"+ quote((String)postData.get("areaId")) +"," +
					"\n    \"areaName\":"+ quote((String)postData.get("areaName")) +"," +
					"\n    \"describe\":"+ quote((String)postData.get("describe")) +"," +
					"\n    \"shopTypeId\":"+ quote((String)postData.get("shopTypeId")) +"," +
					"\n    \"shopTypeName\":"+ quote((String)postData.get("shopTypeName")) +"" +
					"\n}";
			return data;
		}

		public static HashMap<String, Object> parse(String json) {
			data = new HashMap<String, Object>();
			return data;
		}

	}
	
	//删除
	public static class del {
		private static String type = "del";

		private static HashMap<String, Object> data = null;

		public static String url() {
			return root + api.get(type);
		}

		public static String data(HashMap<String, Object> postData) {
			// Only id is read from postData; it must be a String, or the cast throws
			// ClassCastException.
			String data = "{" +
					"\n    \"token\":\""+login.token()+"\"," +
					"\n    \"appCode\":\"android\"," +
					"\n    \"id\":"+ quote((String)postData.get("id")) +"" +
					"\n}";
			return data;
		}

		public static HashMap<String, Object> parse(String json) {
			data = new HashMap<String, Object>();
			return data;
		}

	}
	
	//编辑
	public static class update {
		private static String type = "update";

		private static HashMap<String, Object> data = null;

		public static String url() {
			return root + api.get(type);
		}

		public static String data(HashMap<String, Object> postData) {
			//生成随机值
			random = Utils.random(100000,999999);
			String data = "{" +
					"\n    \"token\":\""+login.token()+"\"," +
					"\n    \"random\":\""+random+"\"," +
					"\n    \"appCode\":\"android\"," +
					"\n    \"shopName\":"+ quote((String)postData.get("shopName")) +"," +
					"\n    \"phone\":"+ quote((String)postData.get("phone")) +"," +
					"\n    \"address\":"+ quote((String)postData.get("address")) +"," +
					"\n    \"contacts\":"+ quote((String)postData.get("contacts")) +"," +
					"\n    \"longitude\":"+ quote((Double)postData.get("longitude")) +"," +
					"\n    \"latitude\":"+ quote((Double)postData.get("latitude")) +"," +
					"\n    \"areaId\":"+ quote((String)postData.get("areaId")) +"," +
					"\n    \"areaName\":"+ quote((String)postData.get("areaName")) +"," +
					"\n    \"describe\":"+ quote((String)postData.get("describe")) +"," +
					"\n    \"shopTypeId\":"+ quote((String)postData.get("shopTypeId")) +"," +
					"\n    \"shopTypeName\":"+ quote((String)postData.get("shopTypeName")) +"," +
					"\n    \"id\":"+ quote((String)postData.get("id")) +"," +
					"\n    \"oldRandom\":"+ quote((String)postData.get("random")) +"," +
					"\n    \"oldToken\":"+ quote((String)postData.get("token")) +"" +
					"\n}";
			return data;
		}

		public static HashMap<String, Object> parse(String json) {
			// Copies each top-level reply field as a string. If any read fails, parsing stops and
			// the map keeps only the fields read so far.
			data = new HashMap<String, Object>();
			try {
				JSONObject obj = new JSONObject(json);
				Iterator<String> item = obj.keys();
				while(item.hasNext()){
					String key = item.next();
					String val = obj.getString(key);
					data.put(key, val);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return data;
		}

	}
	
	//上传图片
	public static class upload {
		private static String type = "upload";

		private static List<Map<String, Object>> data = null;

		public static String url() {
			return root + api.get(type);
		}

		/**
		 * Returns form fields rather than a JSON string. args[0] and args[1] are the previous
		 * random and token and are left out when null, so two arguments are required even for a
		 * new shop.
		 */
		public static HashMap<String, String> data(String...args) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("token", login.token());
			data.put("appCode", "android");
			data.put("isImage", "true");
			data.put("random", random + "");
			if(args[0] != null)data.put("oldRandom", args[0]);
			if(args[1] != null)data.put("oldToken", args[1]);
			return data;
		}

		public static List<Map<String, Object>> get(){
			return data;
		}

	}
	
	//店铺列表
	public static class list {
		private static String type = "list";

		private static List<Map<String, Object>> data = null;

		public static String url() {
			return root + api.get(type);
		}

		/**
		 * args[1] and args[2] are the page number and page size, sent as strings. Sorting is fixed
		 * to newest id first.
		 */
		public static String data(String...args) {
			String data = "{" +
					"\n    \"token\":\""+login.token()+"\"," +
					"\n    \"appCode\":\"android\"," +
					"\n    \"page\":"+quote(args[1])+"," +
					"\n    \"limit\":"+quote(args[2])+"," +
					"\n    \"sort\":\"id\"," +
					"\n    \"order\":\"desc\" " +
					"\n}";
			return data;
		}

		public static List<Map<String, Object>> get(){
			return data;
		}

		public static List<Map<String, Object>> parse(String json) {
			// The previous list is always replaced. A null reply gives an empty list, and a
			// failure partway through keeps the rows parsed so far.
			data = new ArrayList<Map<String, Object>>();
			if(json != null){
				try {
					JSONObject obj = new JSONObject(json);
					JSONArray arr = obj.getJSONArray("rows");
					for(int i = 0; i < arr.length(); i++){
						JSONObject row = arr.getJSONObject(i);
						Map<String, Object> rowData = new HashMap<String, Object>();
						// Keeps only the second and third space-separated parts, joined with no
						// space: "A B C D" gives "BC", which is put before the address in info.
						String tmp[] = row.getString("areaName").split(" ");
						String area = "";
						for(int j = 0; j < tmp.length; j++){
							if(j > 0 && j < 3)area += tmp[j];
						}
						rowData.put("id", row.getInt("id"));
						rowData.put("title", row.getString("shopName"));
						rowData.put("info", area + row.getString("address"));
						// coverImage is itself a JSON string holding imgUrl. If it fails to parse,
						// getImg returns null and the icon is null.
						rowData.put("icon", getImg(row.getString("coverImage")));
						// Keeps the full raw row so that later screens can use fields that are not
						// copied here.
						rowData.put("data", arr.getString(i));
						data.add(rowData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return data;
		}
		
		//编辑将单个图片加入到图片组
		public static HashMap<String, Object> parseImg(String json) {
			// Used for a single new upload reply: the image is marked with zhao true and is never
			// the cover. On failure the map is empty.
			HashMap<String, Object> data = new HashMap<String, Object>();
			try {
				JSONObject obj = new JSONObject(json);
				String imgUrl = root + obj.getString("imgUrl");
				data.put("image", imgUrl);
				data.put("zhao", true);
				data.put("cover", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return data;
		}
		
		//编辑将多个图片加入到图片组
		public static ArrayList<HashMap<String, Object>> parseImgs(String json) {
			// Used for images already on a shop: zhao is false and cover comes from each entry. A
			// bad entry stops the loop and keeps the images read so far.
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			try {
				JSONArray arr = new JSONArray(json);
				int length = arr.length();
				for(int i = 0; i < length; i++){
					HashMap<String, Object> item = new HashMap<String, Object>();
					JSONObject obj = arr.getJSONObject(i);
					String imgUrl = root + obj.getString("imgUrl");
					item.put("image", imgUrl);
					item.put("cover", obj.getBoolean("cover"));
					item.put("zhao", false);
					data.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return data;
		}
		
		/**
		 * Prefixes root to the relative imgUrl. Returns null when the text is not JSON or has no
		 * imgUrl.
		 */
		public static String getImg(String json){
			String imgUrl = null;
			try {
				JSONObject obj = new JSONObject(json);
				imgUrl = root + obj.getString("imgUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return imgUrl;
		}
	}
	
	
}
