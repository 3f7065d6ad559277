/*
 * Caches the title, subtitle and icon views of one control-panel row, so binding does not repeat
 * findViewById lookups each time.
 */
package com.mimeren.speaker.assistant.pages.font.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mimeren.speaker.assistant.R;

public class ControlItemViewHolder extends RecyclerView.ViewHolder {
    public TextView tv_item_title;
    public TextView tv_item_sub_title;
    public ImageView iv_item_icon;
    /**
     * The inflated view must contain all three ids; a missing one leaves its field null.
     */
    public ControlItemViewHolder(View itemView){
        super(itemView);
        tv_item_title = itemView.findViewById(R.id.tv_item_title);
        tv_item_sub_title = itemView.findViewById(R.id.tv_item_sub_title);
        iv_item_icon = itemView.findViewById(R.id.iv_item_icon);
    }
}
