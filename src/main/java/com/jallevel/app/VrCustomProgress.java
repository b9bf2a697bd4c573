/*
 * Shows and hides a transparent, non-cancelable progress spinner dialog; the dialog field holds
 * the one currently shown, so hideProgress dismisses exactly that one.
 */
package com.jallevel.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

public class VrCustomProgress {

    public  Dialog m_Dialog ;
    public static VrCustomProgress s_m_oCShowProgress ;
    /**
     * Static, so each constructor call replaces it; getInstance builds its one shared instance
     * with whatever context was stored last.
     */
    public static Context m_Context;

    public VrCustomProgress(Context context) {
        m_Context = context;
    }

    public static VrCustomProgress getInstance() {
        if (s_m_oCShowProgress == null)
            s_m_oCShowProgress = new VrCustomProgress(m_Context);
        return s_m_oCShowProgress;
    }    


    /**
     * Builds a new non-cancelable, transparent dialog on each call, dismissing any dialog still
     * shown first.
     */
    public void  showProgress(Context context)
    {
        hideProgress();
        m_Dialog = new Dialog(context);
        m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Dialog.setContentView(R.layout.custom_progress);
        m_Dialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE) ;
        m_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_Dialog.setCancelable(false);
        m_Dialog.setCanceledOnTouchOutside(false);
        m_Dialog.show();
    }


    /**
     * Does nothing when no dialog is up; clearing the field stops a second call, or the leading
     * call in showProgress, from dismissing twice.
     */
    public void hideProgress()
    {
        if(m_Dialog != null)
        {
            m_Dialog.dismiss();
            m_Dialog = null;
        }
    }

}
