/*
 * Backs a list with one fixed row of seven buttons for editing personal info, and each button
 * forwards its click to the owning PersonalInfoFragment. getView inflates the row layout only when
 * the list passes no recycled view. It keeps the looked-up buttons in a ViewHolder stored as the
 * view's tag. On every call it reattaches the click listeners, so each button ends up calling the
 * fragment given to the constructor.
 */
package team.SJTU.Yanjiuseng.MeTab.MeAdaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor.PersonalInfoFragment;
import team.SJTU.Yanjiuseng.R;

public class PersonalAdaptor extends BaseAdapter {
    private Context mContext;
    private PersonalInfoFragment fragment;
    /**
     * Holder of the row most recently bound; it is reassigned on every getView call rather than
     * kept per row.
     */
    private ViewHolder viewHolder = null;
    public PersonalAdaptor(Context mContext, PersonalInfoFragment fragment) {
        this.mContext = mContext;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // Exactly one row, so the list shows the whole set of buttons once; getItem and getItemId
        // below are not backed by any data.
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
    public View getView(int position, View view, ViewGroup arg2) {
        // A null view means the list has nothing to recycle: inflate the row and look each button
        // up once, then store the holder as the tag so later calls with a recycled view skip the
        // findViewById lookups.
        if(view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.personal_fragment_list_item, null);
            viewHolder.button_personal_info_face = (Button) view.findViewById(R.id.button_personal_info_face);
            viewHolder.button_personal_info_name = (Button) view.findViewById(R.id.button_personal_info_name);
            viewHolder.button_personal_info_gender = (Button) view.findViewById(R.id.button_personal_info_gender);
            viewHolder.button_personal_info_role = (Button) view.findViewById(R.id.button_personal_info_role);
            viewHolder.button_personal_info_location = (Button) view.findViewById(R.id.button_personal_info_location);
            viewHolder.button_personal_info_office = (Button) view.findViewById(R.id.button_personal_info_office);
            viewHolder.button_personal_info_LGroup = (Button) view.findViewById(R.id.button_personal_info_LGroup);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();

        }

        // Listeners are set outside the inflate branch, so a recycled view also ends up calling
        // this adaptor's fragment; setting a new listener replaces the previous one on the same
        // button.
        viewHolder.button_personal_info_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.jumpToAlbum();
            }
        });

        viewHolder.button_personal_info_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.nameJumper();
            }
        });

        viewHolder.button_personal_info_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.genderJumper();
            }
        });

        viewHolder.button_personal_info_role.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.roleJumper();
            }
        });

        viewHolder.button_personal_info_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.cityJumper();
            }
        });

        viewHolder.button_personal_info_office.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.workingPlaceJumper();
            }
        });

        viewHolder.button_personal_info_LGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.organizationJumper();
            }
        });
        return view;
    }

    /**
     * Caches the seven buttons of one inflated row so each is found by id only once per view.
     */
    static final class ViewHolder {
        Button button_personal_info_face;
        Button button_personal_info_name;
        Button button_personal_info_gender;
        Button button_personal_info_role;
        Button button_personal_info_location;
        Button button_personal_info_office;
        Button button_personal_info_LGroup;
    }
}
