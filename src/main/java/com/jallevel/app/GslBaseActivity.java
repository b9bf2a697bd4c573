package com.jallevel.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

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
}
