/*
 * Orders SortModel entries by their sortLetters string, putting every entry whose letters equal
 * "#" after all the others.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel>{

	@Override
	public int compare(SortModel lhs, SortModel rhs) {
		// "#" entries sort after all letters
		if (rhs.getSortLetters().equals("#") && lhs.getSortLetters().equals("#")) {
			return 0;
		}else if (rhs.getSortLetters().equals("#")) {
			return -1;
		}else if (lhs.getSortLetters().equals("#")) {
			return 1;
		}else {
			// For example, "A" sorts before "B" here, because String.compareTo compares characters
			// in order.
			return lhs.getSortLetters().compareTo(rhs.getSortLetters());
		}
	}

}
