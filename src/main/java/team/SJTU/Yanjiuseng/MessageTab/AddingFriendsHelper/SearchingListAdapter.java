/*
 * Turns a list of search results into ListView rows that show a person's name, role, workplace and
 * direction, avatar and a follow button, and passes row taps and follow taps to the
 * AddingNewFriends screen. A row-by-row list of Boolean follow flags is kept beside the model
 * list. It is built from each model's follow state, where "0" means not followed, and rebuilt
 * whenever the list is replaced. A follow tap asks the screen to change the follow, calls
 * setFollowInterval, then reads getSetFollowFailed to choose the row's new flag before every row
 * is redrawn. Avatars load through the shared ImageLoader with a listener that drops any cached
 * copy and requests the image again.
 */
package team.SJTU.Yanjiuseng.MessageTab.AddingFriendsHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.MessageTab.AddingNewFriends;
import team.SJTU.Yanjiuseng.R;

/**
 * 实现ListView适配加载数据
 * 
 */
public class SearchingListAdapter extends BaseAdapter {

    private Context mContext;

    private List<SearchingListModel> list = null;
    /**
     * Reassigned on every getView call to the holder of the row being bound; the listeners use
     * position and list, not this field.
     */
    private ViewHolder viewHolder = null;
    /**
     * Supplies the resources for the follow button backgrounds.
     */
    private Fragment fragment;
    /**
     * One Boolean per row, in the order of the current list; true means the row
     * is currently followed.
     */
    private ArrayList focusList = new ArrayList();
    /**
     * Receives follow requests and the selected row index, and performs the page jump.
     */
    private AddingNewFriends manager;

    /**
     * Builds focusList from the given list, so the list and every model's follow state must be
     * non-null. Example: states "0", "1", "2" give false, true, true, since anything other than
     * "0" counts as followed.
     */
    public SearchingListAdapter(Fragment fragment, Context mContext, List<SearchingListModel> list, AddingNewFriends theManager) {
        this.mContext = mContext;
        this.list = list;
        this.manager = theManager;
        this.fragment = fragment;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getFollowState().equals("0")) {
                focusList.add(false);
            } else {
                focusList.add(true);
            }
        }
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     * 
     * @param list
     */
    public void updateListView(List<SearchingListModel> list) {
        // focusList is rebuilt from the new list, so follow states stay indexed by this list.
        this.list = list;
        focusList.clear();
        for (int i = 0; i < list.size(); i++) {
            focusList.add(!list.get(i).getFollowState().equals("0"));
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Uses the row position as its id, so ids shift whenever the list is replaced.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final SearchingListModel model = list.get(position);
        // A fresh row view is inflated and its child views are cached in a holder stored as the
        // view's tag; a recycled view reuses that holder.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.fragment_searching_item, null);
            viewHolder.wholeLayout = (RelativeLayout) view.findViewById(R.id.layout_info);
            viewHolder.tv_Name = (TextView) view.findViewById(R.id.recom_Name);

            viewHolder.tv_Position = (TextView) view.findViewById(R.id.recom_Position);
            viewHolder.tv_WorkingPlace = (TextView) view.findViewById(R.id.recom_working);
            viewHolder.btn_image = (ImageView) view.findViewById(R.id.faceBtn);
            viewHolder.tv_focus = (TextView) view.findViewById(R.id.fans_btn);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tv_Name.setText(this.list.get(position).getName());

        String role = this.list.get(position).getRole();
        // The literal string "null" marks a missing role and is shown as blank text.
        if (role.equals("null"))
            viewHolder.tv_Position.setText("");
        else
            viewHolder.tv_Position.setText(role);
        String workingPlace = this.list.get(position).getWorkingPlace();
        String direction = this.list.get(position).getDirection();

        // Joins workplace and direction with one space and skips whichever is "null". Example:
        // "Lab" and "null" give "Lab"; "Lab" and "AI" give "Lab AI"; two "null" values give an
        // empty line.
        if (workingPlace.equals("null")) {
            if (direction.equals("null")) {
                viewHolder.tv_WorkingPlace.setText("");
            } else {
                viewHolder.tv_WorkingPlace.setText(direction);
            }
        } else if (direction.equals("null")) {
            viewHolder.tv_WorkingPlace.setText(workingPlace);
        } else {
            viewHolder.tv_WorkingPlace.setText(workingPlace + " " + direction);
        }
        // 加关注监听
        viewHolder.tv_focus.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The identity comparison works because the flags were autoboxed from boolean,
                // which yields the same Boolean.TRUE instance that Boolean.valueOf(true) returns.
                if (focusList.get(position) == Boolean.valueOf(true)) {
                    // 点击了关注，则改变状态为处理中,并取消关注
                    String ID = list.get(position).getID().toString();
                    // The current flag, true in this branch, is passed as the first argument
                    // together with the row's ID.
                    manager.setFollow(true, ID);
                    ((TextView) arg0).setText("处理中");
                    manager.setFollowInterval();
                    // On failure the flag keeps its old value; on success it flips, so a followed
                    // row becomes unfollowed.
                    if (manager.getSetFollowFailed()) {
                        focusList.set(position, true);
                    } else {
                        focusList.set(position, false);
                    }
                } else {
                    // 点击了关注，则改变状态为处理中,并发送关注
                    String ID = list.get(position).getID().toString();
                    manager.setFollow(false, ID);
                    ((TextView) arg0).setText("处理中");
                    manager.setFollowInterval();
                    if (manager.getSetFollowFailed()) {
                        focusList.set(position, false);
                    } else {
                        focusList.set(position, true);
                    }
                }
                // Redraws all rows, which replaces the in-progress label with the text and
                // background that match the updated flag.
                notifyDataSetChanged();
            }
        });

        // Followed rows get the grey button with the cancel label, and unfollowed rows get the red
        // button with the follow label.
        if (focusList.get(position) == Boolean.valueOf(true)) {
            viewHolder.tv_focus.setText("取消");
            viewHolder.tv_focus.setBackground(fragment.getResources().getDrawable(R.drawable.grey_round_corner));
        } else {
            viewHolder.tv_focus.setText("关注");
            viewHolder.tv_focus.setBackground(fragment.getResources().getDrawable(R.drawable.red_round_corner));
        }

        ImageLoader.getInstance().displayImage(list.get(position).getHeadPic(), viewHolder.btn_image, new SimpleImageLoadingListener() {
            // Set in onLoadingStarted and read in onLoadingComplete of the same load; each getView
            // call creates its own listener.
            boolean cacheFound;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Checks the memory cache first and consults the disk cache only when no memory
                // key matches this URI.
                List<String> memCacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                cacheFound = !memCacheKeys.isEmpty();

                if (!cacheFound) {
                    File f = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    if (f != null) {
                        cacheFound = f.exists();
                    }
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // When the image came from a cache, both cached copies are removed and the image
                // is requested again, so it is fetched anew; the second request has no listener,
                // so the cycle does not repeat.
                if (cacheFound) {
                    MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
                }
            }
        });

        // Tapping the row body records its position in the manager before the jump, so the next
        // page can read that row's data.
        viewHolder.wholeLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 将当前好友信息放入存储内存中
                manager.storePersonalInfo(position);
                // 跳转页面
                manager.jumpToContactPersonalInfo();


            }
        });

        return view;
    }

    /**
     * Holds the child views of one row so getView avoids repeated findViewById lookups.
     */
    static final class ViewHolder {
        /**
         * 姓名
         */
        TextView tv_Name;
        /**
         * 职务
         */
        TextView tv_Position;
        /**
         * 工作地点
         */
        TextView tv_WorkingPlace;
        /**
         * 头像
         */
        ImageView btn_image;
        /**
         * 加关注
         */
        TextView tv_focus;
        RelativeLayout wholeLayout;

    }
}
