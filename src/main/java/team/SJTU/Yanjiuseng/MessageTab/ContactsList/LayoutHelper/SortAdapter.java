/*
 * Renders the contact list: each SortModel becomes a row with a first-letter header, name, role,
 * workplace and direction, avatar and an unread dot. The first row also carries a top section of
 * entries for adding friends, group management, friends, follows and fans. When the list holds
 * exactly one model flagged fake, getView draws only that top section and hides the letter and the
 * contact info. Headers come from getSectionForPosition and getPositionForSection, which show a
 * letter only on the first row that carries it, so equal letters must sit next to each other in
 * the list. Taps on the top section call into the MessageFragment.
 */
package team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.kitsdk.ECDeviceKit;

import java.io.File;
import java.util.List;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.AuthImageDownloader;
import team.SJTU.Yanjiuseng.MessageTab.MessageFragment;
import team.SJTU.Yanjiuseng.R;

/**
 * 实现ListView适配加载数据
 * 
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The model list being shown; its model at index 0 also carries the top-section state,
     * whichClicked and the badge count.
     */
    private List<SortModel> list = null;
    private Context mContext;
    /**
     * Target of every top-section tap, and the source of the Activity used to configure the image
     * loader.
     */
    private MessageFragment manager;
    /**
     * Overwritten with the holder of the row being bound on each getView call.
     */
    ViewHolder viewHolder;

    /**
     * Keeps the given list reference as it is; nothing is sorted here.
     */
    public SortAdapter(Context mContext, List<SortModel> list, MessageFragment theManager) {
        this.mContext = mContext;
        this.list = list;
        this.manager = theManager;

    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     * 
     * @param list
     */
    public void updateListView(List<SortModel> list) {
        // The letter headers assume the new list is already sorted by sort letters.
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Uses the row position as its id.
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        // A list whose only model is flagged fake is drawn as the top section alone, with no
        // letter and no contact info.
        if (list.size() == 1 && list.get(0).getIsFake()) {
            // 只显示头部的topSection
            // A row view of a real list has no holder for the info layout, so a new one is
            // inflated instead.
            if (view == null || ((ViewHolder) view.getTag()).layout_personalInfo == null) {
                // Binds the top-section views, tvLetter and layout_personalInfo but not tv_Name,
                // so a later real-row bind of this view inflates a new one.
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.fragment_contacts_item, null);
                viewHolder.layout_groupManage = (LinearLayout) view.findViewById(R.id.group_manage_ll);
                viewHolder.layout_topSection = (LinearLayout) view.findViewById(R.id.topSection);
                viewHolder.layout_addFriends = (LinearLayout) view.findViewById(R.id.addingFriend_ll);
                viewHolder.layout_myFriends = (LinearLayout) view.findViewById(R.id.myFriends_ll);
                viewHolder.layout_myFans = (LinearLayout) view.findViewById(R.id.myFans_ll);
                viewHolder.layout_myFocus = (LinearLayout) view.findViewById(R.id.myFocus_ll);
                viewHolder.tv_red_dot_cnt = (TextView) view.findViewById(R.id.redDotCnt);
                viewHolder.layout_topSection.setVisibility(View.VISIBLE);

                viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
                viewHolder.layout_personalInfo = (RelativeLayout) view.findViewById(R.id.layout_info);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // 看是哪个按钮被点击了，如果whichClicked是1就把myFriend设为灰色，如果是2就把myFocus设为灰色，如果是3就把myFans设为灰色
            int whichClicked = list.get(0).getWhichClicked();
            // Any value other than 1, 2 or 3 leaves all three backgrounds as they were.
            if (whichClicked == 1) {
                viewHolder.layout_myFriends.setBackgroundColor(Color.parseColor("#e4e4e4"));
            } else if (whichClicked == 2) {
                viewHolder.layout_myFocus.setBackgroundColor(Color.parseColor("#e4e4e4"));
            } else if (whichClicked == 3) {
                viewHolder.layout_myFans.setBackgroundColor(Color.parseColor("#e4e4e4"));
            }

            // 这两项置为不可见
            viewHolder.tvLetter.setVisibility(View.GONE);
            viewHolder.layout_personalInfo.setVisibility(View.GONE);

            String redDotCnt = list.get(0).getRedDotCnt();
            // The badge count is hidden when it is null, the literal "null" or "0"; any other
            // string, such as "5", is shown as it is.
            if (redDotCnt == null || redDotCnt.equals("null") || redDotCnt.equals("0")) {
                viewHolder.tv_red_dot_cnt.setVisibility(View.GONE);
            } else {
                viewHolder.tv_red_dot_cnt.setVisibility(View.VISIBLE);
                viewHolder.tv_red_dot_cnt.setText(redDotCnt);
            }

            viewHolder.layout_addFriends.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    manager.jumpToAddingNewFriends();
                }
            });
            viewHolder.layout_groupManage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Opens the IM kit's group list screen directly, without going through the
                    // manager.
                    ECDeviceKit.getIMKitManager().startGroupListActivity();
                }
            });
            // The tab taps only start the fetch; the manager's reply handler shows the list.
            viewHolder.layout_myFriends.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Unlike the real-list branch, no finished flag is reset here after the fetch
                    // is started.
                    manager.getFriend();
                }
            });
            viewHolder.layout_myFocus.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    manager.getMyFollow();
                }
            });
            viewHolder.tv_red_dot_cnt.setText(list.get(0).getRedDotCnt());
            viewHolder.layout_myFans.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    manager.getFollowMe();
                }
            });

        } else {

            // Rows of a real contact list. A view from the fake branch has no contact fields and
            // hides the info layout, so a new one is inflated instead.
            if (view == null || ((ViewHolder) view.getTag()).tv_Name == null) {
                // Binds every field except layout_personalInfo, so a later fake-list bind of this
                // view finds that field null and inflates its own view.
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.fragment_contacts_item, null);

                viewHolder.layout_groupManage = (LinearLayout) view.findViewById(R.id.group_manage_ll);
                viewHolder.layout_topSection = (LinearLayout) view.findViewById(R.id.topSection);
                viewHolder.layout_addFriends = (LinearLayout) view.findViewById(R.id.addingFriend_ll);
                viewHolder.layout_myFriends = (LinearLayout) view.findViewById(R.id.myFriends_ll);
                viewHolder.layout_myFans = (LinearLayout) view.findViewById(R.id.myFans_ll);
                viewHolder.layout_myFocus = (LinearLayout) view.findViewById(R.id.myFocus_ll);
                viewHolder.tv_red_dot_cnt = (TextView) view.findViewById(R.id.redDotCnt);

                // faceImage and btn_image point at the same avatar view; the avatar load below
                // uses faceImage.
                viewHolder.faceImage = (ImageView) view.findViewById(R.id.faceBtn);

                viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
                viewHolder.tv_Name = (TextView) view.findViewById(R.id.recom_Name);
                viewHolder.tv_Position = (TextView) view.findViewById(R.id.recom_Position);
                viewHolder.tv_WorkingPlace = (TextView) view.findViewById(R.id.recom_working);
                viewHolder.btn_image = (ImageView) view.findViewById(R.id.faceBtn);
                viewHolder.tv_red_dot = (TextView) view.findViewById(R.id.redDot);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // 根据position获取首字母的Char ASCII值
            int section = getSectionForPosition(position);

            // 如果当前位置等于该分类首字母的Char的位置
            // ，则认为是第一次出现
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(list.get(position).getSortLetters());
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }

            // Only row 0 of a real list carries the top section, which reads its own model's
            // whichClicked and badge count; all other rows hide the section.
            if (position == 0) {

                // 看是哪个按钮被点击了，如果whichClicked是1就把myFriend设为灰色，如果是2就把myFocus设为灰色，如果是3就把myFans设为灰色
                int whichClicked = list.get(position).getWhichClicked();
                if (whichClicked == 1) {
                    viewHolder.layout_myFriends.setBackgroundColor(Color.parseColor("#e4e4e4"));
                } else if (whichClicked == 2) {
                    viewHolder.layout_myFocus.setBackgroundColor(Color.parseColor("#e4e4e4"));
                } else if (whichClicked == 3) {
                    viewHolder.layout_myFans.setBackgroundColor(Color.parseColor("#e4e4e4"));
                }

                viewHolder.layout_topSection.setVisibility(View.VISIBLE);
                viewHolder.layout_addFriends.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        manager.jumpToAddingNewFriends();
                    }
                });
                viewHolder.layout_myFriends.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The manager's reply handler shows the list in mode 1 once the fetch
                        // has succeeded. Modes 2 and 3 below follow the same pattern.
                        manager.getFriend();
                        manager.setFriendsFinished(false);
                    }
                });
                viewHolder.layout_groupManage.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ECDeviceKit.getIMKitManager().startGroupListActivity();
                    }
                });
                viewHolder.layout_myFocus.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        manager.getMyFollow();
                        manager.setMyFocusFinished(false);
                    }
                });
                viewHolder.layout_myFans.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        manager.getFollowMe();
                        manager.setFollowMeFinished(false);
                    }
                });

                // Same badge rule as in the fake-list branch.
                String redDotCnt = list.get(position).getRedDotCnt();
                if (redDotCnt == null || redDotCnt.equals("null") || redDotCnt.equals("0")) {
                    viewHolder.tv_red_dot_cnt.setVisibility(View.GONE);
                } else {
                    viewHolder.tv_red_dot_cnt.setVisibility(View.VISIBLE);
                    viewHolder.tv_red_dot_cnt.setText(redDotCnt);
                }
            } else {
                viewHolder.layout_topSection.setVisibility(View.GONE);
            }

            viewHolder.tv_Name.setText(this.list.get(position).getName());
            // The string "null" means absent and is shown blank; getRole must not return null,
            // since equals is called on it.
            if (this.list.get(position).getRole().equals("null")) {
                viewHolder.tv_Position.setText("");
            } else {
                viewHolder.tv_Position.setText(this.list.get(position).getRole());
            }
            // 如果两个都为null就不设置
            if (this.list.get(position).getWorkingPlace().equals("null")) {
                if (this.list.get(position).getDirection().equals("null")) {
                    viewHolder.tv_WorkingPlace.setText("");
                } else {
                    viewHolder.tv_WorkingPlace.setText(this.list.get(position).getDirection());
                }
            } else if (this.list.get(position).getDirection().equals("null")) {
                viewHolder.tv_WorkingPlace.setText(this.list.get(position).getWorkingPlace());
            } else {
                // In this adapter the two values are joined with two spaces, for example "Lab
                // AI".
                viewHolder.tv_WorkingPlace.setText(this.list.get(position).getWorkingPlace() + "  "
                        + this.list.get(position).getDirection());
            }

            // Builds display options that cache in memory and on disk and stretch the image to the
            // view size, plus a configuration with AuthImageDownloader and an LRU memory cache of
            // 2 * 1024 * 1024 = 2,097,152 bytes. init runs on every row bind, but Universal Image
            // Loader keeps its first configuration and ignores later ones with a warning.
            // manager.getActivity() must be non-null, so the fragment has to be attached while
            // rows are drawn.
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(manager.getActivity().getApplicationContext())
                    .imageDownloader(new AuthImageDownloader(manager.getActivity().getApplicationContext()))
                    .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024)).defaultDisplayImageOptions(options).build();
            imageLoader.init(configuration);

            ImageLoader.getInstance().displayImage(list.get(position).getHeadPic(), viewHolder.faceImage, new SimpleImageLoadingListener() {
                // Per-load flag shared by the two callbacks below; a new listener is created for
                // each bind.
                boolean cacheFound;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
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
                    // A cached avatar is evicted from both caches and requested again without a
                    // listener, so each cache hit is followed by one fresh load.
                    if (cacheFound) {
                        MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
                    }
                }
            });
            // Only the value "1" shows the unread dot; getRedDot must be non-null.
            if (list.get(position).getRedDot().equals("1")) {
                viewHolder.tv_red_dot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_red_dot.setVisibility(View.GONE);
            }

        }

        return view;

    }

    /**
     * Returns the raw first character of the sort letters as an int; it is not uppercased, and a
     * null or empty string fails here.
     */
    public int getSectionForPosition(int position) {
        return list.get(position).getSortLetters().charAt(0);
    }

    /**
     * Scans the rows in order and returns the first whose uppercased first letter equals the
     * section code. It returns -1 when none matches or when it first reaches a row with null sort
     * letters. Only the stored letter is uppercased, so a section taken from a lowercase letter
     * such as 'b' (98) never matches 'B' (66).
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getSortLetters();
            if (sortStr == null) {
                return -1;
            }
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 提取英文的首字母，非英文字母作为#
     * 
     * @param str
     * @return
     */
    private String getAlpha(String str) {
        // Trims the string, takes its first character and uppercases it; a letter from A to Z is
        // returned as it is and anything else becomes "#". Example: " li" gives "L" and "3d" gives
        // "#". An empty or all-space string throws, since substring(0, 1) needs one character.
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    /**
     * Returns null, so no section objects are offered; the two index methods above work on
     * character codes instead.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * One holder type serves both row kinds. Fields that a branch does not bind stay null, and
     * getView's reuse checks test tv_Name and layout_personalInfo to tell the two kinds apart.
     */
    final static class ViewHolder {

        /** 姓名 */
        TextView tv_Name;
        /** 首字母 */
        TextView tvLetter;
        /** 职务 */
        TextView tv_Position;
        /** 工作地点 */
        TextView tv_WorkingPlace;
        TextView tv_red_dot_cnt;
        TextView tv_red_dot;
        /** 头像 */
        ImageView faceImage;
        ImageView btn_image;
        RelativeLayout layout_personalInfo;
        LinearLayout layout_groupManage;
        LinearLayout layout_addFriends;
        LinearLayout layout_topSection;
        LinearLayout layout_myFriends;
        LinearLayout layout_myFocus;
        LinearLayout layout_myFans;
    }
}
