/*
 * Shows the league website in a WebView, with a drawer list, an options menu and a navigation view
 * that load site pages, and uploads shared screenshots of stats to the site. A shared image
 * arrives as an ACTION_SEND intent in onCreate or onNewIntent. The handler resolves a file path,
 * stores it in pendingImage and pendingUpload, and checks the session by calling the profile API
 * with the WebView's cookie. It then either starts UploadStatsTask or sends the WebView to the
 * login page. MyWebViewClient hands external sign-in pages to other apps, and when a league page
 * finishes loading after such a hand-off it restarts the pending upload. Profile checks share
 * teamId, loggedIn and cookie between the UI thread and background runnables, and UploadStatsTask
 * relies on progressDialog and cookie being set up in onCreate.
 */
package world.ebl.eblupload;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Team id read from the profile API's User object. It stays null until a profile check
     * succeeds, and while it is null every My Team entry loads the login page instead. It is
     * volatile because background runnables write it and UI handlers read it.
     */
    protected volatile String teamId;
    //Cookie management
    protected CookieManager cookieManager;
    //Save cookies
    protected String cookie;
    //check for https://league.example/api/profile if user is logged in.
    protected volatile boolean loggedIn;
    //Webview object
    protected WebView myWebView;
    //Drawer
    protected DrawerLayout drawer;

    /**
     * Created in onCreate and reused by every UploadStatsTask, which shows it before the upload
     * and dismisses it afterwards, so it must exist before any upload starts.
     */
    protected ProgressDialog progressDialog;

    static final String DEFAULT_LANGUAGE = "eng";

    static final String TESSBASE_PATH = Environment.getExternalStorageDirectory().toString();
    private static final String TESSDATA_PATH = TESSBASE_PATH + "/tessdata/";

    //ListViews
    ExpandableListView expListView;
    /**
     * Adapter over listDataHeader and listDataChild, so the positions reported by the click
     * listeners are indexes into those two collections.
     */
    ExpandableListAdapter listAdapter;
    /**
     * Group titles in drawer order. The group and child click switches in onCreate match on these
     * positions, so reordering or inserting a title means renumbering their cases.
     */
    List<String> listDataHeader;
    /**
     * Child titles for each group, keyed by group title. An empty list marks a group that
     * navigates on click instead of expanding.
     */
    HashMap<String, List<String>> listDataChild;

    /**
     * File path of a shared image waiting to be uploaded. It is kept through the login detour and
     * cleared only after an upload receives a redirect.
     */
    protected String pendingImage;
    /**
     * True from the moment a share yields a path until an upload succeeds. A failed upload leaves
     * it true, and MyWebViewClient checks it to resume the upload after an external login.
     */
    protected boolean pendingUpload;
    /**
     * Where the site redirects after a stats upload. It is reset at the start of each upload and
     * read in onPostExecute, where null means the upload failed.
     */
    protected URI redirectURI;

    /**
     * Keeps site navigation inside the WebView while sending sign-in, Telegram and profile pages
     * to other apps. It uses flogin to pick up a pending upload once the user comes back to a
     * league page.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Set when a sign-in or Telegram page is handed to another app. It is cleared on the next
         * finished league page, so a pending upload is resumed once per hand-off.
         */
        private boolean flogin;

        /**
         * Always returns true, so the WebView never follows a link on its own: matched pages leave
         * through ACTION_VIEW intents and every other URL is loaded explicitly with loadUrl. The
         * tests use contains, so a marker can appear anywhere in the URL, and they run in order,
         * so the first match wins.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Both OAuth authorization pages open in an external app, and flogin records the
            // hand-off so the return to the site can restart an upload.
            if (url.contains("https://accounts.google.com/o/oauth2/v2/auth")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                flogin=true;
            }
            else if(url.contains("https://v.enl.one/oauth/authorize")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                flogin=true;
            }
            else if(url.contains("https://web.telegram.org") || url.contains("https://t.me")){

                // Opens a Telegram resolve link for a fixed bot name rather than the clicked
                // address, so every Telegram web or t.me link leads to the same chat.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=ScoreExampleBot"));
                startActivity(intent);
                flogin=true;
            }
            else if(url.contains("https://plus.google.com/") || url.contains("https://v.enl.one/profile/")){

                // Profile pages open externally without setting flogin, so coming back from them
                // does not restart an upload.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Runs for every finished page. The upload restarts only when flogin is set, the URL
         * starts with the league site, and pendingUpload is still true.
         */
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);

            //back from an external login: continue a pending upload
            if(url.startsWith("https://league.example/") && flogin) {
                flogin=false;
                if(pendingUpload){
                    // Starts the upload 3000 ms later on the UI thread through the view's handler,
                    // reusing the path stored when the image was shared.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new UploadStatsTask().execute(pendingImage);
                        }
                    }, 3000);
                }
            }
        }
    }

    /**
     * Posts the image at the given path to the stats endpoint as multipart form data with the
     * stored cookie, then loads the page named by the response's location header. Only the first
     * path argument is read.
     */
    private class UploadStatsTask extends AsyncTask<String, Void, Void> {

        /**
         * Runs on the UI thread before the network work, so progressDialog must already have been
         * created in onCreate.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Wait a moment please");
            progressDialog.setTitle("Uploading stats");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... stats) {


            // Cleared first so that a redirect left over from an earlier upload is not taken as
            // this upload's result.
            redirectURI = null;
            File file = new File(stats[0]);
            // Returning here leaves redirectURI null, so onPostExecute reports "Upload failed" for
            // any file under the app's own data directory.
            if (isInAppDataDir(file)) {
                return null;
            }

            HttpClient httpclient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost("https://league.example/stats");


            // Sends the cookie string last stored by onCreate or by a profile check, which is how
            // the server sees the WebView's session.
            httpPost.setHeader("Cookie",cookie);

            // The boundary is built from the current time in milliseconds. The same string goes
            // into the header and into the entity builder, because the server finds the body parts
            // by the boundary the header names.
            String boundary = "-------------" + System.currentTimeMillis();

            httpPost.setHeader("Content-type", "multipart/form-data; boundary="+boundary);

            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.setBoundary(boundary);
            // The part is named stats and is always declared as image/png with the file's own
            // name, whatever format the shared image has.
            entity.addBinaryBody("stats", file, ContentType.create("image/png"), file.getName());
            HttpEntity httpEntity = entity.build();

            httpPost.setEntity(httpEntity);

            // Relaxes StrictMode to permit everything on this worker thread. The request itself
            // runs synchronously inside doInBackground.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                // The redirect keeps the post's scheme and host and takes the header value as its
                // path. For example, a location of /stats/42 gives the same scheme and host with
                // path /stats/42. A value that does not start with a slash makes the URI
                // constructor throw.
                HttpResponse response = httpclient.execute(httpPost);
                //Get Redirect URL from Header
                Header h = response.getFirstHeader("location");
                //Create the redirect URL
                redirectURI = new URI(
                        httpPost.getURI().getScheme(),
                        httpPost.getURI().getAuthority(),
                        h.getValue(),
                        null
                );
            } catch (Exception e) {
                // Failures are only printed. The null redirectURI is what tells onPostExecute that
                // the upload failed, whether the header was missing or the request threw.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. Success clears the pending state so MyWebViewClient will not
         * resend the file. Failure keeps pendingImage and pendingUpload, so a later external login
         * can still retry.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();
            if (redirectURI != null) {
                myWebView.loadUrl(redirectURI.toString());
                //Set pending upload back to false as the file was uploaded and reset image to null
                pendingUpload=false;
                pendingImage=null;
            } else {
                // This one toast covers every failure: a skipped file, a thrown request, or a
                // missing or unusable location header.
                Toast.makeText(MainActivity.this, "Upload failed", Toast.LENGTH_LONG).show();
            }
        }
    }


    // Files inside the app's own data directory are never uploaded
    private boolean isInAppDataDir(File file) {
        // Both paths are made canonical, so the prefix test compares resolved locations with ..
        // segments and symbolic links followed. The separator appended to the base keeps a sibling
        // such as pkg2 from matching a data directory ending in pkg. If either path cannot be
        // resolved, the file is treated as inside and is not uploaded.
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }

    // Links from other apps open only when they are the league's, as the manifest's filter takes them
    private boolean isLeagueUrl(Uri data) {
        // Requires the https scheme and this exact host. A link on another subdomain or over plain
        // http fails the test, and onCreate then loads the home page instead.
        return "https".equals(data.getScheme()) && "league.example".equals(data.getHost());
    }

    // Drawer menu entries
    private void prepareListData() {
        // Rebuilds both collections from scratch. Every header gets a child list, because the
        // group click listener calls size() on the list for the clicked title and would fail on a
        // missing key.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        listDataHeader.add("News");
        listDataHeader.add("Scoreboard");
        listDataHeader.add("Seasons");
        listDataHeader.add("Games");
        listDataHeader.add("Members");
        listDataHeader.add("User");
        listDataHeader.add("Calendar");
        listDataHeader.add("Forum");
        listDataHeader.add("Prime Upload");
        listDataHeader.add("Logout");

        //Scoreboard
        List<String> scoreboard = new ArrayList<String>();
        scoreboard.add("User Daily");
        scoreboard.add("User Weekly");
        scoreboard.add("User Monthly");
        scoreboard.add("Team Daily");
        scoreboard.add("Team Weekly");
        scoreboard.add("Team Monthly");



        //Season
        List<String> season = new ArrayList<String>();


        //Members -> Agents, Teams
        List<String> members = new ArrayList<String>();
        members.add("Agents");
        members.add("Teams");

        //User -> Stats, My Team
        List<String> user = new ArrayList<String>();
        user.add("Stats");
        user.add("My Team");

        // Keys come from listDataHeader by index, so they always equal the titles. The Seasons
        // group gets an empty list and so acts as a plain link.
        listDataChild.put(listDataHeader.get(0), new ArrayList<String>()); // News
        listDataChild.put(listDataHeader.get(1), scoreboard); // Scoreboard
        listDataChild.put(listDataHeader.get(2), season); // Season
        listDataChild.put(listDataHeader.get(3), new ArrayList<String>()); // Games
        listDataChild.put(listDataHeader.get(4), members); // Members
        listDataChild.put(listDataHeader.get(5), user); // User
        listDataChild.put(listDataHeader.get(6), new ArrayList<String>()); // Calendar
        listDataChild.put(listDataHeader.get(7), new ArrayList<String>()); // Forum
        listDataChild.put(listDataHeader.get(8), new ArrayList<String>()); // Prime Upload
        listDataChild.put(listDataHeader.get(9), new ArrayList<String>()); // Logout
    }

    /**
     * Builds the drawer list, toolbar, drawer and WebView, then loads the page named by the
     * intent, starts a background profile check and finally handles a shared image. The WebView
     * and cookieManager are set up before the intent handling and profile checks that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Listview
        // get the listview
        expListView = findViewById(R.id.navigationmenu);

        // preparing list data
        prepareListData();

        // The adapter works on the same list and map objects, so prepareListData must run before
        // this line.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Only groups with no children are handled here: the click is consumed by returning
            // true and mapped to a page by position. Groups with children return false, so the
            // list expands them. A childless position without a case consumes the click and does
            // nothing.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {


                boolean rv = false;
                if (listDataChild.get(
                        listDataHeader.get(groupPosition)).size() == 0
                        ) {
                    rv = true;
                    switch (groupPosition) {
                        case 0: //News

                            myWebView.loadUrl("https://news.league.example/");
                            drawer.closeDrawers();
                            break;
                        case 2: //Seasons

                            myWebView.loadUrl("https://league.example/seasons");
                            drawer.closeDrawers();
                            break;
                        case 3: //Games

                            myWebView.loadUrl("https://league.example/games");
                            drawer.closeDrawers();
                            break;
                        case 6: //Calendar

                            myWebView.loadUrl("https://league.example/calendar");
                            drawer.closeDrawers();
                            break;
                        case 7: //Forum

                            myWebView.loadUrl("https://comm.league.example/");
                            drawer.closeDrawers();
                            break;
                        case 8: //Prime Upload

                            // Posts the clipboard's first item to the stats TSV endpoint as a
                            // URL-encoded stats form field. For example, clipboard text "a b"
                            // followed by a tab and "c" becomes stats=a+b%09c. An empty clipboard
                            // or an item without text throws, the exception is swallowed, and an
                            // empty body is posted.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            String pasteData = "";
                            try {
                                pasteData = "stats=" + URLEncoder.encode(clipboard.getPrimaryClip().getItemAt(0).getText().toString(), "UTF-8");
                            } catch (Exception e) {

                            }
                            myWebView.postUrl("https://league.example/stats/tsv", pasteData.getBytes());
                            drawer.closeDrawers();
                            break;
                        case 9: //Logout
                            myWebView.loadUrl("https://league.example/logout");
                            drawer.closeDrawers();
                            break;

                    }
                }

                return rv; // Groups without children consume the click
            }
        });

        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        // Listview Group collasped listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Dispatches on the group and then on the child position. Every inner case returns, so
            // control never falls through to the next group. Known groups consume unmatched child
            // clicks, while other groups and extra User children return false.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                switch (groupPosition) {
                    case 1: //Scoreboards
                        switch (childPosition) {
                            case 0: //User Daily

                                myWebView.loadUrl("https://league.example/statsscore/userdaily");
                                drawer.closeDrawers();
                                return true;
                            case 1: //User Weekly
                                myWebView.loadUrl("https://league.example/statsscore/userweekly");
                                drawer.closeDrawers();
                                return true;
                            case 2: //User Monthly
                                myWebView.loadUrl("https://league.example/statsscore/usermonthly");
                                drawer.closeDrawers();
                                return true;
                            case 3: //Team Daily
                                myWebView.loadUrl("https://league.example/statsscore/teamdaily");
                                drawer.closeDrawers();
                                return true;
                            case 4: //Team Weekly
                                myWebView.loadUrl("https://league.example/statsscore/teamweekly");
                                drawer.closeDrawers();
                                return true;
                            case 5: //Team Monthly
                                myWebView.loadUrl("https://league.example/statsscore/teammonthly");
                                drawer.closeDrawers();
                                return true;
                            default:

                                return true;
                        }
                    case 4: //Members
                        switch (childPosition) {
                            case 0: //Agents list

                                myWebView.loadUrl("https://league.example/users");
                                drawer.closeDrawers();
                                return true;
                            case 1: //Team lists
                                myWebView.loadUrl("https://league.example/teams");
                                drawer.closeDrawers();
                                return true;
                            default:

                                return true;
                        }
                    case 5: //User
                        switch (childPosition) {
                            case 0: //Stats

                                myWebView.loadUrl("https://league.example/stats");
                                drawer.closeDrawers();
                                return true;
                            case 1: //Team profile
                                // With no cached team id, the profile API is called synchronously
                                // on the UI thread, with StrictMode relaxed to allow it, so the
                                // click waits for the response or the failure.
                                if(teamId == null) {
                                    try{
                                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                                .permitAll().build();
                                        StrictMode.setThreadPolicy(policy);
                                        loggedIn=false;
                                        HttpClient httpclient = HttpClients.createDefault();
                                        HttpGet httpGet = new HttpGet("https://league.example/api/profile");
                                        // Reads the WebView's cookie for the site just before the
                                        // request, so the check sees the current WebView session.
                                        cookie = cookieManager.getCookie("https://league.example/");
                                        httpGet.setHeader("Cookie", cookie);
                                        HttpResponse response = httpclient.execute(httpGet);

                                        // A JSON content type counts as logged in and anything
                                        // else counts as logged out. A response without that
                                        // header throws and is only logged.
                                        Header h = response.getFirstHeader("content-type");
                                        if(h.getValue().contains("application/json")){
                                            String responseBody = EntityUtils.toString(response.getEntity());
                                            JSONObject reader = new JSONObject(responseBody);
                                            JSONObject user = reader.getJSONObject("User");
                                            // Expects an object with a User member that holds
                                            // team_id. On Android, getString also turns a numeric
                                            // id into its text.
                                            teamId = user.getString("team_id");
                                            loggedIn=true;
                                        }
                                        else{
                                            //not logged in
                                            loggedIn=false;
                                        }
                                    } catch(Exception e) {
                                        Log.e("log_tag", "Error in http connection "+e.toString());
                                    }
                                }
                                // For example, a team_id of 7 loads the teams page for 7. A failed
                                // check leaves teamId null and loads the login page.
                                myWebView.loadUrl(teamId == null ? "https://league.example/login" : "https://league.example/teams/" + teamId);
                                drawer.closeDrawers();
                                return true;

                            default:

                                return false;
                        }
                    default:
                        return false;
                }
            }


        });



        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // The toggle listens to the drawer so the toolbar icon follows the drawer's state, and
        // syncState sets the icon for the current state.
        drawer.setDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Created here before any upload can start, since both ACTION_SEND paths and
        // MyWebViewClient start UploadStatsTask, which shows this dialog.
        progressDialog = new ProgressDialog(this);

        // Asks for read access to external storage. The request is asynchronous, so the share
        // handling below runs without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);

        }
        //webview
        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript and the custom client are set before any loadUrl, so the pages loaded below
        // already run scripts and report to MyWebViewClient.
        webSettings.setJavaScriptEnabled(true);
        myWebView.requestFocusFromTouch();
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient());

        //Cookies get and set
        cookieManager = CookieManager.getInstance();
        // From Lollipop on, third-party cookies are allowed per WebView. Older versions only offer
        // the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            cookieManager.setAcceptThirdPartyCookies(myWebView, true);
        }
        else
        {
            cookieManager.setAcceptCookie(true);
        }
        cookieManager.removeExpiredCookie();
        // Seeds cookie so that an upload has a value even before any profile check refreshes it.
        cookie = cookieManager.getCookie("https://league.example/");
        //end of cookies

        //Intent
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // A league link opens only with ACTION_VIEW; a league link with another action loads
        // nothing here. Every other case, including no data or a foreign link, loads the home
        // page.
        if(data != null && isLeagueUrl(data)) {
            if (Intent.ACTION_VIEW.equals(action)) {
                myWebView.loadUrl(data.toString());
            }
        }
        else{
            myWebView.loadUrl("https://league.example");
        }
        //End of intent

        //Check if ist logged in
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    loggedIn=false;
                    HttpClient httpclient = HttpClients.createDefault();
                    HttpGet httpGet = new HttpGet("https://league.example/api/profile");
                    cookie = cookieManager.getCookie("https://league.example/");
                    httpGet.setHeader("Cookie", cookie);
                    HttpResponse response = httpclient.execute(httpGet);
                    if(response.getFirstHeader("content-type").getValue().contains("application/json")){
                        String responseBody = EntityUtils.toString(response.getEntity());
                        JSONObject reader = new JSONObject(responseBody);
                        JSONObject user = reader.getJSONObject("User");
                        teamId = user.getString("team_id");
                        loggedIn=true;

                    }
                    else{
                        //not logged in
                        loggedIn=false;
                    }
                } catch(Exception e) {
                    Log.e("log_tag", "Error in http connection "+e.toString());
                }
            }
        });
        //end of check

        if(Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.d("", "URI = " + uri);
            String path = "";

            if (uri != null && "content".equals(uri.getScheme())) {
                // Content URIs are resolved through the MediaStore DATA column to a file path. If
                // the provider returns no cursor, no rows or a null value, path ends up empty or
                // null and the share is dropped below.
                Cursor cursor = getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else if (uri != null) {
                // Other schemes use the URI's own path directly, as with a file URI.
                path = uri.getPath();
            }
            // An empty or null path ends onCreate with no pending upload. Nothing else is skipped,
            // because the share block is the last step.
            if (path == null || path.isEmpty()) {
                return;
            }
            // Pending state is set before the session check, so that if the user must log in
            // through an external app, MyWebViewClient can resume this upload later.
            pendingUpload=true;
            pendingImage=path;
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
                loggedIn=false;
                HttpClient httpclient = HttpClients.createDefault();
                HttpGet httpGet = new HttpGet("https://league.example/api/profile");
                cookie = cookieManager.getCookie("https://league.example/");
                httpGet.setHeader("Cookie", cookie);
                HttpResponse response = httpclient.execute(httpGet);
                if(response.getFirstHeader("content-type").getValue().contains("application/json")){
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JSONObject reader = new JSONObject(responseBody);
                    JSONObject user = reader.getJSONObject("User");
                    teamId = user.getString("team_id");
                    loggedIn=true;

                }
                else{
                    //not logged in
                    loggedIn=false;
                }
            } catch(Exception e) {
                Log.e("log_tag", "Error in http connection "+e.toString());
            }

            // When the check fails, the upload waits: the login page is loaded, and if sign-in
            // goes through an external app, MyWebViewClient restarts the upload on return.
            if (loggedIn) {
                if (pendingUpload) {
                    new UploadStatsTask().execute(pendingImage);
                }
            } else {
                myWebView.loadUrl("https://league.example/login");
            }

        }
    }



    /**
     * Handles intents delivered to the running activity. Without a data URI the current page
     * stays, unless nothing has loaded yet, and a league ACTION_VIEW link replaces it. Unlike
     * onCreate, a foreign link is ignored instead of sending the WebView home.
     */
    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        String action = intent.getAction();
        Uri data = intent.getData();
        if (data == null) {
            if (myWebView.getUrl() == null) {
                myWebView.loadUrl("https://league.example");
            }
        } else {
            if (Intent.ACTION_VIEW.equals(action) && isLeagueUrl(data)) {
                myWebView.loadUrl(data.toString());
            }
        }

        // The same background profile refresh as in onCreate, run again for every new intent, so a
        // login completed in the meantime can fill teamId.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    loggedIn=false;
                    HttpClient httpclient = HttpClients.createDefault();
                    HttpGet httpGet = new HttpGet("https://league.example/api/profile");
                    cookie = cookieManager.getCookie("https://league.example/");
                    httpGet.setHeader("Cookie", cookie);
                    HttpResponse response = httpclient.execute(httpGet);

                    Header h = response.getFirstHeader("content-type");
                    if(h.getValue().contains("application/json")){
                        String responseBody = EntityUtils.toString(response.getEntity());
                        JSONObject reader = new JSONObject(responseBody);
                        JSONObject user =reader.getJSONObject("User");
                        teamId = user.getString("team_id");
                        loggedIn=true;
                    }
                    else{
                        //not logged in
                        loggedIn=false;
                    }
                } catch(Exception e) {
                    Log.e("log_tag", "Error in http connection "+e.toString());
                }
            }
        });

        if(Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.d("","URI = "+uri);
            String path = "";

            if (uri != null && "content".equals(uri.getScheme())) {
                Cursor cursor = this.getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else if (uri != null) {
                path = uri.getPath();
            }
            if (path == null || path.isEmpty()) {
                return;
            }
            pendingUpload=true;
            pendingImage=path;
            Log.d("","Chosen path = "+path);
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
                loggedIn=false;
                HttpClient httpclient = HttpClients.createDefault();
                HttpGet httpGet = new HttpGet("https://league.example/api/profile");
                cookie = cookieManager.getCookie("https://league.example/");
                httpGet.setHeader("Cookie", cookie);
                HttpResponse response = httpclient.execute(httpGet);
                // This check reads only the content type and does not parse the profile, so teamId
                // keeps its earlier value.
                if(response.getFirstHeader("content-type").getValue().contains("application/json")){
                    loggedIn=true;
                }
                else{
                    //not logged in
                    loggedIn=false;
                }
            } catch(Exception e) {
                Log.e("log_tag", "Error in http connection "+e.toString());
            }

            if (loggedIn) {
                if (pendingUpload) {
                    new UploadStatsTask().execute(pendingImage);
                }
            } else {
                myWebView.loadUrl("https://league.example/login");
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Maps action-bar items to pages, and any id not listed goes to the superclass, whose result
     * is returned. My Team uses only the cached teamId and makes no request, so until a profile
     * check has succeeded it opens the login page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean handled = true;

        if (id == R.id.action_news) {
            myWebView.loadUrl("https://portal.example/");
        }
        else if (id == R.id.action_settings) {
            myWebView.loadUrl("https://league.example/settings");
        }
        else if (id == R.id.action_stats) {
            myWebView.loadUrl("https://league.example/stats");
        }
        else if (id == R.id.action_myteam) {
            myWebView.loadUrl(teamId == null ? "https://league.example/login" : "https://league.example/teams/" + teamId);
        }
        else if (id == R.id.action_seasons) {
            myWebView.loadUrl("https://league.example/seasons");
        }
        else if (id == R.id.action_divisions) {
            myWebView.loadUrl("https://league.example/divisions");
        }
        else if (id == R.id.action_scoreboards) {
            myWebView.loadUrl("https://league.example/statsscore");
        }
        else if (id == R.id.action_games) {
            myWebView.loadUrl("https://league.example/games");
        }
        else if (id == R.id.action_teams) {
            myWebView.loadUrl("https://league.example/teams");
        }
        else if (id == R.id.action_agents) {
            myWebView.loadUrl("https://league.example/users");
        }
        else if (id == R.id.action_calendars) {
            myWebView.loadUrl("https://league.example/calendar");
        }
        else if (id == R.id.action_logout) {
            myWebView.loadUrl("https://league.example/logout");
        }
        else if (id == R.id.action_forum) {
            myWebView.loadUrl("https://comm.league.example/");
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Same mapping for the navigation view, except that My Team fetches the profile synchronously
     * when teamId is null. It always returns true and closes the drawer, including for ids not
     * listed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_news) {
            myWebView.loadUrl("https://portal.example/");
        }
        else if (id == R.id.action_settings) {
            myWebView.loadUrl("https://league.example/settings");
        }
        else if (id == R.id.action_stats) {
            myWebView.loadUrl("https://league.example/stats");
        }
        else if (id == R.id.action_myteam) {
            if(teamId == null ) {
                try{
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    loggedIn=false;
                    HttpClient httpclient = HttpClients.createDefault();
                    HttpGet httpGet = new HttpGet("https://league.example/api/profile");
                    cookie = cookieManager.getCookie("https://league.example/");
                    httpGet.setHeader("Cookie", cookie);
                    HttpResponse response = httpclient.execute(httpGet);

                    Header h = response.getFirstHeader("content-type");
                    if(h.getValue().contains("application/json")){
                        String responseBody = EntityUtils.toString(response.getEntity());
                        JSONObject reader = new JSONObject(responseBody);
                        JSONObject user =reader.getJSONObject("User");
                        teamId = user.getString("team_id");
                        loggedIn=true;
                    }
                    else{
                        //not logged in
                        loggedIn=false;
                    }
                } catch(Exception e) {
                    Log.e("log_tag", "Error in http connection "+e.toString());
                }
            }
            myWebView.loadUrl(teamId == null ? "https://league.example/login" : "https://league.example/teams/" + teamId);
        }
        else if (id == R.id.action_scoreboards) {
            myWebView.loadUrl("https://league.example/statsscore");
        }
        else if (id == R.id.action_games) {
            myWebView.loadUrl("https://league.example/games");
        }
        else if (id == R.id.action_teams) {
            myWebView.loadUrl("https://league.example/teams");
        }
        else if (id == R.id.action_agents) {
            myWebView.loadUrl("https://league.example/users");
        }
        else if (id == R.id.action_calendars) {
            myWebView.loadUrl("https://league.example/calendar");
        }
        else if (id == R.id.action_seasons) {
            myWebView.loadUrl("https://league.example/seasons");
        }
        else if (id == R.id.action_divisions) {
            myWebView.loadUrl("https://league.example/divisions");
        }
        else if (id == R.id.action_logout) {
            myWebView.loadUrl("https://league.example/logout");
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first walks the WebView history. Only when no history is left does it ask before
     * finishing the activity, and No just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        if (myWebView.canGoBack()){
            myWebView.goBack();}
        else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exit!")
                    .setMessage("Are you sure you want to close?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }
}
