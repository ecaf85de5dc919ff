/*
 * Binds a list of CollectionModel entries to list rows and hands row clicks to the owning
 * MyCollection fragment. Each row shows a 1-based sequence number, the entry's content text, an
 * image loaded through ImageLoader, and a cancel control. A content click either opens a topic in
 * the fragment or starts a view intent for a web address, and a cancel click asks the fragment to
 * drop that collection. The list is held by reference, so changes the caller makes to it show on
 * the next redraw.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.R;

public class CollectionAdaptor extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<CollectionModel> modelList;
    /**
     * Reassigned on every getView call, so it only ever refers to the holder of the row bound most
     * recently.
     */
    ViewHolder viewHolder;
    private ImageLoader imageLoader;
    private MyCollection frag;

    public CollectionAdaptor(Context context, MyCollection frag, ArrayList<CollectionModel> list) {
        this.context = context;
        modelList = list;
        this.frag = frag;
        inflater =  LayoutInflater.from(context);;
        imageLoader=ImageLoader.getInstance();
    }

    public int getCount() {
        return modelList.size();
    }

    public Object getItem(int position) {
        return modelList.get(position);
    }

    /**
     * The row id is just the position, so ids are not stable when entries are removed.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {

        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups run
        // only when a row is first inflated.
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_collection_item, null);
            viewHolder.sequenceNum = (TextView) convertView.findViewById(R.id.sequenceNum);
            viewHolder.link_tv = (TextView) convertView.findViewById(R.id.link_tv);
            viewHolder.linkImg = (ImageView) convertView.findViewById(R.id.linkImg);
            viewHolder.cancelCollection_tv = (TextView) convertView.findViewById(R.id.collectionCancel);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Positions are 0-based, so the first row reads "1.".
        viewHolder.sequenceNum.setText((position+1)+".");
        viewHolder.link_tv.setText(modelList.get(position).getContent());
        // Listeners are set again on every bind because a recycled row would otherwise keep the
        // click handler of the entry it showed before.
        viewHolder.link_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "#"开头的链接指向话题，其余作为网页打开
                String link = modelList.get(position).getLink();
                if(link.startsWith("#")) {
                    String topicID = link.substring(1);
                    frag.jumpToTopicContent(topicID);
                } else {
                    if(!(link.startsWith("http://")) && !(link.startsWith("https://"))) {
                        link = "http://" + modelList.get(position).getLink();
                    }
                    Uri uri = Uri.parse(link);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    frag.startActivity(it);
                }
            }
        });
        viewHolder.cancelCollection_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is passed along with the collect ID so the fragment can tell which
                // row to remove.
                frag.cancelCollection(modelList.get(position).getCollectID(), position);
            }
        });

        ImageLoader imageLoader=ImageLoader.getInstance();
        imageLoader.displayImage(this.modelList.get(position).getImage(),viewHolder.linkImg);


        return convertView;
    }

    /**
     * Stored as the row view's tag so getView can reuse the looked-up child views.
     */
    final static class ViewHolder {
        private TextView sequenceNum;
        private TextView link_tv;
        private ImageView linkImg;
        private TextView cancelCollection_tv;
    }

}
