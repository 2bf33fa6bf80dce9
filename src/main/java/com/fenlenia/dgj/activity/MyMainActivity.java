/*
 * Bottom-tab host that swaps four fragments in one container as the radio group's selection
 * changes. Each fragment is created on its first visit and after that is only hidden and shown, so
 * a tab keeps its state when the user comes back to it.
 */
package com.fenlenia.dgj.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.fenlenia.dgj.fragment.HomeFragment;
import com.fenlenia.dgj.fragment.LianxirenFragment;
import com.fenlenia.dgj.fragment.MessageFragment;
import com.fenlenia.dgj.fragment.MyCenterFragment;

/**
 * 主界面：首页、消息、联系人、我的 四个标签
 */
public class MyMainActivity extends FragmentActivity {

	private RadioGroup rg_tabs;
	private Fragment[] fragments = new Fragment[4];
	/**
	 * Stays -1 until the first tab is shown, so nothing is hidden on the first switch.
	 */
	private int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		rg_tabs = (RadioGroup) findViewById(R.id.rg_tabs);
		rg_tabs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The tab index is the checked button's position among the group's children. The
				// buttons must therefore be direct children, in the same order as createFragment's
				// cases.
				showTab(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// Fires the listener above, so the home page is built through showTab like any other tab.
		rg_tabs.check(R.id.rb_tab_home);
	}

	/** 切换到第index个标签 */
	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentTab >= 0 && fragments[currentTab] != null) {
			ft.hide(fragments[currentTab]);
		}
		// Example: tabs 0, then 2, then 0 give: add tab 0; hide 0 and add 2; hide 2 and show the
		// existing 0.
		if (fragments[index] == null) {
			fragments[index] = createFragment(index);
			if (fragments[index] != null) {
				ft.add(R.id.fl_content, fragments[index]);
			}
		} else {
			ft.show(fragments[index]);
		}
		ft.commit();
		currentTab = index;
	}

	/** 各标签的页面 */
	private Fragment createFragment(int index) {
		switch (index) {
		case 0:
			return new HomeFragment();
		case 1:
			return new MessageFragment();
		case 2:
			return new LianxirenFragment();
		case 3:
			return new MyCenterFragment();
		default:
			return null;
		}
	}
}
