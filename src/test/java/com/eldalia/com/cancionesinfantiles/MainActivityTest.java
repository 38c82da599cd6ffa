/*
 * Robolectric tests that start MainActivity through its lifecycle and then drive its
 * WebViewClient, back handling, exit dialog and ads directly. Results are read from Robolectric
 * shadows: loaded URLs, started intents, dialogs, toasts, log lines and the default shared
 * preferences. Ad activity is seen by counting log lines tagged "AdView" and "InterstitialAd",
 * which those classes write on each load, show, pause, resume and destroy. Expected values come
 * from the app's resources rather than fixed numbers, so the tests follow any change to the home
 * URL or the interstitial timing. A test that needs no network clears the active network in the
 * ConnectivityManager shadow before starting the activity.
 */
package com.eldalia.com.cancionesinfantiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read from the application rather than an activity, so these fields can be set when the test
     * instance is built, before any activity exists.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    private final String home = res.getString(R.string.webUrl);
    /**
     * espera and primer set the interstitial cycle; startCount and the loop bound in the
     * interstitial test are derived from them.
     */
    private final int espera = res.getInteger(R.integer.esperaInterstitial);
    private final int primer = res.getInteger(R.integer.primerIntestitial);

    private static MainActivity start() {
        // setup() runs create, start, resume and makes the activity visible. By the time it
        // returns, the network check, the first page load and both ad requests have already
        // happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Takes the device off line and returns the network that it had. */
    private static NetworkInfo disconnect() {
        // The current network is read before it is cleared, because it is gone afterwards; a
        // caller can hand it back to setActiveNetworkInfo to go on line again.
        NetworkInfo connected = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return connected;
    }

    private static WebView web(MainActivity a) {
        return a.findViewById(R.id.webview);
    }

    private static WebViewClient client(MainActivity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    /**
     * A prefix match lets "show" count "show <unit id>" lines, and lets "loadAd" count "loadAd
     * <unit id>" lines under the InterstitialAd tag.
     */
    private static int logs(String tag, String prefix) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) n++;
        }
        return n;
    }

    private static android.support.v7.app.AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when the latest dialog is dismissed or is not a support AlertDialog. A
        // ProgressDialog also gives null. assertNull(dialog()) therefore covers both "none shown"
        // and "closed".
        return d instanceof android.support.v7.app.AlertDialog && d.isShowing() ? (android.support.v7.app.AlertDialog) d : null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(android.support.v7.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling the main looper runs the work posted by the click, such as the dismissal, so the
        // asserts that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int storedCount(MainActivity a) {
        // The -1 default tells a key that was never written apart from any count the activity
        // stores.
        return PreferenceManager.getDefaultSharedPreferences(a).getInt("countInterstitial", -1);
    }

    /** The start value that MainActivity stores when the exit or no-connection dialog closes. */
    private int startCount() {
        // For example, with espera 5 and primer 2 this is 5 - 2 + 2 = 5.
        return espera - primer + 2;
    }

    private WebResourceRequest request(boolean mainFrame) {
        // isForMainFrame returns the flag, and every other method returns the home Uri, which
        // suits getUrl. A method with another return type would throw ClassCastException if the
        // activity called it.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(home));
    }

    private static WebResourceError error(String description) {
        // The error code is always host lookup; only the description varies, and that is the text
        // the dialog is checked for.
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void startSetsThemeAndBannerColourLoadsHomeAndRequestsBothAds() {
        MainActivity a = start();
        int[] colours = {R.color.colorPrimaryRed, R.color.colorPrimaryTeal, R.color.colorPrimaryYellow,
                R.color.colorPrimaryOrange, R.color.colorPrimaryGreen, R.color.colorPrimaryGrey,
                R.color.colorPrimaryPink, R.color.colorPrimaryBlue};
        // colorApp is a 1-based index into this array. For example, colorApp 3 selects
        // colorPrimaryYellow.
        int colour = a.getColor(colours[res.getInteger(R.integer.colorApp) - 1]);
        TypedValue primary = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(colour, primary.data);
        assertEquals(colour, ((ColorDrawable) a.findViewById(R.id.ContenedorAdd).getBackground()).getColor());

        WebView web = web(a);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, logs("AdView", "loadAd"));
        // The unit id is part of the log line, so this also checks that the id was set before
        // loadAd was called.
        assertEquals(1, logs("InterstitialAd", "loadAd " + res.getString(R.string.admob_interstitialId)));
    }

    @Test
    public void startWithNoConnectionLoadsBlankAndOffersOnlyOkWhichFinishes() {
        disconnect();
        MainActivity a = start();
        assertEquals("file:///android_asset/blank.html", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(a.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
        android.support.v7.app.AlertDialog d = dialog();
        // No network at start gives three results: the blank asset instead of home, a short toast
        // and a dialog with the long message.
        assertEquals(a.getString(R.string.noconnectionBig), text(d, android.R.id.message));
        // An AlertDialog hides buttons that were given no text, so GONE here means only the
        // positive button was set.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(startCount(), storedCount(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageMenuSchemesReachNativeActions() {
        MainActivity a = start();
        WebView web = web(a);
        WebViewClient c = client(a);

        // Each menu scheme returns true and starts one activity. getNextStartedActivity removes it
        // from the queue, which is why the assertNull at the end shows that an ordinary page link
        // started nothing.
        assertTrue(c.shouldOverrideUrlLoading(web, "menushareapp://share"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text must end with the store link for this app's own package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + a.getPackageName()));

        assertTrue(c.shouldOverrideUrlLoading(web, "menumoreapp://more"));
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:" + a.getString(R.string.developer), more.getDataString());

        assertTrue(c.shouldOverrideUrlLoading(web, "menuexitapp://exit"));
        // The exit scheme starts no activity; it opens the exit dialog instead.
        assertEquals(a.getString(R.string.mensaje_salir_app), text(dialog(), android.R.id.message));

        assertFalse(c.shouldOverrideUrlLoading(web, home + "cancion.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void progressDialogShowsWhileAPageLoads() {
        MainActivity a = start();
        // onPageStarted is called directly, with no real load, so the progress dialog comes from
        // the client alone.
        client(a).onPageStarted(web(a), home + "cancion.html", null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(a.getString(R.string.loading), shadowOf(progress).getMessage().toString());
        client(a).onPageFinished(web(a), home + "cancion.html");
        assertFalse(progress.isShowing());
    }

    @Test
    public void interstitialShowsOnFirstCycleLoadThenEveryCycleAndOnlyForHome() {
        MainActivity a = start();
        WebView web = web(a);
        StringBuilder shownOn = new StringBuilder();
        // Each pass loads a song page and then home, with a distinct query. The stored count must
        // not move on the song page, so only home loads advance the cycle, and a URL of home plus
        // a query still counts as home. The pass number is recorded when a show log appears. With
        // primer 2 and espera 5, loads 1 to 7 give "2 7 ".
        for (int load = 1; load <= primer + espera; load++) {
            int before = storedCount(a);
            client(a).onPageStarted(web, home + "cancion.html?n=" + load, null);
            assertEquals(before, storedCount(a));
            int shows = logs("InterstitialAd", "show");
            client(a).onPageStarted(web, home + "?n=" + load, null);
            if (logs("InterstitialAd", "show") > shows) shownOn.append(load).append(' ');
        }
        assertEquals(primer + " " + (primer + espera) + " ", shownOn.toString());

        // The ad was just shown, so none is loaded: the next turn to show asks for a new one instead.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("countInterstitial", 1).apply();
        int shows = logs("InterstitialAd", "show");
        int loads = logs("InterstitialAd", "loadAd");
        // The count stays at 1 after this load, and a new ad request is logged in place of a show.
        client(a).onPageStarted(web, home, null);
        assertEquals(shows, logs("InterstitialAd", "show"));
        assertEquals(loads + 1, logs("InterstitialAd", "loadAd"));
        assertEquals(1, storedCount(a));
    }

    @Test
    public void loadErrorShowsDescriptionAndOkActsAsBack() {
        MainActivity a = start();
        // A failed image or script in the page shows nothing; only a failed page shows the error.
        client(a).onReceivedError(web(a), request(false), error("net::ERR_NAME_NOT_RESOLVED"));
        assertNull(dialog());
        client(a).onReceivedError(web(a), request(true), error("net::ERR_NAME_NOT_RESOLVED"));
        android.support.v7.app.AlertDialog d = dialog();
        assertEquals("net::ERR_NAME_NOT_RESOLVED", text(d, android.R.id.message));
        assertEquals(a.getString(R.string.mensaje_error), text(d, R.id.alertTitle));
        // The current page is home, so OK behaves like back and offers exit.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.mensaje_salir_app), text(dialog(), android.R.id.message));
    }

    @Test
    public void backLoadsHomeFromAnotherPageAndOffersExitFromHome() {
        MainActivity a = start();
        WebView web = web(a);
        // Two history entries give the WebView somewhere to go back to. Back from the song page
        // still loads home and clears history rather than stepping back one entry, and it opens no
        // dialog.
        shadowOf(web).pushEntryToHistory(home);
        shadowOf(web).pushEntryToHistory(home + "cancion.html");
        web.loadUrl(home + "cancion.html");
        a.onBackPressed();
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertNull(dialog());

        // With home as the latest entry, back now offers exit instead of loading a page.
        shadowOf(web).pushEntryToHistory(home);
        a.onBackPressed();
        assertEquals(a.getString(R.string.mensaje_salir_app), text(dialog(), android.R.id.message));
    }

    @Test
    public void exitDialogButtons() {
        MainActivity a = start();
        a.salirApp(1);
        // Negative only closes the dialog: nothing is stored and the activity keeps running.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog());
        assertFalse(a.isFinishing());

        Set<String> opened = new HashSet<>();
        // If the choice among the three URLs were uniform, the chance that one of them never
        // appears in 60 tries is below 3 × (2/3)^60, about 1e-10. Comparing sets also proves that
        // no other URL is opened.
        for (int i = 0; i < 60; i++) {
            a.salirApp(1);
            click(dialog(), DialogInterface.BUTTON_NEUTRAL);
            opened.add(shadowOf(a).getNextStartedActivity().getDataString());
        }
        Set<String> mas = new HashSet<>();
        mas.add(a.getString(R.string.app_mas_url_1));
        mas.add(a.getString(R.string.app_mas_url_2));
        mas.add(a.getString(R.string.app_mas_url_3));
        assertEquals(mas, opened);
        assertFalse(a.isFinishing());

        a.salirApp(1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(startCount(), storedCount(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void activityLifecycleReachesBanner() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() has already resumed the banner once, so later resumes are counted from this
        // baseline.
        int resumes = logs("AdView", "resume");
        controller.pause();
        assertEquals(1, logs("AdView", "pause"));
        controller.resume();
        assertEquals(resumes + 1, logs("AdView", "resume"));
        controller.pause().stop().destroy();
        assertEquals(1, logs("AdView", "destroy"));
    }

    @Test
    public void rateReminderShowsOnItsLaunchAndOnlyCountsConnectedLaunches() {
        int launches = res.getInteger(R.integer.rate_launches_until_prompt);
        // launches - 1 starts are made off line, then launches - 1 on line. The dialog appears
        // only on the next start, so off-line starts add nothing to the count.
        NetworkInfo connected = disconnect();
        for (int i = 1; i < launches; i++) start();
        shadowOf(connectivity()).setActiveNetworkInfo(connected);
        // Clears the alert dialogs recorded during the off-line starts, so only dialogs from
        // connected launches are checked.
        ShadowAlertDialog.reset();
        for (int i = 1; i < launches; i++) {
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        start();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The rate dialog is a platform AlertDialog, not a support one, so it is read through
        // ShadowAlertDialog; its title must end with the app name.
        assertTrue(shadowOf(rate).getTitle().toString().endsWith(res.getString(R.string.app_name)));
    }
}
