package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {
    @Test
    public void theFunctionMenuListOpensAndDeletesAFinishedDownload() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            ActivityController<OperaMainActivity> c = AppStart.launch();
            OperaMainActivity main = c.get();
            DownloadItem3 task = DownloadsJobTest.download(c,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            AppStart.openMenu(main);
            main.findViewById(R.id.function_menu_downloads_button).performClick();
            AppStart.idle();
            View list = main.getDownloadsFragment().getView();
            // The finished download's row shows its size and its open button.
            android.widget.TextView size = (android.widget.TextView) DownloadsJobTest.findById(list, R.id.label_file_size);
            assertTrue(size.isShown());
            assertEquals("27 B", size.getText().toString());
            // It stands apart from the date it follows.
            assertTrue(size.getLeft() > DownloadsJobTest.findById(list, R.id.label_create_time).getRight());
            View open = DownloadsJobTest.findById(list, R.id.open_button);
            assertTrue(open.isShown() && open.getHeight() > 0);
            open.performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("content", opened.getData().getScheme());

            ((View) open.getParent()).performLongClick();
            View delete = list.findViewById(R.id.delete_button);
            assertTrue(delete.isShown() && delete.getHeight() > 0);
            delete.performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.delete_local_files).performClick();
            confirm.findViewById(R.id.opera_dialog_button_positive).performClick();
            AppStart.idle();
            assertEquals(0, DownloadTaskManager.getInstance().getTasks().size());
            assertFalse(task.getFile().exists());
        } finally {
            server.stop(0);
        }
    }
}
