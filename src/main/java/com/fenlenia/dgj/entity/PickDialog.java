/*
 * Shows a titled list dialog whose rows are the value under a chosen key in each map. A row click
 * closes the dialog and hands the listener the row's position, that value and the map's "id"
 * value; cancelling calls the listener's onCancel instead. The list view starts with no adapter,
 * so initListViewData must be called to fill it.
 */
package com.fenlenia.dgj.entity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.intface.PickDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 列表选择对话框：显示每项中key对应的文字，点击后回传序号、文字和id
 */
public class PickDialog extends Dialog {

	private String key;
	private PickDialogListener listener;
	private ListView lv_pick;
	/**
	 * Read by the click handler and replaced by the list given to initListViewData, so positions
	 * match the rows shown.
	 */
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	public PickDialog(Context context, String title, String key, PickDialogListener listener) {
		super(context, R.style.CustomProgressDialog);
		this.key = key;
		this.listener = listener;
		setContentView(R.layout.pick_dialog);
		((TextView) findViewById(R.id.tv_pick_title)).setText(title);
		lv_pick = (ListView) findViewById(R.id.lv_pick);
		lv_pick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> item = items.get(position);
				// Dismissing does not fire the cancel listener, so a pick reaches the listener
				// through onListItemClick only.
				dismiss();
				// String.valueOf turns a missing key into the text "null" rather than a null
				// reference.
				PickDialog.this.listener.onListItemClick(position, String.valueOf(item.get(PickDialog.this.key)),
						String.valueOf(item.get("id")));
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PickDialog.this.listener.onCancel();
			}
		});
	}

	/** 填充列表 */
	public void initListViewData(List<HashMap<String, Object>> list) {
		items = list;
		List<String> names = new ArrayList<String>();
		for (HashMap<String, Object> item : list) {
			names.add(String.valueOf(item.get(key)));
		}
		lv_pick.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, names));
	}
}
