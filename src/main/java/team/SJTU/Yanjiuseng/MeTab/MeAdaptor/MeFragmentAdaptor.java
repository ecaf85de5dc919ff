/*
 * Supplies a single row for the "Me" page, built from me_fragment_list_item: a profile picture,
 * the name and nickname, and seven navigation entries. Each bind reloads the picture from a fixed
 * file under the app's external data directory, falling back to a drawable when the file is
 * absent. It also reads the name and nickname through MeFragment.read. Each entry replaces the
 * fragment in layout_fragment_me with a new target fragment and adds that step to the back stack
 * under "tag", so Back returns here. The fragment must be attached to an activity while getView
 * runs, since getActivity() is used to build the picture path.
 */
package team.SJTU.Yanjiuseng.MeTab.MeAdaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import team.SJTU.Yanjiuseng.MeTab.DomainSeparationFragment;
import team.SJTU.Yanjiuseng.MeTab.LogOutFragment;
import team.SJTU.Yanjiuseng.MeTab.MeFragment;
import team.SJTU.Yanjiuseng.MeTab.MyCollection;
import team.SJTU.Yanjiuseng.MeTab.MyFund;
import team.SJTU.Yanjiuseng.MeTab.MyTopic;
import team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor.PersonalInfoFragment;
import team.SJTU.Yanjiuseng.MeTab.Safety.AccountSafetyFragment;
import team.SJTU.Yanjiuseng.R;

public class MeFragmentAdaptor extends BaseAdapter {
    private MeFragment fragment;                     //链接相关
    private Context mContext;
    /**
     * Set from the row's tag or a new holder on each getView; it holds nothing between calls.
     */
    private ViewHolder viewHolder = null;
    /**
     * Overwritten by fragment.read on every bind before use, so these starting values never reach
     * the screen.
     */
    private String user_nickName="null";             //默认昵称、姓名为null
    private String user_name="null";
    private String headUrl;                          //头像uri

    public MeFragmentAdaptor(Context mContext, String headUrl,MeFragment fragment) {   //传过来的context,用于获得布局管理器
        this.mContext = mContext;
        this.fragment=fragment;
        this.headUrl=headUrl;
    }

    @Override
    public int getCount() {         //获得ListView中条目的个数
        // Exactly one row, so position is always 0; getItem and getItemId return placeholders
        // because there is no backing data.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position,
                        View view,
                        ViewGroup parent) {
        // The row is inflated once; later binds reuse the holder in its tag instead of ten
        // findViewById lookups.
        if (view == null) {
            viewHolder = new ViewHolder();
            // 获得布局管理器
            view = LayoutInflater.from(mContext).inflate(R.layout.me_fragment_list_item,null);
            // 获得控件
            viewHolder.face                  =(ImageView)   view.findViewById(R.id.face);
            viewHolder.name_tv               =(TextView)    view.findViewById(R.id.personal_info_userName);
            viewHolder.nickName_tv           =(TextView)    view.findViewById(R.id.personal_info_nickname);
            viewHolder.layout_me_info        =(RelativeLayout)   view.findViewById(R.id.layout_me_info);
            viewHolder.layout_me_domain      =(RelativeLayout)   view.findViewById(R.id.layout_me_domain);
            viewHolder.layout_me_collection  =(RelativeLayout)   view.findViewById(R.id.layout_me_collection);
            viewHolder.layout_me_topic       =(RelativeLayout)   view.findViewById(R.id.layout_me_topic);
            viewHolder.layout_me_fund        =(RelativeLayout)   view.findViewById(R.id.layout_me_fund);
            viewHolder.layout_me_safety      =(RelativeLayout)   view.findViewById(R.id.layout_me_safety);
            viewHolder.layout_me_setting     =(RelativeLayout)   view.findViewById(R.id.layout_me_setting);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }
        //显示头像
        String pic_dir = Environment.getExternalStorageDirectory() + "/Android/data/" //外置存储路径
                + fragment.getActivity().getApplicationContext().getPackageName()//应用程序包名
                + "/Files/" + "research_man_head" + ".jpg";           //头像文件名
        File file = new File(pic_dir);              //获得path对应的文件路径
        // Checking existence first decides between the file and the default drawable. The default
        // drawable also replaces any image left from an earlier bind.
        if (file.exists()) {                       //如果文件路径存在，意思就是有头像存储
            android.graphics.BitmapFactory.Options option = new BitmapFactory.Options();
            // ARGB_8888 asks the decoder for full colour at 4 bytes per pixel.
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //将option作为解码参数，获得解码后的图片
            Bitmap headImg = BitmapFactory.decodeFile(pic_dir,option);
            //显示头像
            viewHolder.face.setImageBitmap(headImg);
        }else {
            //如果路径不存在则显示默认头像
            viewHolder.face.setImageResource(R.drawable.zc);
        }

        //获得姓名和昵称
        user_nickName = fragment.read("userLoginNickName");
        user_name=fragment.read("userLoginName");
        //判断姓名是否为空值，为空值则表现为“未填写”
        if(user_name.equals("null")||user_name.equals("")){
            viewHolder.name_tv.setText("姓名："+"未填写");
        }else{
            viewHolder.name_tv.setText("姓名："+user_name);
        }
        viewHolder.nickName_tv.setText("昵称："+user_nickName);

        //下面分别是链接点击
        //点击全部信息展示链接
        viewHolder.layout_me_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加返回栈监听器
                FragmentManager fm = fragment.getFragmentManager();
                fm.addOnBackStackChangedListener(fragment.getListener());
                FragmentTransaction ft = fm.beginTransaction();
                PersonalInfoFragment person_info = new PersonalInfoFragment();
                // replace removes the fragment in layout_fragment_me and adds the new one.
                // addToBackStack lets Back undo this step. commit schedules the transaction rather
                // than running it at once.
                ft.replace(R.id.layout_fragment_me, person_info);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        //点击领域区分链接
        viewHolder.layout_me_domain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DomainSeparationFragment domain_separtion = new DomainSeparationFragment();
                FragmentManager fm = fragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, domain_separtion);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        //点击我的收藏链接
        viewHolder.layout_me_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCollection score_purse = new MyCollection();
                FragmentManager fm = fragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, score_purse);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        //点击我的话题链接
        viewHolder.layout_me_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTopic score_purse = new MyTopic();
                FragmentManager fm = fragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, score_purse);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        //点击我的资助链接
        viewHolder.layout_me_fund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFund score_purse = new MyFund();
                FragmentManager fm = fragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, score_purse);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        //点击账号安全链接
        viewHolder.layout_me_safety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountSafetyFragment person_info = new AccountSafetyFragment();
                FragmentManager fm = fragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, person_info);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        //点击设置链接
        viewHolder.layout_me_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogOutFragment setting = new LogOutFragment();
                FragmentManager fm = fragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, setting);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
        return view;
    }

    /**
     * Caches the picture, the two text views and the seven entry layouts of the single row.
     */
    static final class ViewHolder {
        ImageView face;
        TextView name_tv;
        TextView nickName_tv;
        RelativeLayout layout_me_info;
        RelativeLayout layout_me_domain;
        RelativeLayout layout_me_collection;
        RelativeLayout layout_me_topic;
        RelativeLayout layout_me_fund;
        RelativeLayout layout_me_safety;
        RelativeLayout layout_me_setting;
    }

}
