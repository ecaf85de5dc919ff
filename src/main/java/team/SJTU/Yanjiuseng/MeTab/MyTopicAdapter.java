/*
 * Binds a list of the user's own topics to list rows, showing uploader name and avatar (or an
 * anonymous placeholder), time, comment count, URL-decoded title and body, and up to nine
 * pictures. Each row is inflated once and then recycled, with its child views kept in a ViewHolder
 * stored as the view's tag. Every bind replaces the click listeners so they capture the current
 * position. Row taps, edit, delete, picture taps and the footer on the last row are forwarded to
 * the MyTopic fragment, mostly with the topic id read from the list at click time.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicModel;
import team.SJTU.Yanjiuseng.R;

/**
 * 《我》->"我的帖子"
 */
public class MyTopicAdapter extends BaseAdapter {

    /**
     * Used only to get the LayoutInflater that builds new rows.
     */
    private Context mContext;
    /**
     * Backing rows, held by reference; getCount, getItem, getView and every click handler read
     * this same object, so it must be non-null before the list view asks for its count.
     */
    private ArrayList<TopicModel> list = null;
    /**
     * Receives every user action from the rows and also supplies the resources that hold the site
     * address for avatar URLs.
     */
    private MyTopic fragment;
    /**
     * Holder of the row being bound; it is reassigned at the start of each getView, so its value
     * only means something during that call.
     */
    private ViewHolder viewHolder = null;
    /**
     * Shared Universal Image Loader instance used for avatars; thumbnails later use a local
     * variable pointing at the same instance.
     */
    private ImageLoader imageLoader;

    public MyTopicAdapter(Context mContext, ArrayList<TopicModel> list, MyTopic frag) {
        this.mContext = mContext;
        this.list = list;
        this.fragment = frag;
        imageLoader = ImageLoader.getInstance();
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
        // The position doubles as the id, so ids follow list order and shift when rows are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        if (view == null) {
            // A new holder is built only for a freshly inflated row; recycled rows get theirs back
            // from the tag.
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.my_topic_list_item, null);
            viewHolder.content_rl = (RelativeLayout) view.findViewById(R.id.clickable_area);
            viewHolder.edit_tv = (TextView) view.findViewById(R.id.edit_topic_tv);
            viewHolder.delete_tv = (TextView) view.findViewById(R.id.delete_topic_tv);
            viewHolder.uploader_img = (ImageView) view.findViewById(R.id.faceBtn);
            viewHolder.uploader_name = (TextView) view.findViewById(R.id.topic_uploader_name);
            viewHolder.time = (TextView) view.findViewById(R.id.topic_time);
            viewHolder.commentNum = (TextView) view.findViewById(R.id.commentnum);
            viewHolder.topic_content = (TextView) view.findViewById(R.id.topic_content_tv);
            viewHolder.topic_title = (TextView) view.findViewById(R.id.topic_title_tv);
            this.viewHolder.topic_img_ll1 = (LinearLayout) view.findViewById(R.id.topic_img_ll1);
            this.viewHolder.topic_img_ll2 = (LinearLayout) view.findViewById(R.id.topic_img_ll2);
            this.viewHolder.topic_img_ll3 = (LinearLayout) view.findViewById(R.id.topic_img_ll3);
            this.viewHolder.topic_img1 = (ImageView) view.findViewById(R.id.circleImg1);
            this.viewHolder.topic_img2 = (ImageView) view.findViewById(R.id.circleImg2);
            this.viewHolder.topic_img3 = (ImageView) view.findViewById(R.id.circleImg3);
            this.viewHolder.topic_img4 = (ImageView) view.findViewById(R.id.circleImg4);
            this.viewHolder.topic_img5 = (ImageView) view.findViewById(R.id.circleImg5);
            this.viewHolder.topic_img6 = (ImageView) view.findViewById(R.id.circleImg6);
            this.viewHolder.topic_img7 = (ImageView) view.findViewById(R.id.circleImg7);
            this.viewHolder.topic_img8 = (ImageView) view.findViewById(R.id.circleImg8);
            this.viewHolder.topic_img9 = (ImageView) view.findViewById(R.id.circleImg9);
            viewHolder.footer_rl = (RelativeLayout) view.findViewById(R.id.xlistview_footer_content);
            viewHolder.footer_tv = (TextView) view.findViewById(R.id.xlistview_footer_hint_textview);
            // Storing the holder on the view lets later binds skip all the findViewById lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }


        // The listener is replaced on each bind because a recycled row would otherwise keep the
        // position of the row it showed before.
        viewHolder.content_rl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.jumpToTopicContent(list.get(position).getId());

            }
        });
        // Only the last row shows the footer. With 10 topics, row 9 shows it, and a tap passes
        // list.get(9).getId() to getMoreTopic.
        if (position == list.size() - 1) {
            viewHolder.footer_rl.setVisibility(View.VISIBLE);
            viewHolder.footer_rl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = list.get(position).getId();
                    fragment.getMoreTopic(id);
                }
            });
        } else {
            // Hiding is needed on every other row because a recycled view may have been the last
            // row earlier.
            viewHolder.footer_rl.setVisibility(View.GONE);
        }


        // These containers are forced visible on every bind so a recycled row starts from the same
        // state as a new one.
        viewHolder.content_rl.setVisibility(View.VISIBLE);
        viewHolder.topic_content.setVisibility(View.VISIBLE);
        viewHolder.topic_img_ll1.setVisibility(View.VISIBLE);
        viewHolder.topic_img_ll2.setVisibility(View.VISIBLE);
        viewHolder.topic_img_ll3.setVisibility(View.VISIBLE);


        viewHolder.edit_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // All fields are read when the button is tapped, not when the row is bound, so
                // they reflect the list at that moment.
                String topicId = list.get(position).getId();
                String title = list.get(position).getTitle();
                String content = list.get(position).getContent();
                String anonymous = list.get(position).getAnonymous();
                String share = list.get(position).getShare();

                fragment.editTopicJumper(topicId, title, content, anonymous, share);
            }
        });

        viewHolder.delete_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = list.get(position).getId();
                // Both the id and the row position go to the fragment.
                fragment.cancelTopc(id, position);
            }
        });


        // Only the exact string "1" counts as anonymous; any other value shows the uploader. The
        // value must be non-null, since equals is called on it.
        String anonymous = list.get(position).getAnonymous();
        if (anonymous.equals("1"))
            viewHolder.uploader_name.setText("匿名发布");
        else {
            String name = list.get(position).getUploader().getName();
            String nickName = list.get(position).getUploader().getNickname();
            // A null or empty real name falls back to the nickname. With name "" and nickname
            // "Lee", the row shows "Lee".
            if (name == null || name.equals(""))
                viewHolder.uploader_name.setText(nickName);
            else
                viewHolder.uploader_name.setText(name);
        }


        if (anonymous.equals("1")) {
            // Cancelling first stops a still-pending avatar load, started when this recycled
            // ImageView showed a named uploader, from replacing the placeholder after it is set.
            imageLoader.cancelDisplayTask(viewHolder.uploader_img);
            viewHolder.uploader_img.setImageResource(R.drawable.anonymous_face);
            viewHolder.uploader_img.setClickable(false);
        }
        else {
            String uploaderPhone = list.get(position).getUploader().getPhone();
            String targetUrl = fragment.getResources().getString(R.string.webSite);
            // The avatar URL is the site address plus a fixed path plus the phone. With phone
            // "123" it ends in getUserHeadPicByPhone?phone=123.
            String headPicHead = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=";
            headPicHead += uploaderPhone;

            // A cached head picture is shown first, then dropped from the caches and reloaded
            imageLoader.displayImage(headPicHead, viewHolder.uploader_img, new SimpleImageLoadingListener(){
                // Set in onLoadingStarted and read in onLoadingComplete. Each displayImage call
                // gets its own listener, so the flag belongs to that one load.
                boolean cacheFound;
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The memory cache is checked first by image URI. The disk cache is only
                    // consulted when no memory key matches, and a disk entry counts only if its
                    // file exists.
                    List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                    cacheFound = !memCache.isEmpty();
                    if (!cacheFound) {
                        File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        if (discCache != null) {
                            cacheFound = discCache.exists();
                        }
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // When a cached copy was shown, both caches are cleared for this URI and the
                    // image is requested again. That second call has no listener, so it shows the
                    // fresh download without clearing the caches again.
                    if (cacheFound) {
                        MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
                    }
                }

            });
        }



        // Time and comment count are shown exactly as the model stores them, with no formatting.
        String time = list.get(position).getTime();
        viewHolder.time.setText(time);

        String commentnum = list.get(position).getCommentsNum();
        viewHolder.commentNum.setText(commentnum);

        String title = list.get(position).getTitle();
        // The title is URL-decoded as UTF-8, so "+" becomes a space and percent escapes are
        // expanded; "a%20b+c" becomes "a b c". setText is inside the try, so the text is only set
        // after a successful decode.
        try {
            title = URLDecoder.decode(title, "UTF-8");
            viewHolder.topic_title.setText(title);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        String content = list.get(position).getContent();
        try {
            // The body goes through the same decoding as the title.
            content = URLDecoder.decode(content, "UTF-8");
            viewHolder.topic_content.setText(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // All nine thumbnails are hidden first, and then only as many as there are pictures are
        // shown again. This keeps a recycled row from showing pictures that belong to another
        // topic.
        viewHolder.topic_img1.setVisibility(View.GONE);
        viewHolder.topic_img2.setVisibility(View.GONE);
        viewHolder.topic_img3.setVisibility(View.GONE);
        viewHolder.topic_img4.setVisibility(View.GONE);
        viewHolder.topic_img5.setVisibility(View.GONE);
        viewHolder.topic_img6.setVisibility(View.GONE);
        viewHolder.topic_img7.setVisibility(View.GONE);
        viewHolder.topic_img8.setVisibility(View.GONE);
        viewHolder.topic_img9.setVisibility(View.GONE);


        ArrayList<String> picArray = list.get(position).getPicArray();
        // A null or empty picture list leaves every thumbnail hidden.
        if (picArray != null && picArray.size() != 0) {

            // This local shadows the field but refers to the same singleton loader.
            ImageLoader imageLoader = ImageLoader.getInstance();


            int picArraySize = picArray.size();
            // The checks cascade on the picture count. With 4 pictures, slots 1 to 4 are shown and
            // 5 to 9 stay hidden, and any picture past the ninth is never displayed.
            if(picArraySize>=1){
                viewHolder.topic_img1.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(0), viewHolder.topic_img1);
                viewHolder.topic_img1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On tap, the URL is re-read from the list and handed to the fragment's
                        // preview.
                        fragment.imagePreView(list.get(position).getPicArray().get(0));

                    }
                });

            }

            // Slot 2 follows the same pattern as slot 1, using index 1 for both the thumbnail and
            // its preview.
            if(picArraySize>=2){
                viewHolder.topic_img2.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(1), viewHolder.topic_img2);
                viewHolder.topic_img2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(1));
                    }
                });

            }

            if(picArraySize>=3){
                viewHolder.topic_img3.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(2), viewHolder.topic_img3);
                viewHolder.topic_img3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(2));
                    }
                });

            }

            if(picArraySize>=4){
                viewHolder.topic_img4.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(3), viewHolder.topic_img4);
                viewHolder.topic_img4.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(3));
                    }
                });

            }

            if(picArraySize>=5){
                viewHolder.topic_img5.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(4), viewHolder.topic_img5);
                viewHolder.topic_img5.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(4));
                    }
                });
            }

            if(picArraySize>=6){
                viewHolder.topic_img6.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(5), viewHolder.topic_img6);
                viewHolder.topic_img6.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(5));
                    }
                });
            }

            if(picArraySize>=7){
                viewHolder.topic_img7.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(6), viewHolder.topic_img7);
                viewHolder.topic_img7.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(6));
                    }
                });
            }

            if(picArraySize>=8){
                viewHolder.topic_img8.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(7), viewHolder.topic_img8);
                viewHolder.topic_img8.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(7));
                    }
                });
            }

            // The ninth slot is the last one, so index 8 is the highest picture shown.
            if(picArraySize>=9){
                viewHolder.topic_img9.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(8), viewHolder.topic_img9);
                viewHolder.topic_img9.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(8));
                    }
                });
            }
        }
        // The same view that was passed in is returned when it was recycled, and a newly inflated
        // one otherwise.
        return view;
    }

    /**
     * Caches the child views of one inflated row so they are looked up only once per row.
     */
    static final class ViewHolder {
        RelativeLayout content_rl;
        ImageView uploader_img;
        TextView uploader_name;
        TextView time;
        TextView topic_content;
        TextView commentNum;
        TextView topic_title;
        TextView edit_tv;
        TextView delete_tv;
        /**
         * The footer that is only visible on the last row and requests more topics when tapped.
         */
        RelativeLayout footer_rl;
        TextView footer_tv;

        /**
         * Picture containers that are set visible on every bind; the nine image views inside them
         * are toggled one by one.
         */
        LinearLayout topic_img_ll1;
        LinearLayout topic_img_ll2;
        LinearLayout topic_img_ll3;
        ImageView topic_img1;
        ImageView topic_img2;
        ImageView topic_img3;
        ImageView topic_img4;
        ImageView topic_img5;
        ImageView topic_img6;
        ImageView topic_img7;
        ImageView topic_img8;
        ImageView topic_img9;
    }
}
