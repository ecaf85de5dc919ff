package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The comments under one post: a list inside a list row, so it is as tall as all its rows.
 */
public class CommentListView extends ListView {
	public CommentListView(Context context) {
		super(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
