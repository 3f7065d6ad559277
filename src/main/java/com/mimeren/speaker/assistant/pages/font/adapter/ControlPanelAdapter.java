/*
 * Builds a fixed list of five control-panel entries, each a Chinese title with an English
 * subtitle, and binds each into a row showing the title, the subtitle and an icon chosen by row
 * position. The list is filled once in the constructor and is not changed afterwards, so the count
 * stays at five and a row's position also serves as its stable id. Icons are matched by index in
 * onBindViewHolder, so the order of items in init and the order of the switch cases must stay in
 * step.
 */
package com.mimeren.speaker.assistant.pages.font.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.font.bean.ControlItem;
import com.mimeren.speaker.assistant.pages.font.viewholder.ControlItemViewHolder;

import java.util.ArrayList;

/**
 * Raw adapter type: holders are typed as RecyclerView.ViewHolder and are cast to
 * ControlItemViewHolder when bound.
 */
public class ControlPanelAdapter extends RecyclerView.Adapter{

    /**
     * Row models in display order; indexes 0 to 4 line up with the icon cases in onBindViewHolder.
     */
    private ArrayList<ControlItem> data;
    private Context mContext;

    public ControlPanelAdapter(Context context){
        mContext = context;
        init();
    }

    /**
     * Replaces the list with a new one instead of appending to it, so the size is five after every
     * call.
     */
    public void init(){
        data = new ArrayList<>();
        ControlItem controlItem = new ControlItem();
        controlItem.control_name = "基本控制";
        controlItem.control_sub_title = "Basic control";
        data.add(controlItem);

        controlItem = new ControlItem();
        controlItem.control_name = "歌词背景";
        controlItem.control_sub_title = "Background";
        data.add(controlItem);

        controlItem = new ControlItem();
        controlItem.control_name = "歌词字体";
        controlItem.control_sub_title = "Font selection";
        data.add(controlItem);

        controlItem = new ControlItem();
        controlItem.control_name = "电子相册";
        controlItem.control_sub_title = "Photo album";
        data.add(controlItem);

        controlItem = new ControlItem();
        controlItem.control_name = "时钟选择";
        controlItem.control_sub_title = "Clock selection";
        data.add(controlItem);

        // Stable ids must be declared before the adapter gets observers; the constructor runs this
        // before ControlPanelActivity calls setAdapter.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so RecyclerView adds the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        return new ControlItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.viewholder_device_control_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int item_index = holder.getAdapterPosition();
        ControlItemViewHolder controlItemViewHolder = (ControlItemViewHolder) holder;
        controlItemViewHolder.tv_item_title.setText(data.get(item_index).control_name);
        controlItemViewHolder.tv_item_sub_title.setText(data.get(item_index).control_sub_title);
        // A position outside 0 to 4 matches no case and keeps the icon the recycled view already
        // had; with five items this case does not come up.
        switch (item_index){
            case 0:
                controlItemViewHolder.iv_item_icon.setImageResource(R.drawable.control_item_icon_basic);
                break;
            case 1:
                controlItemViewHolder.iv_item_icon.setImageResource(R.drawable.control_item_icon_bg);
                break;
            case 2:
                controlItemViewHolder.iv_item_icon.setImageResource(R.drawable.control_item_icon_font);
                break;
            case 3:
                controlItemViewHolder.iv_item_icon.setImageResource(R.drawable.control_item_icon_photo);
                break;
            case 4:
                controlItemViewHolder.iv_item_icon.setImageResource(R.drawable.control_item_icon_clock);
                break;
        }

        controlItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null guard only; data is set in the constructor and is non-null after it.
        return data==null ? 0 : data.size();
    }

    @Override
    public long getItemId(int position) {
        // Position works as a stable id only because the list is never reordered or changed after
        // init.
        return position;
    }

}
