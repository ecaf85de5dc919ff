/*
 * Binds a list of TopicModel entries to rows of a topic thread: entry 0 is the topic itself, with
 * its title and picture but no like controls, and every later entry is a numbered reply with like
 * state and count. User actions are handed to the TopicContent fragment: like or unlike, reply,
 * load more from the last row's footer, avatar tap and picture preview. Because rows are recycled,
 * each bind sets every conditional view's visibility both ways. Avatars are fetched by uploader
 * phone and re-fetched when a cached copy was found, and up to nine pictures fill fixed slots.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.kitsdk.ui.PersonalInfo.PersonalInfoActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.R;

public class TopicContentAdapter extends BaseAdapter {

    /**
     * Held by reference, so items the caller adds or changes show up in the count and in rows
     * bound after the list view is refreshed.
     */
    private ArrayList<TopicModel> list = null;
    /**
     * Overwritten on every getView call, so it only means the row currently being bound; the click
     * listeners never read it and capture position and list instead.
     */
    private ViewHolder viewHolder = null;

    private Context mContext;
    /**
     * Receives every user action and supplies resources and the activity for the avatar URL and
     * the profile screen.
     */
    private TopicContent fragment = null;

    private ImageLoader imageLoader = null;


    public TopicContentAdapter(Context mContext, ArrayList<TopicModel> list, TopicContent frag) {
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
        // The id is just the index, so it names a different item whenever entries are inserted
        // before it.
        return position;
    }

    /**
     * Caches the child lookups of one inflated row, so findViewById runs once per row rather than
     * on each bind.
     */
    static final class ViewHolder {
        TextView uploader_name;
        ImageView uploader_img;
        TextView time;
        TextView topic_content;
        ImageView topic_img;
        TextView topic_title;
        LinearLayout topic_img_ll1;
        LinearLayout topic_img_ll2;
        LinearLayout topic_img_ll3;

        TextView floor_tv;
        TextView reply_floor_tv;

        ImageView topic_img1;
        ImageView topic_img2;
        ImageView topic_img3;
        ImageView topic_img4;
        ImageView topic_img5;
        ImageView topic_img6;
        ImageView topic_img7;
        ImageView topic_img8;
        ImageView topic_img9;

        ImageView praiseBtn;
        TextView praiseCnt;
        Button commentBtn;
        RelativeLayout footer_rl;
        TextView footer_tv;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        if (view == null) {
            viewHolder = new ViewHolder();

            view = LayoutInflater.from(mContext).inflate(R.layout.topic_content_item, null);

            viewHolder.uploader_img = (ImageView) view.findViewById(R.id.faceBtn);
            viewHolder.uploader_name = (TextView) view.findViewById(R.id.topic_uploader_name);
            viewHolder.time = (TextView) view.findViewById(R.id.topic_time);
            viewHolder.floor_tv = (TextView) view.findViewById(R.id.floor_tv);
            viewHolder.reply_floor_tv = (TextView) view.findViewById(R.id.reply_floor_tv);
            viewHolder.topic_content = (TextView) view.findViewById(R.id.topic_content_tv);
            viewHolder.topic_img = (ImageView) view.findViewById(R.id.topic_img);
            viewHolder.topic_title = (TextView) view.findViewById(R.id.topic_title_tv);
            viewHolder.topic_img_ll1 = (LinearLayout) view.findViewById(R.id.topic_img_ll1);
            viewHolder.topic_img_ll2 = (LinearLayout) view.findViewById(R.id.topic_img_ll2);
            viewHolder.topic_img_ll3 = (LinearLayout) view.findViewById(R.id.topic_img_ll3);
            viewHolder.topic_img1 = (ImageView) view.findViewById(R.id.circleImg1);
            viewHolder.topic_img2 = (ImageView) view.findViewById(R.id.circleImg2);
            viewHolder.topic_img3 = (ImageView) view.findViewById(R.id.circleImg3);
            viewHolder.topic_img4 = (ImageView) view.findViewById(R.id.circleImg4);
            viewHolder.topic_img5 = (ImageView) view.findViewById(R.id.circleImg5);
            viewHolder.topic_img6 = (ImageView) view.findViewById(R.id.circleImg6);
            viewHolder.topic_img7 = (ImageView) view.findViewById(R.id.circleImg7);
            viewHolder.topic_img8 = (ImageView) view.findViewById(R.id.circleImg8);
            viewHolder.topic_img9 = (ImageView) view.findViewById(R.id.circleImg9);
            viewHolder.praiseBtn = (ImageView) view.findViewById(R.id.praiseImage);
            viewHolder.praiseCnt = (TextView) view.findViewById(R.id.praiseCnt);
            viewHolder.commentBtn = (Button) view.findViewById(R.id.commentBtn);
            viewHolder.footer_rl = (RelativeLayout) view.findViewById(R.id.xlistview_footer_content);
            viewHolder.footer_tv = (TextView) view.findViewById(R.id.xlistview_footer_hint_textview);

            // Stored on the view so a recycled row passed back as the view argument gets its
            // holder from getTag instead of repeated lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Entry 0 is the topic post: it is labelled as the original poster and shows the title and
        // topic picture, while the like controls and reply-to label are hidden.
        if (position == 0) {
            viewHolder.floor_tv.setText("楼主");
            viewHolder.praiseBtn.setVisibility(View.GONE);
            viewHolder.praiseCnt.setVisibility(View.GONE);
            viewHolder.reply_floor_tv.setVisibility(View.GONE);
            viewHolder.topic_img.setVisibility(View.VISIBLE);
            viewHolder.topic_title.setVisibility(View.VISIBLE);
            String title = list.get(position).getTitle();
            try {
                // Title is stored URL-encoded; for example "a+b%21" decodes to "a b!". If decoding
                // throws, the title view keeps whatever text the recycled row had before.
                String decodedTitle = URLDecoder.decode(title, "UTF-8");
                viewHolder.topic_title.setText(decodedTitle);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            viewHolder.topic_img.setVisibility(View.GONE);
            viewHolder.topic_title.setVisibility(View.GONE);
            // Reply rows label their floor from the layer string, so layer "3" shows "3楼".
            String layer = list.get(position).getLayer();
            viewHolder.floor_tv.setText(layer + "楼");
            // A comment layer of "1" marks a reply to the topic itself, so no reply-to label
            // appears; any other value, such as "2", shows "回复2楼".
            if (list.get(position).getCommentLayer().equals("1")) {
                viewHolder.reply_floor_tv.setVisibility(View.GONE);
            } else {
                String commentLayer = list.get(position).getCommentLayer();
                viewHolder.reply_floor_tv.setVisibility(View.VISIBLE);
                viewHolder.reply_floor_tv.setText("回复" + commentLayer + "楼");
            }
            // The icon reflects the bound model: "1" shows the liked thumb and any other value the
            // plain one.
            String isLike = list.get(position).getIsLike();
            if (isLike.equals("1")) {
                viewHolder.praiseBtn.setVisibility(View.VISIBLE);
                viewHolder.praiseBtn.setImageResource(R.drawable.liked_thumb);
            } else {
                viewHolder.praiseBtn.setVisibility(View.VISIBLE);
                viewHolder.praiseBtn.setImageResource(R.drawable.like_thumb);
            }
            viewHolder.praiseCnt.setVisibility(View.VISIBLE);
            // The like count is shown exactly as the model's string, with no formatting.
            String cmt_num = list.get(position).getLikeNum();
            viewHolder.praiseCnt.setText(cmt_num);
            viewHolder.praiseBtn.setVisibility(View.VISIBLE);
            // A new listener is attached on each bind so it captures this row's position rather
            // than one from a previous use of the recycled view.
            viewHolder.praiseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The like state is read from the model when the click happens, not when the
                    // row was bound. A like changes only the icon here; an unlike is redrawn from the
                    // model once confirmed. A value other than "1" or "0" makes the click do nothing.
                    if (list.get(position).getIsLike().equals("1")) {
                        String id = list.get(position).getId();
                        fragment.dislikeSomeone(position, id, "0");
                    } else if (list.get(position).getIsLike().equals("0")) {
                        String id = list.get(position).getId();
                        ((ImageView) v).setImageResource(R.drawable.liked_thumb);
                        fragment.likeTopicHelper(position, id, "1", "点赞失败");
                    }
                }
            });
        }
        // Attached to every row, including the topic row, and passes the row position to the
        // fragment along with the constant 1.
        viewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.replyComment(1, position);
            }
        });
        // Only the last row shows the load-more footer; with 5 entries that is position 4. If only
        // the topic is loaded, the footer sits on row 0.
        if (position == list.size() - 1) {
            viewHolder.footer_rl.setVisibility(View.VISIBLE);
            viewHolder.footer_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ids are read at click time, so the request uses the topic id and the id of
                    // whatever entry is last then; with a single entry both ids are the topic's.
                    String topicId = list.get(0).getId();
                    int size = list.size();
                    String commentId = list.get(size - 1).getId();
                    fragment.getMoreTopicContent(topicId, commentId);
                }
            });
        } else {
            viewHolder.footer_rl.setVisibility(View.GONE);
        }
        // Restored every bind because nothing in this method hides them, but recycled rows must
        // not inherit a hidden state.
        viewHolder.topic_content.setVisibility(View.VISIBLE);
        viewHolder.topic_img_ll1.setVisibility(View.VISIBLE);
        viewHolder.topic_img_ll2.setVisibility(View.VISIBLE);
        viewHolder.topic_img_ll3.setVisibility(View.VISIBLE);

        String anonymous = list.get(position).getAnonymous();
        // Anonymous posts show a fixed label; otherwise the real name is preferred and the
        // nickname is used only when the name is null or empty.
        if (anonymous.equals("1")) {
            viewHolder.uploader_name.setText("匿名发布");
        } else {
            String name = list.get(position).getUploader().getName();
            String nickName = list.get(position).getUploader().getNickname();
            if (name == null || name.equals("")) {
                viewHolder.uploader_name.setText(nickName);
            } else
                viewHolder.uploader_name.setText(name);
        }


        if (anonymous.equals("1")) {
            // Cancels any avatar load still pending from the row's earlier use, which would
            // otherwise overwrite the anonymous face when it finished.
            imageLoader.cancelDisplayTask(viewHolder.uploader_img);
            viewHolder.uploader_img.setImageResource(R.drawable.anonymous_face);
            // Turns off taps so the profile listener left from an earlier non-anonymous bind
            // cannot open a profile for an anonymous post.
            viewHolder.uploader_img.setClickable(false);
        } else {
            String uploaderPhone = list.get(position).getUploader().getPhone();
            // The avatar URL is the site string from resources, the fixed path and the uploader's
            // phone appended unencoded.
            String targetUrl = fragment.getResources().getString(R.string.webSite);
            String headPicHead = targetUrl
                    +"/appcontroller/getUserHeadPicByPhone?phone="
                    +uploaderPhone;
            // If the avatar was served from cache, evict it and load it again so changes show up
            imageLoader.displayImage(headPicHead, viewHolder.uploader_img, new SimpleImageLoadingListener() {

                // Per-listener state: set in onLoadingStarted and read in onLoadingComplete of the
                // same load.
                boolean cacheFound;

                @Override
                public void onLoadingStarted(String url, View view) {
                    // Memory cache is checked first; the disk cache is consulted only when memory
                    // has no entry for this URL.
                    List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache());
                    cacheFound = !memCache.isEmpty();
                    if (!cacheFound) {
                        File discCache = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
                        if (discCache != null) {
                            cacheFound = discCache.exists();
                        }
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // After eviction the image is loaded again with no listener, so the second
                    // load goes to the source and does not trigger another eviction.
                    if (cacheFound) {
                        MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
                    }
                }
            });
            viewHolder.uploader_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile screen receives the phone read from the model at tap time, not
                    // at bind time.
                    Intent intent = new Intent(fragment.getActivity(), PersonalInfoActivity.class);
                    intent.putExtra("phoneNum", list.get(position).getUploader().getPhone());
                    fragment.getActivity().startActivity(intent);
                }
            });
            // Restores tapping that an anonymous bind of this recycled view may have disabled.
            viewHolder.uploader_img.setClickable(true);
        }

        String time = list.get(position).getTime();
        // The time string is shown as stored, with no parsing or formatting.
        viewHolder.time.setText(time);

        String content = list.get(position).getContent();
        try {
            // Content is URL-decoded the same way as the title; on failure the previous row's text
            // stays.
            String decodedContent = URLDecoder.decode(content, "UTF-8");
            viewHolder.topic_content.setText(decodedContent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // All nine slots are hidden first and then the first n are shown; with four pictures slots
        // 1 to 4 show and 5 to 9 stay hidden.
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
        // A null or empty picture list leaves all slots hidden; entries beyond the ninth are never
        // shown.
        if (picArray != null && picArray.size() != 0) {
            // Shadows the field but refers to the same singleton loader.
            ImageLoader imageLoader = ImageLoader.getInstance();
            int picArraySize = picArray.size();
            if (picArraySize >= 1) {
                viewHolder.topic_img1.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(0), viewHolder.topic_img1);
                viewHolder.topic_img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preview URL is looked up again at click time, so it follows the
                        // model if the list changed after binding.
                        fragment.imagePreView(list.get(position).getPicArray().get(0));
                    }
                });
            }
            if (picArraySize >= 2) {
                viewHolder.topic_img2.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(1), viewHolder.topic_img2);
                viewHolder.topic_img2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(1));
                    }
                });
            }
            if (picArraySize >= 3) {
                viewHolder.topic_img3.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(2), viewHolder.topic_img3);
                viewHolder.topic_img3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(2));
                    }
                });
            }
            if (picArraySize >= 4) {
                viewHolder.topic_img4.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(3), viewHolder.topic_img4);
                viewHolder.topic_img4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(3));
                    }
                });
            }
            if (picArraySize >= 5) {
                viewHolder.topic_img5.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(4), viewHolder.topic_img5);
                viewHolder.topic_img5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(4));
                    }
                });
            }
            if (picArraySize >= 6) {
                viewHolder.topic_img6.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(5), viewHolder.topic_img6);
                viewHolder.topic_img6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(5));
                    }
                });
            }
            if (picArraySize >= 7) {
                viewHolder.topic_img7.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(6), viewHolder.topic_img7);
                viewHolder.topic_img7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(6));
                    }
                });
            }
            if (picArraySize >= 8) {
                viewHolder.topic_img8.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(7), viewHolder.topic_img8);
                viewHolder.topic_img8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(7));
                    }
                });
            }
            // The ninth slot is the last one; no further slots exist in the holder.
            if (picArraySize >= 9) {
                viewHolder.topic_img9.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getPicArray().get(8), viewHolder.topic_img9);
                viewHolder.topic_img9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.imagePreView(list.get(position).getPicArray().get(8));
                    }
                });
            }
        }
        // The same view object, inflated or recycled, is returned after every field has been
        // rebound.
        return view;

    }
}
