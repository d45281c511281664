/*
 * Lets the user edit the note that WDB stores for one word id, with a live length counter against
 * a 500-character limit. The note is read once in the constructor and shown in the edit box. It is
 * written back through WDB only when OK is pressed with at most 500 characters; cancel throws away
 * the edits.
 */
package com.lh.see.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lh.see.R;
import com.lh.see.wdb.WDB;

public class EditCommentDialog extends Dialog {

	private Context mctx;
	private String mComment;
	private short mwid;
	private EditText mETcmt;
	private TextView mTVLimit;
	
	public EditCommentDialog(Context ctx, short wid){
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mctx = ctx;
		mwid = wid;
		mComment = WDB.Comment_getComment(mwid);
		initUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initWindow();
	}
	
	public void initWindow(){
		
		Window dlgWindow = getWindow();
		WindowManager.LayoutParams lpl = dlgWindow.getAttributes();

		dlgWindow.setGravity(Gravity.CENTER);
		
		Display d = dlgWindow.getWindowManager().getDefaultDisplay();
		// The window takes 85% of the display's width and height.
		lpl.width = (int)(d.getWidth() * 0.85);
		lpl.height = (int)(d.getHeight() * 0.85);
		
		dlgWindow.setAttributes(lpl);
	}
	
	private void initUI(){
		setContentView(R.layout.dlg_editcmt);


		mTVLimit = (TextView)findViewById(R.id.ecmtdlg_tx_limit);
		// Sets the counter for the loaded note; the watcher below refreshes it after every edit,
		// so a 120-character note shows "120/500字".
		mTVLimit.setText(mComment.length()+"/500字");
		
		mETcmt = (EditText)findViewById(R.id.ecmtdlg_edit_cmt);
		mETcmt.setText(mComment);
		mETcmt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mTVLimit.setText(mETcmt.getText().toString().length()+"/500字");
			}
		});
		
		findViewById(R.id.ecmtdlg_btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String cmt = mETcmt.getText().toString();
				// The limit counts String.length, which is UTF-16 units. At 501 a toast shows the
				// count, nothing is saved and the dialog stays open.
				if( cmt.length() > 500 ){
					Toast.makeText(mctx, "笔记不能超过500字，当前字数为"+cmt.length()+"字", Toast.LENGTH_SHORT).show();
					return;
				}

				WDB.Comment_setComment(mwid, cmt);
				
				Toast.makeText(mctx, "已修改笔记", Toast.LENGTH_SHORT).show();
				
				EditCommentDialog.this.dismiss();
				
			}
		});
		
		findViewById(R.id.ecmtdlg_btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditCommentDialog.this.dismiss();
			}
		});
	}
}
