package world.ebl.eblupload;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import league.LeagueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

// The start: does the host's part, as Android would, and no more (named so that `mvn test` skips it).
// mvn -q test -Dtest=Start [-Dview=URL | -Dshare=FILE] [-Dsession=VALUE]
// starts the league stand-in, launches MainActivity with the launcher intent, a link or a shared
// image (as the WebView's login would have left the session's cookie), lets the upload's task
// finish, then prints the page that the WebView shows and the title of any dialog that is open.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        LeagueServer.start();
        if (System.getProperty("session") != null) {
            MainActivityTest.logIn(System.getProperty("session"));
        }
        Intent intent = MainActivityTest.LAUNCHER;
        if (System.getProperty("view") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("view")));
        } else if (System.getProperty("share") != null) {
            intent = MainActivityTest.share(Uri.fromFile(new File(System.getProperty("share")).getAbsoluteFile()));
        }
        MainActivity activity = MainActivityTest.launch(intent).get();
        MainActivityTest.finishTasks();

        System.out.println("Page: " + MainActivityTest.page(activity));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                TextView title = dialog.findViewById(R.id.alertTitle);
                System.out.println("Dialog: " + (title != null ? title.getText() : shadowOf(dialog).getTitle()));
            }
        }
    }
}
