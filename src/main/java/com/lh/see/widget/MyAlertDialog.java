/*
 * A small centered dialog with a title, a message and a column of buttons added at run time. Views
 * are looked up in the constructor, so setTitle, setMsg and addAction can be called before show.
 * Each button runs its listener and then closes the dialog. showAlert builds a one-button alert
 * whose empty listener just closes it.
 */
package com.lh.see.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lh.see.R;
import com.lh.see.utils.Util;

public class MyAlertDialog extends Dialog {

	private TextView mTVTitle;
	private TextView mTVMsg;
	private LinearLayout mBTNPanel;
	private Context mctx;
	
	public static void showAlert(Context ctx, String title, String msg){
		
		MyAlertDialog dlg = new MyAlertDialog(ctx);
		dlg.setTitle(title);
		dlg.setMsg(msg);
		dlg.addAction("确定", new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
			}
		});
		dlg.show();
	}
	
	public MyAlertDialog(Context ctx){
		super(ctx);
		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mctx = ctx;
		initUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		initWindow();
	}
	
	public void initWindow(){
		
		Window dlgWindow = getWindow();

		dlgWindow.setGravity(Gravity.CENTER);
	}
	
	private void initUI(){
		setContentView(R.layout.dlg_alert);

		mTVTitle = (TextView)findViewById(R.id.da_title);
		mTVMsg = (TextView)findViewById(R.id.da_msg);
		mBTNPanel = (LinearLayout)findViewById(R.id.da_btnpanel);
	}
	
	/**
	 * Overloads Dialog.setTitle(CharSequence); a String argument picks this version, which writes
	 * the layout's own title view because the window title bar is removed.
	 */
	public void setTitle(String title){
		mTVTitle.setText(title);
	}
	
	public void setMsg(String msg){
		mTVMsg.setText(msg);
	}
	
	public void addAction(String name, final View.OnClickListener listener){
		
		Button btn = new Button(getContext());
		btn.setText(name);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The caller's listener runs first, then the dialog closes whatever the listener
				// did.
				listener.onClick(v);
				MyAlertDialog.this.dismiss();
			}
		});
		
		btn.setBackgroundResource(R.drawable.rectangle_button);
		
		LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each button is full width, 40dp high with a 10dp gap below, with sizes passed through
		// Util.dip2px.
		lpl.height = Util.dip2px(mctx, 40);
		lpl.bottomMargin = Util.dip2px(mctx, 10);
		mBTNPanel.addView(btn, lpl);
		
	}

}
