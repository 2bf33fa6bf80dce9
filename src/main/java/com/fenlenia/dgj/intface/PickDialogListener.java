/*
 * Callback for a pick dialog: an item chosen, or cancellation.
 */
package com.fenlenia.dgj.intface;

public interface PickDialogListener
{
	public void onListItemClick(int index, String content, String id);
	public void onCancel();
}
