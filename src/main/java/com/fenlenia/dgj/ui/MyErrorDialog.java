/*
 * Shows a title-less dialog built from the error_dialog layout, filling its two text views with
 * the title and content given to the constructor. The constructor stores both strings and both
 * listeners before calling setCustomDialog, because that method reads those fields when it
 * inflates and binds the views. Each button passes its own label text to its listener and then
 * dismisses the dialog.
 */
package com.fenlenia.dgj.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;

public class MyErrorDialog extends Dialog {

	TextView tv_title;
	TextView tv_context;
	
	Button btn_no;
	Button btn_ok;
	
	private String tilte;
	private String content;
	
	public MyErrorDialog(Context context , String tilte , String content , OnCustomDialogListener dissDialogListener , OnShureDialogListener shureDialogListener )
	{
		
		super(context);
		// Must run before any content is set, because window features cannot be requested after
		// setContentView, which setCustomDialog calls later in this constructor.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.tilte = tilte;
		this.content = content;
		this.dissDialogListener = dissDialogListener;
		
		this.shureDialogListener = shureDialogListener;
		
		setCustomDialog();
	}

	private OnCustomDialogListener dissDialogListener;

	public interface OnCustomDialogListener
	{
		public void canel(String canel);

	}
	
	private OnShureDialogListener shureDialogListener;
	
	public interface OnShureDialogListener
	{
		public void ok(String ok);

	}
	
	/*
	 * 自定义Dialog的布局
	 */
	protected void setCustomDialog()
	{
		View mView = LayoutInflater.from( getContext() ).inflate(R.layout.error_dialog , null );
		tv_title = (TextView)mView.findViewById(R.id.tv_error_title);
		tv_context = (TextView)mView.findViewById(R.id.tv_error_context);
		
		btn_no = (Button)mView.findViewById(R.id.btn_error_no);
		btn_ok = (Button)mView.findViewById(R.id.btn_error_ok);
		tv_title.setText(tilte);
		tv_context.setText(content);
		// Cancel goes to dissDialogListener and OK goes to shureDialogListener; both are called
		// without a null check, so each listener must be non-null if its button can be pressed.
		btn_no.setOnClickListener(noclickListener);
		
		btn_ok.setOnClickListener(clickListener);
		
		super.setContentView(mView);
	}
	
	private android.view.View.OnClickListener noclickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dissDialogListener.canel(String.valueOf(btn_no.getText()));
			MyErrorDialog.this.dismiss();
		}
	};
	
	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			shureDialogListener.ok(String.valueOf(btn_ok.getText()));
			MyErrorDialog.this.dismiss();

		}
	};
}
