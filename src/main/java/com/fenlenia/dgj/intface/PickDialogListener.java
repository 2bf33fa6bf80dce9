package com.fenlenia.dgj.intface;

public interface PickDialogListener
{
	public void onListItemClick(int index, String addr, String name);
	public void onCancel();
}
