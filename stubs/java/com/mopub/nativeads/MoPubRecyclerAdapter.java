/*
 * Stand-in for com.mopub.nativeads.MoPubRecyclerAdapter (MoPub native ads). Ad services are not rebuilt:
 * no ad is requested or placed, so this adapter shows exactly the rows of the adapter it wraps, at the same
 * positions, and passes on that adapter's change notices.
 * Only the members the app calls: the constructor, registerAdRenderer, loadAds, refreshAds, destroy.
 */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every position, view type, id, holder and lifecycle call goes straight to the wrapped adapter,
 * and its change notices are relayed through the observer that the constructor registers and
 * destroy() removes. loadAds and refreshAds have empty bodies here, unlike MoPub's adapter, which
 * requests native ads and inserts them between the wrapped rows, shifting positions.
 */
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter mOriginalAdapter;
    private final List<MoPubAdRenderer> mRenderers = new ArrayList<>();
    private boolean mObserving;

    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyItemMoved(fromPosition, toPosition);
        }
    };

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter) {
        mOriginalAdapter = originalAdapter;
        setHasStableIds(originalAdapter.hasStableIds());
        mOriginalAdapter.registerAdapterDataObserver(mObserver);
        mObserving = true;
    }

    /**
     * Renderers are only kept in a list for destroy() to clear; none is used.
     */
    public void registerAdRenderer(MoPubAdRenderer adRenderer) {
        mRenderers.add(adRenderer);
    }

    /** No ad is requested: the rows stay those of the wrapped adapter. */
    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    /** No ad is requested: the rows stay those of the wrapped adapter. */
    public void refreshAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void destroy() {
        if (mObserving) {
            mOriginalAdapter.unregisterAdapterDataObserver(mObserver);
            mObserving = false;
        }
        mRenderers.clear();
    }

    @Override
    public int getItemCount() {
        return mOriginalAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mOriginalAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return mOriginalAdapter.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mOriginalAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mOriginalAdapter.onBindViewHolder(holder, position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        mOriginalAdapter.onBindViewHolder(holder, position, payloads);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        mOriginalAdapter.onViewRecycled(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return mOriginalAdapter.onFailedToRecycleView(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        mOriginalAdapter.onViewAttachedToWindow(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        mOriginalAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mOriginalAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mOriginalAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}
