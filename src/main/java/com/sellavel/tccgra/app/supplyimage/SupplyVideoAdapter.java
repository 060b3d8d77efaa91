package com.sellavel.tccgra.app.supplyimage;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellavel.tccgra.R;

import ezek.tool.TimeFormat;

import java.util.LinkedList;

/**
 * This adapter edits the items in the list it is given: ticking a row writes that item's isDel.
 */
public class SupplyVideoAdapter extends RecyclerView.Adapter<SupplyVideoAdapter.MyViewHolder> {
    LinkedList<VideoList> vdList;
    private final String TAG="~~YYao~~";
    // Provide a suitable constructor (depends on the kind of dataset)
    public SupplyVideoAdapter(LinkedList<VideoList> myDataset) {
        vdList = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_video, parent, false);

        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String time="",name="";
        boolean isChk=false;
        // A missing date shows as blank, and a non-empty date is shown without seconds.
        if(vdList.get(position).getCrDate()!=null) {
            time = vdList.get(position).getCrDate().toString();
            if(!TextUtils.isEmpty(time))
                time= TimeFormat.dateNoSecFormat(time);
        }
        if(vdList.get(position).getFileOName()!=null)
            name= vdList.get(position).getFileOName().toString();
        // Any non-empty isDel counts as ticked.
        if(vdList.get(position).getIsDel()!=null && !"".equals(vdList.get(position).getIsDel()))
            isChk=true;

        holder.videoUpTime.setText(time);
        holder.videoUpName.setText(name);

        // The listener is removed first because a recycled holder still has the listener for its
        // previous position. Otherwise setChecked would fire it and overwrite the other item's
        // isDel.
        holder.videoDelCB.setOnCheckedChangeListener(null);
        holder.videoDelCB.setChecked(isChk);

        holder.videoDelCB
                .setOnCheckedChangeListener(
                        new CheckBox.OnCheckedChangeListener() {
                            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                String QQ="";
                                // Ticking stores the video number, or "" if it is null. Unticking
                                // stores "", which reads back as unticked.
                                if(vdList.get(position).getVideoNo()!=null && isChecked){
                                    QQ=vdList.get(position).getVideoNo().toString();
                                }
                                Log.e(TAG,"videoDelCB QQ:"+QQ);

                                vdList.get(position).setIsDel(QQ);
                            }
                        });
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if(vdList!=null)
            return vdList.size();
        else
            return 0;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView videoUpTime,videoUpName;
        public CheckBox videoDelCB;

        public MyViewHolder(View v) {
            super(v);
            videoUpTime = v.findViewById(R.id.videoUpTime);
            videoUpName = v.findViewById(R.id.videoUpName);
            videoDelCB = v.findViewById(R.id.videoDelCB);
        }
    }
}
