/*
 * Hosts a web page in a WebView as the app's main screen, surrounded by AdMob banner and
 * interstitial ads, a rating prompt, share and more-apps actions, and exit dialogs. onCreate
 * applies a color theme from a resource code, starts the ad loads, and configures the WebView. Its
 * WebViewClient turns custom URL schemes into native actions and shows a progress dialog for each
 * page. Each time the home URL starts loading, lanzadorInterstitial advances a counter kept in
 * default SharedPreferences under countInterstitial, and it shows an interstitial on the call
 * where the counter reads 1. Both finishing paths in salirApp reset that counter, so each session
 * starts its countdown again.
 */
package com.eldalia.com.cancionesinfantiles;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.Random;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

public class MainActivity extends AppCompatActivity {

    private String packageName, developerName,appName;
    private AdRequest adRequest;
    private WebView browser;
    // Para almacenar las preferencias del Count de Intestitials
    private SharedPreferences wmbPreference;
    // Espera necesaria para lanzar el interstitial de Admob
    private int esperaInterstitial;
    /**
     * Value countInterstitial starts from in a new session, or after an exit through salirApp;
     * onCreate derives it so the first interstitial lands on a chosen home-page load.
     */
    private int primerInterstitial;
    private ProgressDialog progressDialog;
    private Context ctx;
    private LinearLayout contenedorAdd, contenedorMeGusta;
    private AdView mbannerAdmob;
    private InterstitialAd mInterstitialAd;
    /**
     * Rebuilt on every intercepted URL, so no action or data carries over from an earlier menu
     * tap.
     */
    private Intent shareAppIntent;

    private static final String TAG = "MyTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because a theme set with setTheme only applies to views
        // inflated after it.
        changeStyle(getResources().getInteger(R.integer.colorApp));
        setContentView(R.layout.activity_main);
        progressDialog = new ProgressDialog(this,R.style.Theme_MyDialog);

        contenedorAdd = findViewById(R.id.ContenedorAdd);

        // Paints the ad container with the primary color for the same 1 to 8 code that chose the
        // theme, so the two match.
        changeBackgroundColorLayout(contenedorAdd,contenedorMeGusta,getResources().getInteger(R.integer.colorApp));
        //Definir las publicidades de Admob
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitialId));

        mbannerAdmob = findViewById(R.id.bannerAdmob);
        // Banner events are only logged; a failed load is not retried here.
        mbannerAdmob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Ad is loaded!");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "Ad is closed!");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "Ad failed to load! error code: " + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                Log.i(TAG, "Ad left application!");
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "Ad is opened!");
            }

        });
        // Solicitar los adds
        adRequest = new AdRequest.Builder().build();
        // The same request object serves this interstitial load, the banner below and every later
        // interstitial reload in lanzadorInterstitial.
        mInterstitialAd.loadAd(adRequest);
        mbannerAdmob.loadAd(adRequest);

        // Obtener el nombre del paquete de la app
        ctx = this.getApplicationContext();
        packageName = ctx.getPackageName();
        // Inicializar desarrollador
        developerName = getString(R.string.developer);
        appName = getString(R.string.app_name);

        // Obtener el Preference para el count de los Interstitials
        wmbPreference = PreferenceManager.getDefaultSharedPreferences(this);
        esperaInterstitial = getResources().getInteger(R.integer.esperaInterstitial);
        // With esperaInterstitial 5 and primerIntestitial 3 this gives 5 - 3 + 2 = 4.
        // lanzadorInterstitial then reads 4 and stores 5 on the first home load, and on the second
        // it reads 5, loads an ad and stores 1. On the third it reads 1 and shows the ad, so the
        // first interstitial comes on load number primerIntestitial.
        primerInterstitial = getResources().getInteger(R.integer.esperaInterstitial) - getResources().getInteger(R.integer.primerIntestitial) + 2;
        Log.i(TAG,"Espera Interstitial: " + Integer.toString(esperaInterstitial));
        Log.i(TAG,"Primer Interstitial: " + Integer.toString(primerInterstitial));


        browser = findViewById(R.id.webview);
        wmbPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // Activar Appirater
        if(verificaConexion(ctx)) {
            // The rating prompt is only registered while a network is connected. The condition
            // shows it when the user has not rated, has not chosen "don't show again", and the
            // launch count has reached rate_launches_until_prompt; with a threshold of 5, the
            // fifth counted launch qualifies.
            RmpAppirater.appLaunched( this,
                    new RmpAppirater.ShowRateDialogCondition() {
                        @Override
                        public boolean isShowRateDialog(
                                long appLaunchCount,                        // AppRater Launch count
                                long appThisVersionCodeLaunchCount,         // Launch count for this app version
                                long firstLaunchDate,                       // First launch date timestamp
                                int appVersionCode,                         // App version code
                                int previousAppVersionCode,                 // Previous app version code
                                Date rateClickDate,                         // Rate clicked date
                                Date reminderClickDate,                     // Reminder clicked date
                                boolean doNotShowAgain                      // Do not show again flag
                        ) {
                            return rateClickDate == null && !doNotShowAgain && appLaunchCount >= getResources().getInteger(R.integer.rate_launches_until_prompt);
                        }
                    }
                    , new RmpAppirater.Options(getString(R.string.rate_app_title) + " " + getString(R.string.app_name)
                    ,getString(R.string.rate_message)
                    ,getString(R.string.rate_button_rate) + " " + getString(R.string.app_name)
                    ,getString(R.string.rate_button_rate_later)
                    ,getString(R.string.rate_button_rate_cancel)));
        }

        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(false);
        browser.getSettings().setDomStorageEnabled(true);
        // The setting in fixNewAndroid exists only from API 16 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fixNewAndroid(browser);
        }
        // Passing true also drops cached files on disk, so the home page is fetched fresh on each
        // launch.
        browser.clearCache(true);
        browser.loadUrl(getString(R.string.webUrl));
        browser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was handled here and must not be
                // loaded. Returning false lets it load ordinary links itself, so the three custom
                // schemes work as a menu the page triggers through plain links.
                boolean resultado = false;
                shareAppIntent = new Intent();
                if (url.startsWith("menushareapp://")) {
                    shareAppIntent.setAction(Intent.ACTION_SEND);
                    shareAppIntent.setType("text/plain");
                    // Shares a store listing link built from this app's package name.
                    shareAppIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName);
                    startActivity(Intent.createChooser(shareAppIntent, getString(R.string.mensaje_compartir)));
                    resultado = true;
                } else if (url.startsWith("menumoreapp://")) {
                    shareAppIntent.setAction(Intent.ACTION_VIEW);
                    // Opens the store app with a search for every app listed under the developer
                    // name from resources.
                    shareAppIntent.setData(Uri.parse("market://search?q=pub:" + developerName));
                    startActivity(shareAppIntent);
                    resultado = true;
                } else if (url.startsWith("menuexitapp://")) {
                    // Exiting is not immediate; the confirmation dialog decides, and the WebView
                    // is told the URL is handled either way.
                    salirApp(1);
                    resultado = true;

                }
                return resultado;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(true);
                // Cancelable so back can close it during a slow load; otherwise onPageFinished
                // dismisses it.
                progressDialog.show();
                Log.i(TAG,"Cargando: " + url);

                // The query string is cut off before comparing, so a URL like home?lang=es counts
                // as the home page home. Every start of the home page, including the reload done
                // by onBackPressed, advances the interstitial counter.
                String urlLoad = url;
                if(urlLoad.contains("?")) {
                    urlLoad = urlLoad.substring(0, urlLoad.indexOf("?"));
                }
                Log.i(TAG,"urlLoad: " + urlLoad);
                if(urlLoad.equals(getString(R.string.webUrl))) {
                    Log.i(TAG,"Lanzo Iterstitial");
                    lanzadorInterstitial();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
                Log.i(TAG,"Finalizada la carga:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Not cancelable, so only OK closes it. OK runs onBackPressed, which reloads home
                // from a sub-page or asks to exit from home.
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(description);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onBackPressed();
                            }
                        });
                builder.setTitle(getString(R.string.mensaje_error));
                AlertDialog alert = builder.create();
                alert.show();


            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions. That method is
                // only called for the page itself, so errors of its images or scripts are not passed on.
                if (req.isForMainFrame()) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }
        });

        // Without a network the home page load is replaced by a bundled blank page. The
        // no-connection dialog is shown, and its OK finishes the activity, together with a toast.
        if (!verificaConexion(this)) {
            browser.loadUrl("file:///android_asset/blank.html");
            salirApp(2);
            Toast.makeText(getBaseContext(), getString(R.string.noconnection), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // History exists only after navigating within the WebView; on the first page back goes
        // straight to the exit dialog.
        if (browser.canGoBack()) {
            String url = browser.getUrl();
            Log.i(TAG,"Back presed" + url);
            // An exact match, query string included, unlike onPageStarted; only the bare home URL
            // counts as home here.
            if(url.equals(getString(R.string.webUrl))){
                salirApp(1);
            }
            else {
                // From any other page back returns straight to home rather than one step back.
                browser.loadUrl(getString(R.string.webUrl));
                browser.clearHistory();
            }
        } else {
            salirApp(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public void onPause() {
        // The banner is paused before super and resumed after it, so it stays idle whenever the
        // activity is not in the foreground.
        if(mbannerAdmob != null) {
            mbannerAdmob.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mbannerAdmob != null) {
            mbannerAdmob.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        if(mbannerAdmob != null) {
            mbannerAdmob.destroy();
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void fixNewAndroid(WebView webView) {
        try {
            // Lets JavaScript in file-scheme pages reach content from any origin. A
            // NullPointerException is only logged, so onCreate carries on.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } catch (NullPointerException e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * verificaConexion Verifica el estado actual de la conectividad del dispositivo
     *
     * @return boolean True si hay conexion, False en caso contrario
     */
    public static boolean verificaConexion(Context ctx) {
        // Reports true only for an active network whose state is CONNECTED; no active network
        // (null info) or a state such as CONNECTING gives false.
        boolean bConectado = false;
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connectivity.getActiveNetworkInfo();
        if (nInfo != null){
            if (nInfo.getState() == NetworkInfo.State.CONNECTED) {
                bConectado = true;
            }
        }
        return bConectado;
    }



    public void lanzadorInterstitial() {
        // Variable para controlar el lanzamiento del interstitial de Admob
        // Traer la cuenta de los interstitials actuales
        SharedPreferences wmbPreference=PreferenceManager.getDefaultSharedPreferences(this);
        // When the key has never been written, or after an exit reset it, the count starts at
        // primerInterstitial.
        int countInterstitial = wmbPreference.getInt("countInterstitial", primerInterstitial);
        Log.i(TAG,"Count Interstitial Inicial: " + Integer.toString(countInterstitial));
        SharedPreferences.Editor editor = wmbPreference.edit();
        // At 1 the ad requested in the previous cycle is shown. If it has not loaded yet, the
        // count is forced to esperaInterstitial, so the branch below requests a new ad and stores
        // 1 again, retrying on the next home load.
        if (countInterstitial == 1) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            else {
                // si no se muestra el interstitial encerar para pedir nuevamente
                countInterstitial = esperaInterstitial;
            }
        }
        // With esperaInterstitial 5 the stored values cycle 1, 2, 3, 4, 5. The ad shows at 1 and a
        // fresh one is requested at 5, giving one interstitial every five home loads.
        if (countInterstitial == esperaInterstitial) {
            mInterstitialAd.loadAd(adRequest);
            editor.putInt("countInterstitial", 1);
        }
        else {
            countInterstitial++;
            editor.putInt("countInterstitial", countInterstitial);
        }
        Log.i(TAG,"Count Interstitial Final: " + Integer.toString(countInterstitial));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next call already reads the new count.
        editor.apply();

    }



    /**
     * salirApp
     * Muestra el mensaje de salir de la app (option 1) o el de sin conexión a Internet (option 2).
     */
    public void salirApp (int option) {
        // preferencias de la app
        final SharedPreferences wmbPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // Not cancelable, so the dialog can only be closed through its buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        switch (option) {
            // Mensaje de salir
            case 1: {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.mensaje_salir_app));
                builder.setPositiveButton(getString(R.string.si),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = wmbPreference.edit();
                                // Resetting before finish makes the next launch wait
                                // primerIntestitial home loads again before its first
                                // interstitial.
                                editor.putInt("countInterstitial", primerInterstitial);
                                editor.apply();
                                MainActivity.this.finish();
                            }
                        });
                builder.setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only closes the dialog; the app keeps running on the current
                                // page.
                                dialog.cancel();

                            }
                        });
                builder.setNeutralButton(getString(R.string.mas),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {


                                // Opens one of three other-app links at random. The click closes
                                // the dialog and the activity stays open.
                                Random rand = new Random();

                                //generate random values from 1-3
                                int index = rand.nextInt(3) + 1;
                                switch (index) {
                                    case 1:

                                        // The WebView's context is this activity, so the view
                                        // intent starts from it.
                                        browser.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(getString(R.string.app_mas_url_1))));
                                        break;
                                    case 2:

                                        browser.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(getString(R.string.app_mas_url_2))));
                                        break;
                                    case 3:

                                        browser.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(getString(R.string.app_mas_url_3))));
                                        break;
                                }
                            }
                        });
                builder.setTitle(getString(R.string.salirApp));
                break; }
            // Mensaje de sin conexión a Internet
            case 2:{
                // This dialog has only OK, and since it is not cancelable, the user can only leave
                // by finishing the activity.
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(getString(R.string.noconnectionTitle));
                builder.setMessage(getString(R.string.noconnectionBig));
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Same counter reset as the exit path, so a launch with no
                                // connection does not move the interstitial schedule.
                                SharedPreferences.Editor editor = wmbPreference.edit();
                                editor.putInt("countInterstitial", primerInterstitial);
                                editor.apply();
                                MainActivity.this.finish();
                            }
                        });
                break; }
        }
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * changeStyle
     * Cambia el estilo de la apliación
     */
    private void changeStyle(int style) {
        // Codes 1 to 8 pick a theme; any other value keeps the theme declared for the activity and
        // logs nothing.
        switch (style) {
            case 1: {
                setTheme(R.style.AppThemeRed);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 2: {
                setTheme(R.style.AppThemeTeal);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 3: {
                setTheme(R.style.AppThemeYellow);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 4: {
                setTheme(R.style.AppThemeOrange);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 5: {
                setTheme(R.style.AppThemeGreen);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 6: {
                setTheme(R.style.AppThemeGrey);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 7: {
                setTheme(R.style.AppThemePink);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
            case 8: {
                setTheme(R.style.AppThemeBlue);
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break; }
        }
    }

    /**
     * changeBackgroundColorLayout
     * Cambia el color de los contenedores el LinearLayout
     */
    private void changeBackgroundColorLayout(LinearLayout contenedorAdd, LinearLayout contenedorMeGusta, int style) {

        // Uses the same 1 to 8 codes as changeStyle and colors only contenedorAdd; any other value
        // leaves its background unchanged.
        switch (style) {
            case 1: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryRed));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 2: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryTeal));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 3: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryYellow));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 4: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryOrange));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 5: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryGreen));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 6: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryGrey));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 7: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryPink));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
            case 8: {
                contenedorAdd.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryBlue));
                Log.i(TAG,"Color Seleccionado: " + String.valueOf(style));
                break;
            }
        }
    }

}
