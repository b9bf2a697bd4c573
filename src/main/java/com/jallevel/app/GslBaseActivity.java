package com.jallevel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class GslBaseActivity extends AppCompatActivity{
   private VrCustomProgress pb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The progress helper is created once per activity and reused. Each call opens a new dialog
     * in place of the one still shown.
     */
    protected void showProgress() {
        if (pb == null) {
            pb = new VrCustomProgress(this);
        }
        pb.showProgress(this);
    }
    /**
     * Safe to call before showProgress ever ran; only the dialog from the latest show is
     * dismissed.
     */
    protected void hideProgress(){
        if(pb!=null) {
            pb.hideProgress();
        }
    }

    /**
     * Hides the progress and tells the user that the download was not saved.
     */
    protected void downloadFailed() {
        hideProgress();
        Toast.makeText(getApplicationContext(), getString(R.string.gls_download_error), Toast.LENGTH_LONG).show();
    }

    /**
     * The named file in the folder. A server-chosen name that leads outside it, such as "../x",
     * is refused with an IOException; the separator suffix also rejects a sibling like "gslx".
     */
    protected static File fileInside(File folder, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Opens a link to a site other than the app's server or the given start page in the browser,
     * so only the app's own pages reach the JavaScript bridge; true when it did.
     */
    protected boolean openedOutside(String url, String startPage) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || host.equals(Uri.parse(getString(R.string.gsl_base_url)).getHost())
                || host.equals(Uri.parse(startPage).getHost())) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.fillInStackTrace();
        }
        return true;
    }
}
