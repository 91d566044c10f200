/*
 * Confirmation dialog whose text and two buttons the caller fills in after construction. The
 * constructor sets the layout first, because every setter looks its view up by id in that layout.
 * Each button gets its label and its click handler together through one private helper.
 */
package com.solrelix.otherpage;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrelix.easypark.R;

/**
 * 确认对话框：一段提示文字和确定、取消两个按钮
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, int themeResId) {
		super(context, themeResId);
		setContentView(R.layout.dialog_confirm);
	}

	public void setDlgContextText(String text) {
		((TextView) findViewById(R.id.dlg_text)).setText(text);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(R.id.dlg_positive, text, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(R.id.dlg_negative, text, listener);
	}

	private void setButton(int id, String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		button.setText(text);
		button.setOnClickListener(listener);
	}
}
