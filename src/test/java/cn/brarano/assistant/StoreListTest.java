/*
 * Drives StoreList against the twelve fixture stores. Each test calls open, which signs in,
 * answers the permission request and waits for the first page of 10. The tests then cover row
 * contents, paging by pulling up, reloading by pulling down or after an AddStore result, and
 * swiping a row to reveal its holder. They also cover opening ShowStore and AddStore from a row,
 * deleting a store, refusing changes to the approved store, and signing out. The server sorts by
 * descending id, so row 0 is store 12 and row 1 is store 11.
 */
package cn.brarano.assistant;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brarano.assistant.adapter.AdapterList;
import cn.brarano.assistant.common.Utils;
import cn.obnonor.framework.widget.boaListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreListTest extends AppTest {
    private StoreList list;
    private boaListView listview;

    /** Signed in, the list asks for its permissions and loads page 1 once they are answered. */
    private void open() throws Exception {
        signIn();
        list = Robolectric.buildActivity(StoreList.class).setup().get();
        // Robolectric records the permission request but does not answer it. The test therefore
        // calls onRequestPermissionsResult itself, with request code 0.
        assertEquals(0, shadowOf(list).getLastRequestedPermission().requestCode);
        // Discards whatever activity start was recorded during setup, so later
        // getNextStartedActivity calls only see starts the test triggers.
        shadowOf(list).getNextStartedActivity();
        // Location is granted and camera denied. The denial is what produces the err_allow_perm
        // toast that the first test asserts.
        list.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        listview = list.findViewById(R.id.listview);
        // Waiting for more than 2 children makes sure at least one store row is laid out besides
        // the header and footer.
        waitFor(() -> rows() == 10 && listview.getChildCount() > 2);
    }

    private int rows() {
        // The list adapter wraps one header and one footer around the stores, so 2 is subtracted.
        // For example, 12 stores give a count of 14 and 12 rows.
        return listview.getAdapter() == null ? 0 : listview.getAdapter().getCount() - 2;
    }

    /** The row view of the store at adapter position i (after the header). */
    private View row(int i) {
        // Store i sits at list position i + 1 because the header is at 0. getChildAt counts only
        // laid-out views, so the first visible position is subtracted. For example, store 5 with
        // position 3 first visible is child 3.
        return listview.getChildAt(i + 1 - listview.getFirstVisiblePosition());
    }

    /**
     * Sends down, one move and up at 0, 10 and 20 ms. A move from y 300 to 100 pulls up to load
     * more; a move from 100 to 400 pulls down to reload; horizontal moves at a row's y swipe that
     * row.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        listview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        listview.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        listview.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void answer(int button) {
        // Clicks a button of the most recent dialog. The cast assumes the app builds it with the
        // support AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    @Test
    public void listLoadsPagesWithRowsAndEndsWithNoMore() throws Exception {
        // Store 11 gets a cover of its own.
        File photos = new File(data.getParentFile(), "photos");
        // Index 10 of the fixture array is id 11, because ids 1 to 12 are written in order. The
        // copy gives store 11 a different cover URL, and hence its own cache file. The reload lets
        // the running server see the change.
        Files.copy(new File(photos, "p.jpg").toPath(), new File(photos, "q.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        JSONArray stores = new JSONArray(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        stores.getJSONObject(10).put("coverImage", new JSONObject().put("imgUrl", "/photos/q.jpg"));
        Files.write(data.toPath(), stores.toString().getBytes("UTF-8"));
        shop.load();
        open();
        assertEquals(list.getString(R.string.err_allow_perm), toast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.img_float).getVisibility());
        View first = row(0), second = row(1);
        assertEquals("店铺12", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The expected info is the area name without its first part and without spaces, followed
        // by the address.
        assertEquals("合肥市蜀山区长江西路12号", ((TextView) first.findViewById(R.id.info)).getText().toString());
        // The checked mark appears only on the approved store.
        assertEquals(View.VISIBLE, first.findViewById(R.id.checked).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.checked).getVisibility());
        String icon = API.list.getImg(new org.json.JSONObject().put("imgUrl", "/photos/p.jpg").toString());
        String icon11 = API.list.getImg(new JSONObject().put("imgUrl", "/photos/q.jpg").toString());
        // Cached icons are stored under the cache path, named by the MD5 of the URL that getImg
        // builds. Once both files exist, both downloads have finished.
        waitFor(() -> new File(Utils.CachePath(list) + Utils.MD5(icon)).exists()
                && new File(Utils.CachePath(list) + Utils.MD5(icon11)).exists());

        // A row view bound to store 12 and, while that icon loads, to store 11 shows store 11's.
        AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) listview.getAdapter()).getWrappedAdapter();
        // Creates one row view for store 12, then rebinds the same view to store 11, as the
        // ListView does when it recycles views. The icon load for store 12 may still be running at
        // that point.
        View recycled = adapter.getView(0, null, listview);
        adapter.getView(1, recycled, listview);
        ImageView cover = recycled.findViewById(R.id.icon);
        waitFor(() -> cover.getTag() == null);
        String shown = shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription();
        // The bitmap's description must end with the cache name of store 11's icon. This proves
        // the late result for store 12 was not shown in the recycled view.
        assertTrue(shown, shown.endsWith(Utils.MD5(icon11)));

        // A page that fails ends the loading; the next pull asks for that page again, once.
        API.login.clear();
        drag(100, 300, 100, 100);
        waitFor(() -> toast().startsWith("ERROR(2)"));
        signIn();
        listview.setSelection(0);
        waitFor(() -> listview.getFirstVisiblePosition() == 0);
        drag(100, 300, 100, 100);
        drag(100, 300, 100, 100);
        // Reaching exactly 12 rows, not 14, shows that page 2 was added once even though the page
        // was asked for again.
        waitFor(() -> rows() == 12);
        TextView footer = list.findViewById(R.id.text);
        assertEquals(list.getString(R.string.listview_none), footer.getText().toString());
        // With 12 stores and a limit of 10, page 2 holds the last 2 rows. The page number stays at
        // 2 and the footer reads listview_none.
        assertEquals(2, listview.getPageNum());
    }

    @Test
    public void pullDownAndAddResultReloadAndSwipeShowsHolder() throws Exception {
        open();
        drag(100, 300, 100, 100);
        // 10 rows from page 1 plus 2 from page 2.
        waitFor(() -> rows() == 12);

        listview.setSelection(0);
        waitFor(() -> listview.getFirstVisiblePosition() == 0);
        // Pulling down from the top replaces the list with page 1 alone, so 10 rows remain and the
        // page number returns to 1.
        drag(100, 100, 100, 400);
        waitFor(() -> rows() == 10);
        assertEquals(1, listview.getPageNum());
        assertEquals(View.VISIBLE, list.findViewById(R.id.update).getVisibility());

        drag(100, 300, 100, 100);
        waitFor(() -> rows() == 12);
        list.findViewById(R.id.img_float).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AddStore.class.getName(), add.getComponent().getClassName());
        // An OK result from AddStore reloads the list, so it drops back from 12 rows to page 1's
        // 10.
        shadowOf(list).receiveResult(add, StoreList.RESULT_OK, new Intent());
        waitFor(() -> rows() == 10);
        listview.setSelection(0);
        waitFor(() -> listview.getFirstVisiblePosition() == 0);

        View second = row(1);
        int y = second.getTop() + 5;
        // A 200 px swipe left scrolls the row by exactly its holder's width. The assertions follow
        // the drag with no waitFor, so the scroll is set during the touch handling itself.
        drag(300, y, 100, y);
        assertEquals(second.findViewById(R.id.holder).getWidth(), second.getScrollX());
        assertTrue(second.getScrollX() > 0);
        // Swiping right brings the row back to scroll 0.
        drag(100, y, 300, y);
        assertEquals(0, second.getScrollX());
    }

    @Test
    public void viewOpensShowStoreWithTheRow() throws Exception {
        open();
        // The view button of row 1 starts ShowStore with store 11's data. Building ShowStore from
        // that intent fills its fields from it.
        row(1).findViewById(R.id.view).performClick();
        Intent show = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowStore.class.getName(), show.getComponent().getClassName());
        ShowStore store = Robolectric.buildActivity(ShowStore.class, show).setup().get();
        assertEquals("店铺11", ((TextView) store.findViewById(R.id.shopName)).getText().toString());
        assertEquals("快修店", ((TextView) store.findViewById(R.id.shopTypeName)).getText().toString());
        assertEquals("安徽省 合肥市 蜀山区", ((TextView) store.findViewById(R.id.areaName)).getText().toString());
        assertEquals("长江西路11号", ((TextView) store.findViewById(R.id.address)).getText().toString());
        store.findViewById(R.id.btn_left).performClick();
        assertTrue(store.isFinishing());
    }

    @Test
    public void approvedStoreIsNeitherEditedNorDeletedOthersAre() throws Exception {
        open();
        // Row 0 is the approved store 12. Both edit and delete are refused with a toast, and no
        // activity is started.
        row(0).findViewById(R.id.edit).performClick();
        assertEquals("已审核通过的不允许修改", toast());
        row(0).findViewById(R.id.delete).performClick();
        assertEquals("已审核通过的不允许删除", toast());
        assertNull(shadowOf(list).getNextStartedActivity());

        row(1).findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AddStore.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the row's store as JSON in the "data" extra.
        assertTrue(edit.getStringExtra("data").contains("\"id\":11"));

        row(1).findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first; only the positive button sends the request.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "删除 店铺11 成功".equals(toast()));
        // 9 rows, not a reloaded 10 from the 11 stores left, so the deleted row is removed from
        // the shown list without fetching again.
        assertEquals(9, rows());
        String stores = new String(Files.readAllBytes(data.toPath()), "UTF-8");
        assertFalse(stores.contains("店铺11"));
        assertTrue(stores.contains("店铺10"));
    }

    @Test
    public void signOutClearsLoginAndOpensLoginWithoutAutoLogin() throws Exception {
        open();
        // Sign out also asks for confirmation. Confirming clears the token, finishes the list and
        // opens Login with autoLogin false.
        list.findViewById(R.id.btn_right).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(list::isFinishing);
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("autoLogin", true));
        assertNull(API.login.token());
        // With no token and autoLogin false, this Login stays open instead of going on to the
        // list.
        assertFalse(Robolectric.buildActivity(Login.class, login).setup().get().isFinishing());
    }
}
