/*
 * The service tab fragment. Its layout offers four views that all open FoundationSearch: two
 * images, a button and the enclosing layout. onCreateView inflates the layout into ServiceView
 * first, because foundationSearchBtn finds every view through it.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import team.SJTU.Yanjiuseng.R;

public class ServiceFragment extends Fragment{

    /**
     * Set in onCreateView and used by foundationSearchBtn to look up its child views.
     */
    private View ServiceView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ServiceView = inflater.inflate(R.layout.fragment_service,container,false);
        foundationSearchBtn();

        return ServiceView;
    }

    private void foundationSearchBtn(){
        ImageView fundation_img = (ImageView) ServiceView.findViewById(R.id.fundation_img);
        fundation_img.setOnClickListener(new View.OnClickListener(){
           @Override
            public void onClick(View v){
               // Each listener starts the same activity with no extras and uses startActivity, so
               // no result comes back here.
               Intent in = new Intent(getActivity(),FoundationSearch.class);
               startActivity(in);
           }
        });

        Button btn_domain = (Button) ServiceView.findViewById(R.id.btn_domain);
        btn_domain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent in = new Intent(getActivity(),FoundationSearch.class);
                startActivity(in);
            }
        });

        ImageView foundationBtn = (ImageView) ServiceView.findViewById(R.id.click_iv);
        foundationBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent in = new Intent(getActivity(),FoundationSearch.class);
                startActivity(in);
            }
        });
        // The surrounding layout gets the same listener as well, so tapping its area also leads to
        // the same screen.
        RelativeLayout foundation_rl = (RelativeLayout) ServiceView.findViewById(R.id.foundation_layout);
        foundation_rl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent in = new Intent(getActivity(),FoundationSearch.class);
                startActivity(in);
            }
        });

    }
}
