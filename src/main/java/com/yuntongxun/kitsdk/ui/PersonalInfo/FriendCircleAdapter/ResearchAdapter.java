/*
 * Binds research directions to rows with two texts: the parent direction, shown only where the
 * model says so, and the child direction on every row.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel.ResearchModel;

import java.util.ArrayList;

/**
 * Rows of a person's research directions: the child direction, with its parent direction shown on
 * the first row of each parent only.
 */
public class ResearchAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ResearchModel> list;

	public ResearchAdapter(Context mContext, ArrayList<ResearchModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are reused, so every bind sets both texts and the visibility again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.kit_research_item, null);
		}
		TextView major4 = (TextView) convertView.findViewById(R.id.research_major4);
		TextView major5 = (TextView) convertView.findViewById(R.id.research_major5);
		ResearchModel model = list.get(position);
		// GONE rather than INVISIBLE, so rows without the parent text take no space for it.
		major4.setVisibility(model.isMajor4Show() ? View.VISIBLE : View.GONE);
		// The text is set even when hidden, so a recycled row never keeps a previous row's parent
		// direction.
		major4.setText(model.getMajor4());
		major5.setText(model.getMajor5());
		return convertView;
	}
}
