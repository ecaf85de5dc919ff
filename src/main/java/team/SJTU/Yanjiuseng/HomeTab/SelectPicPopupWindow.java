package team.SJTU.Yanjiuseng.HomeTab;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import team.SJTU.Yanjiuseng.R;

/**
 * Bottom menu to pick a picture: take a photo or choose one from the album. Both items go to the
 * caller's listener, which dismisses the window; the cancel item only closes it.
 */
public class SelectPicPopupWindow extends PopupWindow {
	private View menuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		menuView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.select_pic_popup_window, null);
		menuView.findViewById(R.id.item_popupwindows_camera).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
