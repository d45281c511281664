/*
 * Unlock screen: shows the device code from Payment, checks a typed activation code through
 * Payment.active, and shows two payment-code images in a PaycodeDialog. The images are read at
 * creation from files drm1 and drm2 in the WDBInstaller directory. Their combined MD5 must be
 * accepted by WDB.DRM_is_payimg_good before either is decoded. Otherwise both bitmaps stay null
 * and the dialog shows its error text instead of an image.
 */
package com.lh.see;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lh.see.wdb.Payment;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.widget.MyAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class PayActivity extends Activity implements View.OnClickListener{

	private TextView mTVDevCode;
	private EditText mETActCode;
	
	/**
	 * True only when both image files were read and their digest was accepted; decides whether the
	 * bitmaps are decoded.
	 */
	private boolean mdrmok;
	// drm bitmap
	private Bitmap mBMPDrm1;
	private Bitmap mBMPDrm2;
	
	public static void startActivity(Activity activity) {
		Intent it = new Intent(activity,PayActivity.class);
		activity.startActivity(it);
	}
	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		initUI();
		initDrmBitmap();
	}
	
	private void initUI(){
		setContentView(R.layout.act_pay);
		mTVDevCode = (TextView)findViewById(R.id.p_tx_devcode);
		
		mETActCode = (EditText)findViewById(R.id.p_edit_actcode);
		
		
		findViewById(R.id.p_btn_active).setOnClickListener(this);
		findViewById(R.id.p_btn_cancel).setOnClickListener(this);
		findViewById(R.id.p_btn_free).setOnClickListener(this);
		findViewById(R.id.p_btn_weixin).setOnClickListener(this);
		findViewById(R.id.p_btn_zhifubao).setOnClickListener(this);
		
		mTVDevCode.setText("您的机器码为："+Payment.getDevCode(this));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.p_btn_active:
			onBtnActive();
			break;
		case R.id.p_btn_cancel:
			onBtnCancel();
			break;
		case R.id.p_btn_free:
			onBtnFree();
			break;
		case R.id.p_btn_weixin:
			onBtnWeixin();
			break;
		case R.id.p_btn_zhifubao:
			onBtnZhifubao();
			break;
		default:
			break;
		}
	}
	
	private void onBtnWeixin(){
		showPaycodeImg(0);
	}
	
	private void onBtnZhifubao(){
		showPaycodeImg(1);
	}
	/**
	 * 0 picks the drm1 bitmap and any other value drm2; the bitmap may be null, which
	 * PaycodeDialog handles.
	 */
	private void showPaycodeImg(int d){
		Bitmap bmp = d==0?mBMPDrm1:mBMPDrm2;
		PaycodeDialog dlg = new PaycodeDialog(this, bmp);
		dlg.show();
	}
	private void onBtnCancel(){
		finish();
		mBMPDrm1 = null;
		mBMPDrm2 = null;
		
	}
	
	private void onBtnFree(){
		showFreeHelpDialog(this);
	}
	
	/**
	 * Only input of exactly 6 characters reaches Payment.active, parsed as an int, so "012345" is
	 * passed as 12345. On success the dialog's button closes the activity; on failure the user
	 * stays to retry.
	 */
	private void onBtnActive(){
		String scode = mETActCode.getText().toString();
		if(scode==null || scode.equals("") || scode.length()!=6){
			MyAlertDialog.showAlert(this, "提示", "请输入6位激活码后再点击激活按钮！");
		}else{
			if(Payment.active(Integer.parseInt(scode),this)){
				final MyAlertDialog mDlg = new MyAlertDialog(this);
				mDlg.setTitle("感谢！");
				mDlg.setMsg("激活成功，感谢您购买本软件！请及时备份学习记录，否则若您不小心清空了本程序的数据，将会丢失您的学习记录和购买记录！购买记录可联系客服恢复购买状态，客服电话/微信：10000000000");
				mDlg.addAction("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				mDlg.show();
			}else{
				MyAlertDialog.showAlert(this, "提示", "激活码错误，请输入正确的激活码！");
			}
		}
	}
	
	/**
	 * Static and taking any Context so other screens can show the same instructions without
	 * opening this activity.
	 */
	public static void showFreeHelpDialog(Context a){
		MyAlertDialog.showAlert(a,"免费获取激活码的方法", 
		"对本软件速记学习界面进行截图，然后发朋友圈，配文字\"发现一款很棒的背单词软件，小英背单词，墙裂推荐！\"。"+
		"发朋友圈不能仅对自己可见也不能仅对分组可见，需保留一小时以上再截图，发朋友圈后将朋友圈截图和机器码发给客服（微信：10000000000）即可免费获得激活码。"
		+ "(机器码查看及激活码输入请点击\"更多\"界面中的\"点击解锁\"查看)");
	}
	
	///@end of activict, the follow is about Paycode(DRM) ========================================
	private void initDrmBitmap(){
		// Both files are joined drm1 first and hashed as one block, so changing either file, or
		// their order, changes the digest that is checked.
		byte[] raw1 = getDrmImgRaw(0);
		byte[] raw2 = getDrmImgRaw(1);
		
		// Reset first so that a missing file leaves the check failed.
		mdrmok = false;
		if(raw1 != null && raw2 != null){
			byte[] merge = new byte[raw1.length + raw2.length];
			System.arraycopy(raw1, 0, merge, 0, raw1.length);
			System.arraycopy(raw2, 0, merge, raw1.length, raw2.length);
			mdrmok = WDB.DRM_is_payimg_good(getMd5(merge));
		}
		if(mdrmok){
			mBMPDrm1 = BitmapFactory.decodeByteArray(raw1, 0, raw1.length);
			mBMPDrm2 = BitmapFactory.decodeByteArray(raw2, 0, raw2.length);
		}else{
			mBMPDrm1 = null;
			mBMPDrm2 = null;
		}
	}
	/**
	 * Reads the whole file into memory in 4096-byte chunks. Any exception, such as a missing file,
	 * is swallowed and null is returned, which initDrmBitmap treats as a failed check.
	 */
	private byte[] getDrmImgRaw(int i){
		byte[] result = null;
		
		String fname = null;
		if(i==0){
			fname = WDBInstaller.getWDBdir(this)+"drm1";
		}else{
			fname = WDBInstaller.getWDBdir(this)+"drm2";
		}
		try {
			InputStream inputStream=new FileInputStream(fname);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int len = 0;  
            byte[] buffer = new byte[4096];

            while ((len=inputStream.read(buffer)) != -1) {  
                bos.write(buffer, 0, len);  
            } 						
            
            result = bos.toByteArray();  
            bos.close();
            inputStream.close();
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Lowercase hex of the digest, two characters per byte, so 32 characters for MD5's 16 bytes.
	 * Masking before shifting handles negative bytes: 0xa5 (-91) gives 0xa0 >> 4 = 10 → 'a', then
	 * 0x05 → '5'.
	 */
	private String getMd5(byte[] b){
		String result = "";
		char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		try{
			MessageDigest md=MessageDigest.getInstance("MD5");
			md.update(b);
			byte[] bs = md.digest();
			for(byte t:bs){
				result += hexDigits[(t&0xf0)>>4];
				result += hexDigits[(t&0x0f)];
			}
		}catch(Exception e){
		}
		return result;
	}
	public class PaycodeDialog extends Dialog {
		private Bitmap mBmpCode;
		private Context mctx;
		public PaycodeDialog(Context context, Bitmap code) {
			super(context);
			mctx = context;
			mBmpCode = code;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setCancelable(true);
			// Must precede setContentView in initUI, since Android rejects window features
			// requested after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			initUI();
			initWindow();
		}

		/**
		 * Sizes the dialog to 90% of the display, truncated by the int cast; 1080x1920 gives
		 * 972x1728.
		 */
		public void initWindow() {
			Window w = getWindow();
			WindowManager.LayoutParams wlp = w.getAttributes();
			w.setGravity(Gravity.CENTER);
			Display d = getWindow().getWindowManager().getDefaultDisplay();
			wlp.width = (int) (d.getWidth() * 0.9);
			wlp.height = (int) (d.getHeight() * 0.9);
			w.setAttributes(wlp);
		}

		private void initUI() {
			setContentView(R.layout.dlg_paycode);
			ImageView iv = (ImageView)findViewById(R.id.pc_iv_paycode);
			TextView tx = (TextView)findViewById(R.id.pc_tx_errorinfo);
			// A null bitmap means the image check failed, so the error text replaces the image.
			if(mBmpCode == null){
				iv.setImageBitmap(null);
				iv.setVisibility(View.GONE);
				tx.setVisibility(View.VISIBLE);
				
			}else{
				iv.setImageBitmap(mBmpCode);
				iv.setVisibility(View.VISIBLE);
				tx.setVisibility(View.GONE);
			}
			findViewById(R.id.pc_btn_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}
