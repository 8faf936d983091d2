/*
 * A dialog whose content is the dialog_progress layout. getProgressBar looks up its progressBar
 * view on every call. Builder only keeps a Context and creates a plain new dialog from it, with
 * nothing else to configure.
 */
package com.jalmerio.common.utils.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.iqinbao.android.commonpay.R;

/**
 * 带水平进度条的加载窗口
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_progress);
    }

    public ProgressBar getProgressBar() {
        return findViewById(R.id.progressBar);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public MyProgressDialog create() {
            return new MyProgressDialog(context);
        }
    }
}
