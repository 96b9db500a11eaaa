/*
 * Robolectric tests of MainActivity: tab switching, the game list and its links to registration,
 * the mine page's links and login refresh, and the home list's server content. Helpers find the
 * single visible fragment, read the next started activity, and lay out a home list row that loads
 * asynchronously. Lists are measured and laid out by hand so their view holders exist before the
 * tests look them up.
 */
package com.prinevik.app.duotaojin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevik.app.duotaojin.dummy.DummyContent;
import com.prinevik.app.duotaojin.ui.home.HomeFragment;
import com.prinevik.app.duotaojin.ui.mine.MineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    /**
     * Returns the last non-hidden fragment. Because showFragment hides all pages but one, this is
     * the current tab; it is null if every page is hidden.
     */
    private Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                visible = fragment;
            }
        }
        return visible;
    }

    private Class<?> started(MainActivity activity) throws ClassNotFoundException {
        // Each call takes the next recorded launch intent, so consecutive calls check launches in
        // order; if nothing was started, this throws a NullPointerException.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private View homeRow(MainActivity activity, int position) throws InterruptedException {
        final RecyclerView list = activity.findViewById(R.id.home_recycleview);
        // The adapter is awaited because the list gets it only after the app's network answer
        // arrives.
        waitFor(() -> list.getAdapter() != null);
        list.measure(0, 0);
        // A 480 by 2000 pixel layout creates holders for the first rows;
        // findViewHolderForAdapterPosition gives null for a row that wasn't laid out.
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startsOnHomeAndTabsSwitchPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity) instanceof HomeFragment);
        activity.findViewById(R.id.main_tab_game).performClick();
        assertTrue(shown(activity) instanceof GameItemFragment);
        activity.findViewById(R.id.main_tab_mine).performClick();
        assertTrue(shown(activity) instanceof MineFragment);
        activity.findViewById(R.id.main_tab_home).performClick();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void gamesListHighlightsJoinCountAndEveryTapOpensRegister() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.main_tab_game).performClick();
        RecyclerView list = (RecyclerView) shown(activity).getView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // There is one row more than the items: the extra last row is a footer whose ll_bottom
        // also opens registration.
        assertEquals(DummyContent.ITEMS.size() + 1, list.getAdapter().getItemCount());

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        TextView join = first.findViewById(R.id.tv_join);
        // The first item's count 3000 appears with a "+", and only the "3000+" part carries a
        // color span.
        assertEquals("已有3000+人参与", join.getText().toString());
        Spanned spanned = (Spanned) join.getText();
        ForegroundColorSpan span = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals("3000+", spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());

        first.performClick();
        // The row, its button and the footer each start RegisterActivity, and started() consumes
        // each intent in turn.
        assertEquals(RegisterActivity.class, started(activity));
        first.findViewById(R.id.ll_mashangz).performClick();
        assertEquals(RegisterActivity.class, started(activity));
        list.findViewHolderForAdapterPosition(DummyContent.ITEMS.size()).itemView.findViewById(R.id.ll_bottom).performClick();
        assertEquals(RegisterActivity.class, started(activity));
    }

    @Test
    public void mineEntriesOpenRegisterAndResetScreensAndReturnShowsLoginState() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.main_tab_mine).performClick();
        activity.findViewById(R.id.home_btn_forgotpassword).performClick();
        assertEquals(ResetPasswordActivity.class, started(activity));
        activity.findViewById(R.id.home_btn_register).performClick();
        assertEquals(RegisterActivity.class, started(activity));

        // Pausing, stopping, restarting and resuming runs onResume again. The mine tab is still
        // shown, so it rereads the login state written in between and switches to the settings
        // view.
        controller.pause().stop();
        activity.getSharedPreferences("playownmoney", Context.MODE_PRIVATE).edit()
                .putBoolean("isLogin", true).putString("phonenum", "13812345678").putString("uid", "00001").commit();
        controller.restart().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mine_ll_setting).getVisibility());
        activity.findViewById(R.id.mine_ll_resetpass).performClick();
        assertEquals(ResetPasswordActivity.class, started(activity));
    }

    @Test
    public void homeListBindsServerArticles() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View row = homeRow(activity, 0);
        // The expected texts must match the article data the server reads from its data folder;
        // the flag text lists the tags, each followed by a space.
        assertEquals("新手攻略", ((TextView) row.findViewById(R.id.home_list_item_tv_title)).getText().toString());
        assertEquals("三分钟学会赚金币", ((TextView) row.findViewById(R.id.home_list_item_tv_content)).getText().toString());
        assertEquals("攻略 新手 ", ((TextView) row.findViewById(R.id.home_list_item_tv_flag)).getText().toString());
        assertEquals("去看看", ((TextView) row.findViewById(R.id.home_list_item_btn_go)).getText().toString());
        ImageView thumb = row.findViewById(R.id.home_list_item_imv);
        // The image arrives asynchronously, so the test only waits for some drawable rather than
        // checking its content.
        waitFor(() -> thumb.getDrawable() != null);
    }

    @Test
    public void homeItemTapOpensWebViewOrDownloads() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Row 0's button opens its link in the WebView overlay, and back then hides the overlay.
        homeRow(activity, 0).findViewById(R.id.home_list_item_btn_go).performClick();
        WebView webView = activity.findViewById(R.id.main_webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("http://app.example/Public/guide.html", shadowOf(webView).getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals(View.GONE, webView.getVisibility());

        // Tapping row 1 as a whole enqueues a download of its APK URL instead of opening a page.
        homeRow(activity, 1).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://app.example/Public/app.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void aboutInfoFillsBothPanelsAndCopiesServiceId() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.main_tab_mine).performClick();
        TextView developer = activity.findViewById(R.id.tv_developer);
        waitFor(() -> developer.getText().length() > 0);
        // Each value is checked in both views, the ids with and without the _ll suffix, since both
        // are filled from the same answer.
        for (int id : new int[]{R.id.tv_developer, R.id.tv_developer_ll}) {
            assertEquals("开发者：示例工作室", ((TextView) activity.findViewById(id)).getText().toString());
        }
        for (int id : new int[]{R.id.tv_slogon, R.id.tv_slogon_ll}) {
            assertEquals("边玩边赚", ((TextView) activity.findViewById(id)).getText().toString());
        }
        for (int id : new int[]{R.id.tv_version, R.id.tv_version_ll}) {
            assertEquals("版本号：1.0", ((TextView) activity.findViewById(id)).getText().toString());
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int id : new int[]{R.id.btn_copy, R.id.btn_copy_ll}) {
            // Clearing the clipboard first proves that this button's own click wrote the id.
            clipboard.setText("");
            activity.findViewById(id).performClick();
            assertEquals("kefu001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());
        }
    }
}
