package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the EaseMob chat SDK's EMGroupManager; not the real SDK. In memory: each group's
 * members, to which an accepted application adds the applicant.
 */
public class EMGroupManager {
	private static final EMGroupManager INSTANCE = new EMGroupManager();
	private final Map<String, List<String>> members = new HashMap<String, List<String>>();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	/** Groups are only ever in memory, so there is nothing to load. */
	public void loadAllGroups() {
	}

	public void acceptApplication(String applicant, String groupId) throws EaseMobException {
		EMChatManager.getInstance().checkLoggedIn();
		List<String> list = getGroupMembers(groupId);
		if (!list.contains(applicant)) {
			list.add(applicant);
		}
	}

	public List<String> getGroupMembers(String groupId) {
		synchronized (members) {
			List<String> list = members.get(groupId);
			if (list == null) {
				list = Collections.synchronizedList(new ArrayList<String>());
				members.put(groupId, list);
			}
			return list;
		}
	}

	void clear() {
		synchronized (members) {
			members.clear();
		}
	}
}
