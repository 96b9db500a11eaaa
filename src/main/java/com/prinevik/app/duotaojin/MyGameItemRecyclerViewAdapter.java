/*
 * Feeds a RecyclerView with one row per DummyItem plus a single footer row at the end, so the
 * adapter reports one more position than the list holds. getItemViewType marks the last position
 * as type 2, and onCreateViewHolder inflates the footer layout for it. Every other position gets a
 * ViewHolder filled from mValues at the same index. Taps go to the
 * OnListFragmentInteractionListener: the row body reports the selected item, and the other
 * clickable areas call onJump2Reg.
 */
package com.prinevik.app.duotaojin;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinevik.app.duotaojin.dummy.DummyContent.DummyItem;
import com.prinevik.app.duotaojin.GameItemFragment.OnListFragmentInteractionListener;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 游戏列表的适配器，最后一项为底部栏
 */
public class MyGameItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the reference passed to the constructor, and the row count is read from it on every
     * getItemCount call.
     */
    private final List<DummyItem> mValues;
    private final OnListFragmentInteractionListener mListener;

    public MyGameItemRecyclerViewAdapter(List<DummyItem> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer always takes the final position. With an empty list, getItemCount is 1, so
        // position 0 is the footer. Type 2 means footer and 1 means game row, and
        // onCreateViewHolder checks these same values.
        if (position == getItemCount()-1){
            return 2;
        }else{
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_gameitem_bottom, parent, false);
            return new BottomViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_gameitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Tests the position rather than the view type. Both agree because both compare with
        // getItemCount()-1, and the casts below rely on that match.
        if (position == getItemCount()-1) {
            BottomViewHolder holder = (BottomViewHolder) viewHolder;
            // Footer taps go straight to onJump2Reg on the listener given to the constructor.
            holder.llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onJump2Reg();
                }
            });
        }else{
            final ViewHolder holder = (ViewHolder) viewHolder;
            // Stored on the holder so the click listener below reads the item currently bound to
            // it.
            holder.mItem = mValues.get(position);
            holder.tvMoney.setText(mValues.get(position).money);
            holder.tvDec.setText(mValues.get(position).playgame);

            // The highlight is the count plus a trailing "+". For example, yiyourencanyu "1200"
            // gives "1200+" and joinStr "已有1200+人参与", and the spans cover indexes 2 to 7, just
            // after the two-character prefix.
            String highLightStr = mValues.get(position).yiyourencanyu + "+";
            String joinStr = "已有" + highLightStr + "人参与";
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(joinStr);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
            // Both spans use the same range, so the count is enlarged 1.2 times and recoloured
            // together. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
            // style.
            spannableBuilder.setSpan(sizeSpan, 2, 2 + highLightStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#fb6821"));
            spannableBuilder.setSpan(colorSpan, 2, 2 + highLightStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvJoin.setText(spannableBuilder);
            holder.tvTitle.setText(mValues.get(position).title);
            holder.tvTag.setText(mValues.get(position).tag);

            holder.tvMashangz.setText(mValues.get(position).mashangzhuan);
            // Picasso loads icon_url asynchronously into the reused ImageView, and a new load into
            // the same view replaces the earlier one.
            Picasso.get().load(mValues.get(position).icon_url).into(holder.imv);
            // The whole row reports the bound item, while the llMashangz and llRoot areas below
            // call onJump2Reg instead. Whichever view receives the touch decides which callback
            // fires.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
            holder.llMashangz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onJump2Reg();
                    }
                }
            });
            holder.llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onJump2Reg();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still shows it.
        return mValues.size() + 1;
    }

    /**
     * Holds only the footer's clickable container, found by R.id.ll_bottom.
     */
    public class BottomViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout llRoot;

        public BottomViewHolder(View itemView) {
            super(itemView);
            llRoot = itemView.findViewById(R.id.ll_bottom);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView imv;
        public final TextView tvTitle;
        public final TextView tvTag;
        public final TextView tvDec;
        public final TextView tvJoin;
        public final TextView tvMoney;
        public final TextView tvMashangz;
        public final LinearLayout llMashangz;
        public final LinearLayout llRoot;
        /**
         * Set in onBindViewHolder rather than in the constructor, because one holder is reused for
         * different positions.
         */
        public DummyItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imv = view.findViewById(R.id.imv_icon);
            tvTitle = view.findViewById(R.id.tv_title);
            tvTag = view.findViewById(R.id.tv_tag);
            tvDec = view.findViewById(R.id.tv_wanyoux);
            tvJoin = view.findViewById(R.id.tv_join);
            tvMoney = view.findViewById(R.id.item_number);
            tvMashangz = view.findViewById(R.id.tv_mashangz);
            llMashangz = view.findViewById(R.id.ll_mashangz);
            llRoot = view.findViewById(R.id.ll_root);
        }
    }
}
