/*
 * Shows the fixed game list from DummyContent in a vertical RecyclerView and passes taps to the
 * host activity. onAttach casts the host context to OnListFragmentInteractionListener, so a host
 * that doesn't implement it fails with a ClassCastException on attach. onCreateView hands that
 * listener to the adapter, and onDetach drops it.
 */
package com.prinevik.app.duotaojin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevik.app.duotaojin.dummy.DummyContent;
import com.prinevik.app.duotaojin.dummy.DummyContent.DummyItem;

/**
 游戏列表，点击交给宿主 Activity
 */
public class GameItemFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must itself be a RecyclerView, because the inflated view is cast to
        // one and returned as the fragment's whole view.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_gameitem_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new MyGameItemRecyclerViewAdapter(DummyContent.ITEMS, mListener));
        return recyclerView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * In MainActivity, onListFragmentInteraction only forwards to onJump2Reg, so every list tap
     * opens registration.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyItem item);

        void onJump2Reg();
    }
}
