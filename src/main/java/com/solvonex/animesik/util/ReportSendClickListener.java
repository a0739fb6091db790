package com.solvonex.animesik.util;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.solvonex.animesik.activity.BaseMediaActivity;

/**
 * Click listener that captures the report dialog's widgets and report target when it is
 * constructed. On click it passes all of them, plus the clicked view, to
 * DialogUtils.onReportSendClicked.
 */
public final class ReportSendClickListener implements View.OnClickListener {
    public final RadioButton radioButton1;
    public final RadioButton radioButton2;
    public final RadioButton radioButton3;
    public final RadioButton radioButton4;
    public final RadioButton radioButton5;
    public final RadioButton radioButton6;
    public final RadioButton radioButton7;
    public final Dialog dialog;
    public final BaseMediaActivity activity;
    public final EditText editText;
    /**
     * type, reportId and commentsOrChatType are fixed at construction; a click with different values
     * needs a new listener.
     */
    public final int type;
    public final String reportId;
    public final int commentsOrChatType;
    public final ResponseCallback callback;

    public ReportSendClickListener(RadioButton radioButton1, RadioButton radioButton2, RadioButton radioButton3, RadioButton radioButton4, RadioButton radioButton5, RadioButton radioButton6, RadioButton radioButton7, Dialog dialog, BaseMediaActivity activity, EditText editText, int type, String reportId, int commentsOrChatType, ResponseCallback callback) {
        this.radioButton1 = radioButton1;
        this.radioButton2 = radioButton2;
        this.radioButton3 = radioButton3;
        this.radioButton4 = radioButton4;
        this.radioButton5 = radioButton5;
        this.radioButton6 = radioButton6;
        this.radioButton7 = radioButton7;
        this.dialog = dialog;
        this.activity = activity;
        this.editText = editText;
        this.type = type;
        this.reportId = reportId;
        this.commentsOrChatType = commentsOrChatType;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DialogUtils.onReportSendClicked(this.radioButton1, this.radioButton2, this.radioButton3, this.radioButton4, this.radioButton5, this.radioButton6, this.radioButton7, this.dialog, this.activity, this.editText, this.type, this.reportId, this.commentsOrChatType, this.callback, view);
    }
}
