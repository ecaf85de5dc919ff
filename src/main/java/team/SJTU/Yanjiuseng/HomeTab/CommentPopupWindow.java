/*
 * Shows one image, loaded from a URL, in a full-screen popup over a translucent dark backdrop. The
 * image is sized to 70% of the screen's width and height. Every touch on the content view is
 * consumed, and lifting a finger outside the image's bounds dismisses the popup.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;

import team.SJTU.Yanjiuseng.R;

public class CommentPopupWindow extends PopupWindow {
	private Activity ctx;
	private View commentView;

	public CommentPopupWindow(Activity context,String url) {
		super(context);
		this.commentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.circle_item_image, null);
		setContentView(commentView);
		
		//Defining image size
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		int screen_width = wm.getDefaultDisplay().getWidth(); 
		int screen_height = wm.getDefaultDisplay().getHeight(); 
		Log.v("debug","width "+screen_width);
		Log.v("debug","height "+screen_height);
		// Integer math: a 1080x1920 display gives a 756x1344 image. The cast changes nothing
		// because the division is already integer division.
		screen_width = (int)(screen_width*7/10);
		screen_height = (int)(screen_height*7/10);
		ImageView img = (ImageView)commentView.findViewById(R.id.zoomin_img);
		ViewGroup.LayoutParams lp = img.getLayoutParams();
		lp.width = screen_width;
		lp.height = screen_height;
		img.setLayoutParams(lp);
		
		//download the image 
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(url, img);

		// The popup itself fills the screen, so the backdrop covers everything and touches
		// anywhere reach the listener below.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		//make background translucent or it will be black background
		ColorDrawable dw = new ColorDrawable(0xb0000000);  
	    setBackgroundDrawable(dw);  
		
		commentView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// dismiss popupwindows
				
				int top = commentView.findViewById(R.id.zoomin_img).getTop();
		        int bottom = commentView.findViewById(R.id.zoomin_img).getBottom();
		        int left = commentView.findViewById(R.id.zoomin_img).getLeft();
		        int right = commentView.findViewById(R.id.zoomin_img).getRight();
		        Log.v("debug", "top "+top+" bottom "+bottom+" left "+left+" right "+right);
		        int x = (int)event.getX();
		        int y = (int)event.getY();
		        Log.v("debug", "x "+x+" y "+y);
		        
				// Only the release is checked, so presses and moves never dismiss. A release
				// inside the image's left, top, right and bottom edges keeps the popup open.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom || x < left || x > right) {
						CommentPopupWindow.this.dismiss();
					}
				}
				// Returning true consumes every event, including those that land inside the image.
				return true;
			}
		});
	}
}
