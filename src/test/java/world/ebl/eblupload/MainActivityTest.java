/*
 * Robolectric tests that launch MainActivity from launcher, link and share intents, then drive its
 * drawer list, toolbar and navigation menus, WebView client and back handling. They check which
 * page the WebView shows and what the league server stored. A shadow records postUrl calls, and a
 * content provider answers content URIs with a file path. Each test starts the server in @Before,
 * which runs it once per JVM, and plants the session cookie to log in. After a launch or new
 * intent, finishTasks drains the background work and the main looper before any assertion.
 */
package world.ebl.eblupload;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

import league.LeagueServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowPostingWebView.class)
public class MainActivityTest {

    // Robolectric's WebView shadow does not record postUrl
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Only the latest postUrl call is kept, since each call overwrites both fields; they stay
         * null until the first call.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    // A gallery's media provider: the DATA column of content://gallery.test/?path=P is P; no path, no row
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the caller's projection, and addRow throws unless
            // the one-value row matches, so these tests pass only if the app asks for a single
            // column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Without a path the cursor is empty, which is how the unreadable-image test gives the
            // app a content URI it cannot turn into a file.
            if (uri.getQueryParameter("path") != null) {
                cursor.addRow(new Object[] {uri.getQueryParameter("path")});
            }
            return cursor;
        }

        /**
         * Only query matters; the other overrides return inert values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Start also launches with this intent when no link or file is given.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One server serves every test in the JVM, so its uploads list grows across tests. Tests
     * compare sizes before and after, or look files up by id, and never rely on an absolute count.
     */
    LeagueServer league;

    @Before
    public void startLeague() throws Exception {
        league = LeagueServer.start();
    }

    // As the WebView's login leaves it: session 3f9a1c is team 12 in stubs/sessions.properties
    static void logIn(String session) {
        // Only the cookie store for the league origin is set; no page is loaded.
        CookieManager.getInstance().setCookie("https://league.example/", LeagueServer.COOKIE + "=" + session);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned controller
        // holds a resumed, visible activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String page(MainActivity activity) {
        // getLastLoadedUrl follows loadUrl calls only, so pages sent by postUrl are read from
        // ShadowPostingWebView instead.
        return shadowOf(activity.myWebView).getLastLoadedUrl();
    }

    // The profile check and the upload task run on AsyncTask's serial executor, then the main looper
    static void finishTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this empty task
        // completes, every task queued before it has finished. Idling the main looper then runs
        // whatever those tasks posted back.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent share(Uri image) {
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
    }

    File screenshot(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), ("\u0089PNG\r\n" + name + System.nanoTime()).getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    void assertUploaded(File file, MainActivity activity) throws Exception {
        String page = page(activity);
        // Passing page as the message shows the actual URL when the prefix check fails.
        assertTrue(page, page.startsWith("https://league.example/stats/"));
        // For a page ending in stats/4 the id is 4, and the server counts ids from 1, so the file
        // is uploads.get(3). A non-numeric tail throws NumberFormatException.
        int id = Integer.parseInt(page.substring("https://league.example/stats/".length()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), league.uploads.get(id - 1));
    }

    // Robolectric draws no frames: run the drawer's closing animation frame by frame
    void assertDrawerClosed(MainActivity activity, int gravity) {
        // Sixty 16 ms frames give about 0.96 s of simulated time, and computeScroll advances the
        // drawer one step per frame. The assertion assumes the close finishes within that time.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawer.computeScroll();
        }
        assertFalse(activity.drawer.isDrawerOpen(gravity));
    }

    @Test
    public void launchShowsTheLeagueAndAsksForStorage() throws Exception {
        MainActivity activity = launch(LAUNCHER).get();
        // Draining the tasks lets the profile check finish, so loggedIn and teamId reflect a
        // launch with no session cookie.
        finishTasks();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("EBL Upload", toolbar.getTitle().toString());
        // Robolectric records the storage permission request as a started-for-result intent with
        // the request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("https://league.example", page(activity));
        assertFalse(activity.loggedIn);
        assertNull(activity.teamId);
    }

    @Test
    public void launchWithASessionLearnsTheTeamId() throws Exception {
        logIn("3f9a1c");
        // Blocking the serial executor makes the activity's profile check queue behind this task.
        // Reading loggedIn before the release shows that launch did not wait for the network.
        Semaphore slowNetwork = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(slowNetwork::acquireUninterruptibly);
        MainActivity activity = launch(LAUNCHER).get();
        boolean answeredBeforeTheScreen = activity.loggedIn;
        // Releasing before asserting keeps a failure from leaving the shared executor blocked for
        // later tests.
        slowNetwork.release();
        assertFalse(answeredBeforeTheScreen);
        finishTasks();
        assertTrue(activity.loggedIn);
        shadowOf(activity).clickMenuItem(R.id.action_myteam);
        assertEquals("https://league.example/teams/12", page(activity));
    }

    @Test
    public void leagueLinkOpensOnAColdStartAndWhileRunning() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://league.example/games/7"));
        // The manifest must send league links to MainActivity as singleTask. A link that arrives
        // while it runs then reaches the existing activity as a new intent, which newIntent
        // simulates.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

        ActivityController<MainActivity> app = launch(link);
        assertEquals("https://league.example/games/7", page(app.get()));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://league.example/calendar")));
        assertEquals("https://league.example/calendar", page(app.get()));

        // another site's link, sent straight to the activity
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")).setClass(app.get(), MainActivity.class);
        // A non-league link leaves a running activity on its current page, and on a cold start the
        // home page is shown.
        app.newIntent(other);
        assertEquals("https://league.example/calendar", page(app.get()));
        assertEquals("https://league.example", page(launch(other).get()));
    }

    @Test
    public void drawerListGroupsAndChildrenLoadTheirPages() {
        MainActivity activity = launch(LAUNCHER).get();
        // Opening without animation and idling lets the list lay out its rows, so getChildAt(0)
        // exists.
        activity.drawer.openDrawer(GravityCompat.END, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News", ((TextView) activity.expListView.getChildAt(0)).getText().toString());
        // performItemClick takes a flat position and an id. With every group collapsed, position 3
        // is the fourth group and the id equals getGroupId.
        activity.expListView.performItemClick(null, 3, 3); // Games: no children
        assertEquals("https://league.example/games", page(activity));
        assertDrawerClosed(activity, GravityCompat.END);

        activity.expListView.performItemClick(null, 1, 1); // Scoreboard expands
        assertTrue(activity.expListView.isGroupExpanded(1));
        // Once group 1 is expanded, positions 2 to 5 are its children, so position 5 is child 3,
        // and 3 is also its getChildId.
        activity.expListView.performItemClick(null, 5, 3); // its fourth child
        assertEquals("https://league.example/statsscore/teamdaily", page(activity));
    }

    @Test
    public void drawerMyTeamFetchesTheTeamIdWhenUnknown() throws Exception {
        MainActivity activity = launch(LAUNCHER).get();
        finishTasks();
        assertNull(activity.teamId);
        logIn("3f9a1c");
        // Nothing is expanded, so the User group sits at position 5. Expanding it puts its
        // children at 6 and 7, and 7 is child 1, My Team. The session is set after the launch-time
        // check, so the team id has to be fetched on this click.
        activity.expListView.performItemClick(null, 5, 5); // User expands
        activity.expListView.performItemClick(null, 7, 1); // My Team
        assertEquals("https://league.example/teams/12", page(activity));
    }

    @Test
    public void primeUploadPostsTheClipboard() {
        MainActivity activity = launch(LAUNCHER).get();
        ShadowPostingWebView webView = Shadow.extract(activity.myWebView);
        // With nothing expanded, position 8 is the ninth group. With an empty clipboard the posted
        // body is zero bytes.
        activity.expListView.performItemClick(null, 8, 8);
        assertEquals("https://league.example/stats/tsv", webView.postedUrl);
        assertEquals(0, webView.postedData.length);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("stats", "Agent\tAP\nme 1&2"));
        activity.expListView.performItemClick(null, 8, 8);
        // The clipboard text is form-encoded under the field stats: the tab becomes %09, the
        // newline %0A, the space +, and the ampersand %26.
        assertEquals("stats=Agent%09AP%0Ame+1%262", new String(webView.postedData, StandardCharsets.UTF_8));
    }

    @Test
    public void toolbarMenuItemsLoadTheirPages() {
        MainActivity activity = launch(LAUNCHER).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The count covers every item in the toolbar's menu, so adding or removing one changes it.
        assertEquals(13, toolbar.getMenu().size());
        toolbar.getMenu().performIdentifierAction(R.id.action_forum, 0);
        assertEquals("https://comm.league.example/", page(activity));
    }

    @Test
    public void navigationItemsLoadTheirPagesAndCloseTheDrawer() throws Exception {
        MainActivity activity = launch(LAUNCHER).get();
        finishTasks();
        logIn("3f9a1c");
        // Opening the drawer first is what lets the menu action be seen closing it.
        activity.drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.action_myteam, 0);
        assertEquals("https://league.example/teams/12", page(activity));
        assertDrawerClosed(activity, GravityCompat.START);
    }

    @Test
    public void sharedScreenshotIsUploadedOnAColdStartAndWhileRunning() throws Exception {
        logIn("3f9a1c");
        File shot = screenshot("shot.png");
        // The upload runs in the background after a cold start, so finishTasks must come before
        // the page is read.
        ActivityController<MainActivity> app = launch(share(Uri.fromFile(shot)));
        finishTasks();
        assertUploaded(shot, app.get());

        // The content URI carries the file's path in its query. Gallery returns that path as the
        // single column, and the test expects the app to upload the file it names.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        File second = screenshot("second.png");
        app.newIntent(share(Uri.parse("content://gallery.test/?path=" + Uri.encode(second.getPath()))));
        finishTasks();
        assertUploaded(second, app.get());
        // After a successful upload nothing is pending and the progress dialog is no longer
        // showing.
        assertFalse(app.get().pendingUpload);
        assertFalse(app.get().progressDialog.isShowing());
    }

    @Test
    public void shareWithoutASessionOpensTheLoginAndKeepsTheUpload() throws Exception {
        // The count is taken first because the server's list keeps uploads from earlier tests.
        int uploads = league.uploads.size();
        ActivityController<MainActivity> app = launch(LAUNCHER);
        // The share reaches an already running activity that has no session cookie.
        app.newIntent(share(Uri.fromFile(screenshot("shot.png"))));
        finishTasks();
        assertEquals("https://league.example/login", page(app.get()));
        assertTrue(app.get().pendingUpload);
        assertEquals(uploads, league.uploads.size());
    }

    @Test
    public void shareWithoutAReadableImageIsIgnored() throws Exception {
        logIn("3f9a1c");
        // A text share has no stream extra, so nothing is uploaded and the home page stays.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "stats");
        ActivityController<MainActivity> app = launch(text);
        assertEquals("https://league.example", page(app.get()));

        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // This URI has no path parameter, so Gallery returns an empty cursor and no upload is kept
        // pending.
        app.newIntent(share(Uri.parse("content://gallery.test/")));
        finishTasks();
        assertFalse(app.get().pendingUpload);
        assertEquals("https://league.example", page(app.get()));
    }

    @Test
    public void fileInTheAppsDataDirectoryIsNotSent() throws Exception {
        logIn("3f9a1c");
        // The file lies inside the app's own data directory, and the test expects it to be
        // refused: neither the upload count nor the page changes.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shot.png");
        Files.write(own.toPath(), new byte[] {1, 2, 3});
        int uploads = league.uploads.size();
        MainActivity activity = launch(share(Uri.fromFile(own))).get();
        finishTasks();
        assertEquals(uploads, league.uploads.size());
        assertEquals("https://league.example", page(activity));
    }

    @Test
    public void pendingUploadIsSentAfterAnExternalLogin() throws Exception {
        File shot = screenshot("shot.png");
        ActivityController<MainActivity> app = launch(share(Uri.fromFile(shot)));
        MainActivity activity = app.get();
        WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();
        // The share is made with no session, and the WebView is then sent to an external OAuth
        // page. The cookie appears only afterwards, as the external login would leave it.
        client.shouldOverrideUrlLoading(activity.myWebView, "https://v.enl.one/oauth/authorize?client_id=league");

        logIn("3f9a1c");
        String back = "https://league.example/auth/enl?code=1";
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        client.onPageFinished(activity.myWebView, back);
        // Three seconds of looper time let delayed main-thread callbacks posted after the page
        // finishes run before the background upload is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        finishTasks();
        assertUploaded(shot, activity);
    }

    @Test
    public void webViewLinksOpenOutsideOrInside() {
        MainActivity activity = launch(LAUNCHER).get();
        shadowOf(activity).clearNextStartedActivities();
        WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();

        String signIn = "https://accounts.google.com/o/oauth2/v2/auth?client_id=league";
        // A sign-in page is handed to another app: the client returns true and starts an activity
        // for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, signIn));
        assertEquals(signIn, shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(activity.myWebView, "https://t.me/ScoreExampleBot");
        // A bot link is rewritten to the Telegram app's scheme, with the bot's name as the domain.
        assertEquals("tg://resolve?domain=ScoreExampleBot", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(activity.myWebView, "https://v.enl.one/profile/agent");
        assertEquals("https://v.enl.one/profile/agent", shadowOf(activity).getNextStartedActivity().getDataString());

        // League pages stay inside: no activity starts and the WebView loads the link itself.
        client.shouldOverrideUrlLoading(activity.myWebView, "https://league.example/teams/3");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://league.example/teams/3", page(activity));
    }

    @Test
    public void backGoesBackThenAsksToExit() {
        MainActivity activity = launch(LAUNCHER).get();
        // Two history entries let the first back press step back once in the WebView.
        shadowOf(activity.myWebView).pushEntryToHistory("https://league.example");
        shadowOf(activity.myWebView).pushEntryToHistory("https://league.example/games");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());

        // The second press is expected to show the exit confirmation. Clicking its positive button
        // and idling the looper lets the activity finish.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit!", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
