/*
 * Checks the styles screen, the unlock purchase and tracker logging as a user meets them. Each
 * test reaches StylesActivity or PurchaseUnlockActivity through the intent a MainActivity drawer
 * tap starts, acts on it, then reads the NMDPreferences.NAME shared preferences to see what was
 * stored. PlayBilling answers every purchase unpaid unless a test switches it to paid, and the
 * @After hook switches it back so no later test inherits a paid answer.
 */
package com.bridafen.notesmd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StylesPurchaseTest {

    @After
    public void answerUnpaid() {
        PlayBilling.setAnswerPaid(false);
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(NMDPreferences.NAME, Context.MODE_PRIVATE);
    }

    /** Taps a drawer item of MainActivity and gives the intent it started. */
    private Intent drawerStarts(int item) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(item);
        // getNextStartedActivity gives the intent without launching anything; callers build the
        // target activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Drawer item 4 starts the styles screen. The pager is moved to the page and idled before
     * Choose is tapped, so the choice applies to that page.
     */
    private StylesActivity choose(int page) {
        StylesActivity styles = Robolectric.buildActivity(StylesActivity.class, drawerStarts(4))
                .setup().get();
        ((ViewPager) styles.findViewById(R.id.styles_pager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        styles.findViewById(R.id.styles_choose).performClick();
        return styles;
    }

    @Test
    public void unlockedStyleIsStoredAndUsedByTheEditor() {
        // Unlock bought and style 1 stored, so a freshly opened styles screen must start on page
        // 1.
        preferences().edit().putBoolean(NMDPreferences.PURCHASE_UNLOCK, true)
                .putInt(NMDPreferences.STYLE, 1).commit();
        StylesActivity opened = Robolectric.setupActivity(StylesActivity.class);
        assertEquals(1, ((ViewPager) opened.findViewById(R.id.styles_pager)).getCurrentItem());

        // With the unlock, page 2 is saved at once and confirmed by a toast.
        StylesActivity styles = choose(2);
        assertEquals(2, preferences().getInt(NMDPreferences.STYLE, 0));
        assertEquals("Style saved.", ShadowToast.getTextOfLatestToast());
        ViewPager pager = (ViewPager) styles.findViewById(R.id.styles_pager);
        List<String> urls = new ArrayList<>();
        // Collects the URL each created pager page's WebView last loaded; one of them must be the
        // monodark preview.
        for (int i = 0; i < pager.getChildCount(); i++) {
            urls.add(shadowOf((WebView) pager.getChildAt(i).findViewById(R.id.webview))
                    .getLastLoadedUrl());
        }
        assertTrue(urls.contains("file:///android_asset/style_preview_monodark.html"));

        // A new editor must paint its content view with the background colour of the style saved
        // above.
        NoteEditActivity edit = Robolectric.setupActivity(NoteEditActivity.class);
        assertEquals(edit.getResources().getColor(R.color.style_monodark_bg),
                ((ColorDrawable) edit.findViewById(R.id.edit_content).getBackground()).getColor());
    }

    @Test
    public void lockedStyleOpensThePurchaseAndDefaultIsAlwaysStored() {
        // Without the unlock, page 3 stores nothing and opens the purchase screen instead.
        StylesActivity styles = choose(3);
        assertFalse(preferences().contains(NMDPreferences.STYLE));
        assertEquals(PurchaseUnlockActivity.class.getName(),
                shadowOf(styles).getNextStartedActivity().getComponent().getClassName());

        // Page 0 is stored even while locked; the default 5 in getInt makes sure the 0 read comes
        // from the file.
        choose(0);
        assertEquals(0, preferences().getInt(NMDPreferences.STYLE, 5));
    }

    @Test
    public void purchaseStoresTheUnlockOnlyWhenPaid() {
        // Drawer item 3 starts the purchase screen.
        PurchaseUnlockActivity purchase = Robolectric.buildActivity(PurchaseUnlockActivity.class,
                drawerStarts(3)).setup().get();
        Button button = (Button) purchase.findViewById(R.id.purchase_button);
        TextView status = (TextView) purchase.findViewById(R.id.purchase_status);
        String done = purchase.getString(R.string.purchase_unlock_done);
        // The first tap is answered unpaid: the failure text shows and no unlock key is written at
        // all.
        button.performClick();
        assertEquals(purchase.getString(R.string.purchase_unlock_failed), status.getText().toString());
        assertFalse(preferences().contains(NMDPreferences.PURCHASE_UNLOCK));

        // With paid answers, one tap stores the unlock, shows the done text and disables the
        // button.
        PlayBilling.setAnswerPaid(true);
        button.performClick();
        assertTrue(preferences().getBoolean(NMDPreferences.PURCHASE_UNLOCK, false));
        assertEquals(done, status.getText().toString());
        assertFalse(button.isEnabled());

        // A fresh purchase screen reads the stored unlock on start and shows the done state
        // without any tap.
        PurchaseUnlockActivity again = Robolectric.setupActivity(PurchaseUnlockActivity.class);
        assertEquals(done, ((TextView) again.findViewById(R.id.purchase_status)).getText().toString());
        assertFalse(again.findViewById(R.id.purchase_button).isEnabled());
    }

    @Test
    public void notesScreenAndCreateGoToTheTracker() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Log entries tagged Tracker are joined into one string, which doubles as the failure
        // message so every logged hit shows.
        main.findViewById(R.id.action_button).performClick();
        String hits = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits += item.msg + "\n";
        }
        // Opening MainActivity must log the NotesFragment screen view, and the tap a create event.
        assertTrue(hits, hits.contains("screen=NotesFragment {type=screenview}"));
        assertTrue(hits, hits.contains("label=create"));
    }
}
