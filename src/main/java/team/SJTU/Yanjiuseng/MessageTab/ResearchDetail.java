/*
 * Lists research directions read from two files in the app's internal storage. The parent file is
 * space-separated; the child file is '#'-separated groups, each space-separated, where group i
 * belongs to parent i. updateResearch flattens these into one row per child, and createList then
 * binds the rows to the ListView through the adaptor. write saves a string to such a file.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MessageTab.ResearchDetailPackage.ResearchDetailAdaptor;
import team.SJTU.Yanjiuseng.MessageTab.ResearchDetailPackage.ResearchDetailModel;
import team.SJTU.Yanjiuseng.R;

public class ResearchDetail extends Fragment {
    View ResearchDetailView;
    ImageView cancelBtn;
    private ArrayList<ResearchDetailModel> list = new ArrayList<ResearchDetailModel>();
    /**
     * Holds one group per parent direction, in the same order.
     */
    String[] childrenDirArray; //用于存放个人设置的研究方向
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ResearchDetailView = inflater.inflate(R.layout.fragment_research_detail,container,false);
        this.createBackButton();
        //读取写过的研究方向，创建对应的list
        this.updateResearch();
        // Runs after updateResearch, so the adaptor receives a list that is already filled.
        this.createList();
        return ResearchDetailView;
    }
    public void createBackButton() {
        cancelBtn = (ImageView) ResearchDetailView.findViewById(R.id.backBtn);
        //设置事件监听
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击按钮回退
                getFragmentManager().popBackStack();
            }
        });
    }
    /****
     * 根据list创建研究方向的listView
     */
    public void createList(){
        ListView direction_lv = (ListView) ResearchDetailView.findViewById(R.id.direction_lv);
        ResearchDetailAdaptor adaptor = new ResearchDetailAdaptor(getActivity(), list);
        direction_lv.setAdapter(adaptor);
    }

    /**
     * 从内部存储读取研究方向，生成list
     */
   private void updateResearch() {
        String[] fatherDirArray = read("message_personFatherDirection").split(" ");
        // The limit of -1 keeps trailing empty groups; for example, "a b#" gives ["a b", ""].
        childrenDirArray = read("message_personChildDirection").split("#", -1);
        for (int i = 0; i < fatherDirArray.length; i++) {
            // For example, parents "AI Math" and children "ML CV#Algebra" give the rows (AI, ML,
            // shown), (AI, CV, hidden), (Math, Algebra, shown). There must be at least as many
            // groups as parents.
            String[] childResearchArray = (childrenDirArray[i].split(" "));
            for (int j =0; j < childResearchArray.length; j++) {
                ResearchDetailModel model = new ResearchDetailModel();
                model.setMajor4(fatherDirArray[i]);
                model.setMajor5(childResearchArray[j]);
                // Only the first child of each parent shows the parent name, so the rows read as
                // groups.
                if (j == 0) {
                    model.setIsMajor4Show(true); //第一个研究方向要显示父研究方向
                }
                else{
                    model.setIsMajor4Show(false); //其他研究方向不要显示父研究方向
                }
                list.add(model);
            }
        }
    }

    /**
     * 读取内部存储，获得String类型的返回值
     */
    public String read(String fileName) {
        // A missing file returns this empty string; any other exception returns null.
        String s = "";
        try {
            FileInputStream inStream = getActivity().openFileInput(fileName);

            // Reads in 1024-byte chunks until read returns -1; toString decodes with the platform
            // default charset.
            byte[] buffer = new byte[1024];
            int length = -1;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            while((length = inStream.read(buffer)) != -1) {
                byteStream.write(buffer,0,length);
            }
            inStream.close();
            return byteStream.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /***
     *写入内部存储
     */
    public void write(String fileName, String msg) {
        // A null msg writes nothing; otherwise MODE_PRIVATE replaces the file's contents.
        if (msg != null) {
            try {
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
