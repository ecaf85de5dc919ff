/*
 * Turns a list of AcademicModel posts into feed rows, each showing URL-decoded text, upload time,
 * the uploader's name and avatar, like and comment counts, up to nine pictures or one shared link,
 * and a nested comment list. getView reuses row views through a ViewHolder stored as the view's
 * tag, so each bind has to set every view's visibility, text and listener again or values from an
 * earlier row stay on screen. Every user action is handed to the HomeFragment: liking, commenting,
 * collecting, transferring, viewing images and jumping to a person or topic. The commentAdapter
 * field holds only the comment adapter built by the latest getView call, and updateCommentAdapter
 * refreshes that one.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.AcademicModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.CommentListView;
import team.SJTU.Yanjiuseng.HomeTab.HomeFragment;
import team.SJTU.Yanjiuseng.R;

public class MainListViewAdapter extends BaseAdapter{
	 private Context context;
	 private LayoutInflater inflater;
	 /**
	  * The list passed to the constructor is stored by reference, so changes the fragment makes to
	  * it show up once notifyDataSetChanged redraws the rows.
	  */
	 private ArrayList<AcademicModel> modelList;
	 private ImageLoader imageLoader;
	 private HomeFragment frag;
	 /**
	  * Reassigned on every getView call, so after a bind it points at the holder of the row bound
	  * last; nothing else reads it.
	  */
	 ViewHolder viewHolder;
	 /**
	  * Set by each getView call to the adapter of the row it bound, or to null when that row's
	  * post has no comment list.
	  */
	 private CommentListViewAdapter commentAdapter;
	
    public MainListViewAdapter(Context context,HomeFragment frag, ArrayList<AcademicModel> list){
    	this.context=context;
    	this.modelList=list;
    	this.frag=frag;
    	inflater=LayoutInflater.from(context);
    	imageLoader=ImageLoader.getInstance();
    }
    
    /**
     * Refreshes only the comment adapter of the row bound last; the comment lists of other visible
     * rows change only when getView rebinds them.
     */
    public void updateCommentAdapter()
    {
    	if(commentAdapter!=null)
    		commentAdapter.notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {		
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {	
		return modelList.get(position);
	}

	@Override
	public long getItemId(int position) {	
		// Uses the position as the id, so ids are not stable when posts are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A null convertView means no recycled row is available: inflate a new one and look up
		// each child once; otherwise reuse the holder saved in the tag.
		if(convertView==null){//create ViewHolder object to quickly locate the view
			
		  viewHolder=new ViewHolder();
		  convertView=inflater.inflate(R.layout.listview_main_item,null);
		  viewHolder.tv_shareLink=(TextView)convertView.findViewById(R.id.tv_shareLink);
		  viewHolder.uploaderName_tv=(TextView)convertView.findViewById(R.id.uploaderName);
		  viewHolder.content_tv=(TextView)convertView.findViewById(R.id.content);
		  viewHolder.time_tv=(TextView)convertView.findViewById(R.id.tv_time);
		  viewHolder.image_iv=(ImageView)convertView.findViewById(R.id.uploaderImage);
		  viewHolder.mListView=(CommentListView) convertView.findViewById(R.id.lv_item_listView);
		  viewHolder.praiseBtn=(ImageView)convertView.findViewById(R.id.praiseImage);
		  viewHolder.praiseCnt_tv=(TextView) convertView.findViewById(R.id.praiseCnt);
		  viewHolder.commentBtn=(Button)convertView.findViewById(R.id.commentBtn);
		  viewHolder.commentCnt_tv=(TextView) convertView.findViewById(R.id.commentCnt);
		  viewHolder.dynamicimg1=(ImageView)convertView.findViewById(R.id.circleImg1);
		  viewHolder.dynamicimg2=(ImageView)convertView.findViewById(R.id.circleImg2);
		  viewHolder.dynamicimg3=(ImageView)convertView.findViewById(R.id.circleImg3);
		  viewHolder.dynamicimg4=(ImageView)convertView.findViewById(R.id.circleImg4);
		  viewHolder.dynamicimg5=(ImageView)convertView.findViewById(R.id.circleImg5);
		  viewHolder.dynamicimg6=(ImageView)convertView.findViewById(R.id.circleImg6);
		  viewHolder.dynamicimg7=(ImageView)convertView.findViewById(R.id.circleImg7);
		  viewHolder.dynamicimg8=(ImageView)convertView.findViewById(R.id.circleImg8);
		  viewHolder.dynamicimg9=(ImageView)convertView.findViewById(R.id.circleImg9);
		  viewHolder.link_img=(ImageView)convertView.findViewById(R.id.linkImg);
		  viewHolder.linkContent_tv=(TextView)convertView.findViewById(R.id.link_tv);
		  viewHolder.collect_tv=(TextView)convertView.findViewById(R.id.tv_collect);
		  viewHolder.transfer_tv=(TextView)convertView.findViewById(R.id.tv_transfer);
		  // Storing the holder as the tag is what lets the else branch skip the findViewById
		  // lookups on recycled rows.
		  convertView.setTag(viewHolder);
		}
		else
		viewHolder=(ViewHolder)convertView.getTag();
		
		//setting content
		String content=modelList.get(position).getContent();//URLEncoder encode此字符串
		// Content is stored URL-encoded. An empty string hides the text view, so a recycled row
		// does not keep the previous post's text.
		if(content.equals("")){
			viewHolder.content_tv.setVisibility(View.GONE);
		}
		else {
			viewHolder.content_tv.setVisibility(View.VISIBLE);
			try {//decode字符串
				String temp = URLDecoder.decode(content, "UTF-8");
				viewHolder.content_tv.setText(temp);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		//setting the upload time
		viewHolder.time_tv.setText(modelList.get(position).getUploadTime());
		String uploaderName=null;
		// Uploader type "0" marks a post by a person with a personModel. The name falls back to
		// the nickname when it is null or empty; other types show getAdmin() as text with a fixed
		// drawable.
		if(modelList.get(position).getUploaderType().equals("0")){
			uploaderName=modelList.get(position).getUploaderModel().getName();//set the uploader name
			if(uploaderName==null||uploaderName.equals("")){
				String nickname=modelList.get(position).getUploaderModel().getNickname();
				uploaderName=nickname;
			}
			//setting avatar
			String phoneNum=modelList.get(position).getUploaderModel().getPhone();
			String targetUrl=frag.getResources().getString(R.string.webSite);
			// The avatar is fetched by phone number from the webSite resource string plus a fixed
			// path, so the same URL always stands for that user's current picture.
			String headPicHead =targetUrl+"/appcontroller/getUserHeadPicByPhone?phone="+phoneNum;
			imageLoader.displayImage(headPicHead,viewHolder.image_iv, new SimpleImageLoadingListener(){
				// Each display call gets its own listener, so cacheFound describes only this one
				// avatar request.
				boolean cacheFound;
				
				@Override
				public void onLoadingStarted(String imageUri, View view) 
				{
				// Looks for the URI in the memory cache first and falls back to the disk cache
				// only on a miss; a disk entry counts only if its file still exists.
				List<String> l = MemoryCacheUtils.findCacheKeysForImageUri(imageUri,ImageLoader.getInstance().getMemoryCache());
				cacheFound = !l.isEmpty();
				if (!cacheFound)
				{
				File cacheFile = DiskCacheUtils.findInCache(imageUri,ImageLoader.getInstance().getDiskCache());
				if (cacheFile != null)
				{
				cacheFound = cacheFile.exists();
				}
				}
				}
				
				// When the avatar was served from a cache, both cache entries are removed and the
				// image is requested again from the network. The second displayImage call has no
				// listener, so this refresh happens only once per bind and does not repeat.
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					//a cached avatar may be stale, so drop it and load it again
					if(cacheFound)
					{
						MemoryCacheUtils.removeFromCache(imageUri,ImageLoader.getInstance().getMemoryCache());
				        DiskCacheUtils.removeFromCache(imageUri,ImageLoader.getInstance().getDiskCache());
						ImageLoader.getInstance().displayImage(imageUri, (ImageView)view);
					}
				}
			});
			
		}
		else{
			uploaderName=(modelList.get(position).getAdmin()).toString();
			// Cancelling any pending avatar load on a recycled view keeps a person's late-arriving
			// avatar from replacing the admin drawable.
			imageLoader.cancelDisplayTask(viewHolder.image_iv);
			viewHolder.image_iv.setImageResource(R.drawable.admin);
		}
		viewHolder.uploaderName_tv.setText(uploaderName);
		
		// The listeners read modelList at click time using the captured final position, so they
		// use whatever post sits at that index when the click happens.
		if(modelList.get(position).getUploaderType().equals("0")){
			viewHolder.uploaderName_tv.setOnClickListener(new OnClickListener(){
				
				public void onClick(View v) {
					personModel uploader=modelList.get(position).getUploaderModel();
					frag.jumpToFriendCircle(uploader.getNickname(), uploader.getPhone(), uploader.getName(), uploader.getID());
				}		
			});
			
			viewHolder.image_iv.setOnClickListener(new OnClickListener(){
				
				public void onClick(View v) {
					personModel uploader=modelList.get(position).getUploaderModel();
					frag.jumpToFriendCircle(uploader.getNickname(), uploader.getPhone(), uploader.getName(), uploader.getID());
				}		
			});
		}else{
			// For non-person uploaders the name and avatar are made non-clickable, because there
			// is no personModel to open.
			viewHolder.uploaderName_tv.setClickable(false);
			viewHolder.image_iv.setClickable(false);
		}
		
		//setting the number of praise one has received
		String praiseCnt=modelList.get(position).getLikes();
		// A like count of "0" is shown as blank text instead of a zero.
		if(!praiseCnt.equals("0")){
		  viewHolder.praiseCnt_tv.setText(praiseCnt);
		}
		else
			viewHolder.praiseCnt_tv.setText("");
		
		//setting the number of comments one has received
		if(modelList.get(position).getCommentsList()!=null)
		  viewHolder.commentCnt_tv.setText("" + modelList.get(position).getCommentsList().size());
		else
		  viewHolder.commentCnt_tv.setText("");
		
		//setting praiseImg
		if(modelList.get(position).getAlreadyLiked().equals("0")){
		  // getAlreadyLiked "0" picks this icon; any other value picks the green heart.
		  viewHolder.praiseBtn.setImageResource(R.drawable.friendactivity_comment_likeicon_pressed);
		}else{
	      viewHolder.praiseBtn.setImageResource(R.drawable.greenheart);
		}
		//click praise image
		viewHolder.praiseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//check if this person you have already liked or not
				// The reply handler redraws the list on success, and the icon follows
				// getAlreadyLiked.
				if(modelList.get(position).getAlreadyLiked().equals("0")){
				  String circleID=modelList.get(position).getId();
				  // A post that is not yet liked sends "1" through likeSomeone; otherwise
				  // dislikeSomeone sends "0". Both pass the position and the post id.
				  frag.likeSomeone(position, circleID, "1");
				}
				else{
					String circleID=modelList.get(position).getId();
				    frag.dislikeSomeone(position, circleID, "0");
				}
			}
		});
		
		//click comment button
		viewHolder.commentBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only the position is passed, and the fragment looks up the post itself.
				frag.showCommentDialog(position);
			}
		});
		
		// Only posts of type "1" get collect and transfer actions. Collect sends the post's link
		// id, while transfer sends the row position.
		if(modelList.get(position).getType().equals("1")){
			viewHolder.collect_tv.setVisibility(View.VISIBLE);
			viewHolder.collect_tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					frag.collect(modelList.get(position).getLink_ID());
				}
			});
			
			viewHolder.transfer_tv.setVisibility(View.VISIBLE);
			viewHolder.transfer_tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					frag.transfer(position);
				}
			});
		}else{
			viewHolder.collect_tv.setVisibility(View.GONE);
			viewHolder.transfer_tv.setVisibility(View.GONE);
		}
		
		
		// Every picture slot and the link views are hidden before the post type is checked, so a
		// recycled row never shows a previous post's images or link.
		viewHolder.dynamicimg1.setVisibility(View.GONE);
		viewHolder.dynamicimg2.setVisibility(View.GONE);
		viewHolder.dynamicimg3.setVisibility(View.GONE);
		viewHolder.dynamicimg4.setVisibility(View.GONE);
		viewHolder.dynamicimg5.setVisibility(View.GONE);
		viewHolder.dynamicimg6.setVisibility(View.GONE);
		viewHolder.dynamicimg7.setVisibility(View.GONE);
		viewHolder.dynamicimg8.setVisibility(View.GONE);
		viewHolder.dynamicimg9.setVisibility(View.GONE);
		
		viewHolder.link_img.setVisibility(View.GONE);
		viewHolder.linkContent_tv.setVisibility(View.GONE);
		// A non-null picture array marks a picture post; a null array marks a link post, which
		// uses the else branch below. The local imageLoader is the same singleton as the field.
		if(modelList.get(position).getPicArray()!=null){
			
		viewHolder.tv_shareLink.setVisibility(View.GONE);
		ImageLoader imageLoader=ImageLoader.getInstance();
		
		int picArraySize=modelList.get(position).getPicArray().size();
		// With n pictures, slots 1 to min(n, 9) become visible in order. For example, 4 pictures
		// fill slots 1 to 4 while 5 to 9 stay gone, and pictures past the ninth are not shown.
		if(picArraySize>=1){
		viewHolder.dynamicimg1.setVisibility(View.VISIBLE);
		imageLoader.displayImage(modelList.get(position).getPicArray().get(0), viewHolder.dynamicimg1);
		viewHolder.dynamicimg1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				frag.imageView(modelList.get(position).getPicArray().get(0));
			}
			
		});
	  }
		
		if(picArraySize>=2){
			viewHolder.dynamicimg2.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(1), viewHolder.dynamicimg2);
			viewHolder.dynamicimg2.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(1));
				}
				
			});
		  }
		
		if(picArraySize>=3){
			viewHolder.dynamicimg3.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(2), viewHolder.dynamicimg3);
			viewHolder.dynamicimg3.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(2));
				}
				
			});
		  }
		
		if(picArraySize>=4){
			viewHolder.dynamicimg4.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(3), viewHolder.dynamicimg4);
			viewHolder.dynamicimg4.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(3));
				}
				
			});
		  }
		
		if(picArraySize>=5){
			viewHolder.dynamicimg5.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(4), viewHolder.dynamicimg5);
			viewHolder.dynamicimg5.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(4));
				}
				
			});
		  }
		
		if(picArraySize>=6){
			viewHolder.dynamicimg6.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(5), viewHolder.dynamicimg6);
			viewHolder.dynamicimg6.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(5));
				}
				
			});
		  }
		
		if(picArraySize>=7){
			viewHolder.dynamicimg7.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(6), viewHolder.dynamicimg7);
			viewHolder.dynamicimg7.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(6));
				}
				
			});
		  }
		if(picArraySize>=8){
			viewHolder.dynamicimg8.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(7), viewHolder.dynamicimg8);
			viewHolder.dynamicimg8.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(7));
				}
				
			});
		  }
		if(picArraySize>=9){
			viewHolder.dynamicimg9.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getPicArray().get(8), viewHolder.dynamicimg9);
			viewHolder.dynamicimg9.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					frag.imageView(modelList.get(position).getPicArray().get(8));
				}
				
			});
		  }
		}else
		{
			 // Link posts show the share label, the link thumbnail and the decoded link text;
			 // tapping the thumbnail opens it in the fragment's image viewer.
			 viewHolder.tv_shareLink.setVisibility(View.VISIBLE);		
			 viewHolder.link_img.setVisibility(View.VISIBLE);
		    this.imageLoader.displayImage(modelList.get(position).getLink_Image(), viewHolder.link_img);
		    viewHolder.link_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				frag.imageView(modelList.get(position).getLink_Image());
			}
		});
		    
		viewHolder.linkContent_tv.setVisibility(View.VISIBLE);
		try {
			// The link text is URL-encoded like the post content and is decoded the same way with
			// UTF-8.
			String temp = URLDecoder.decode(modelList.get(position).getLink_Content(), "UTF-8");
			viewHolder.linkContent_tv.setText(temp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	    
		viewHolder.linkContent_tv.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String link=modelList.get(position).getLink_Link();
				//#后面跟的即为topicID
				if(link.startsWith("#")){
					// A link starting with "#" names a topic: "#42" opens topic content with id
					// "42" inside the app.
					String topicID = link.substring(1);
					frag.jumpToTopicContent(topicID);
				}else{
					if(!link.startsWith("http://") && !link.startsWith("https://")){
						link="http://"+modelList.get(position).getLink_Link();
					}
					Uri uri = Uri.parse(link);
					// ACTION_VIEW is started from the fragment, so the system picks an app that
					// can open the URI.
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					frag.startActivity(it);
				}
			}
			
		});
		}
		// A new comment adapter is built on every bind and kept in the field, which is why
		// updateCommentAdapter reaches only the row bound last.
		if(modelList.get(position).getCommentsList()!=null){
		  viewHolder.mListView.setVisibility(View.VISIBLE);
		  commentAdapter=new CommentListViewAdapter(context, modelList.get(position).getCommentsList(),frag,null,position);
		  viewHolder.mListView.setAdapter(commentAdapter);
		}
		else{
		  // Setting a null adapter detaches the previous post's comments from a recycled row's
		  // nested list.
		  commentAdapter=null;
		  viewHolder.mListView.setAdapter(commentAdapter);
		}
		return convertView;
		
	}
	
	  /**
	   * Holds the child views looked up once per inflated row; the fields are reached only through
	   * getView's holder instances.
	   */
	  final static class ViewHolder
	   {//the views that need to be reused
		  private TextView tv_shareLink;
		  private TextView uploaderName_tv;
		  private TextView time_tv;
		  private TextView content_tv;
		  private ImageView image_iv;
		  private CommentListView mListView;
		  private ImageView praiseBtn;
		  private TextView praiseCnt_tv;
		  private Button commentBtn;
		  private TextView commentCnt_tv;
		  private ImageView dynamicimg1;
		  private ImageView dynamicimg2;
		  private ImageView dynamicimg3;
		  private ImageView dynamicimg4;
		  private ImageView dynamicimg5;
		  private ImageView dynamicimg6;
		  private ImageView dynamicimg7;
		  private ImageView dynamicimg8;
		  private ImageView dynamicimg9;
		  private ImageView link_img;
		  private TextView linkContent_tv;
		  private TextView collect_tv;
		  private TextView transfer_tv;
	   }

}
