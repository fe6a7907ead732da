/*
 * Stand-in for com.karumi.headerrecyclerview.HeaderRecyclerViewAdapter (HeaderRecyclerView library, not
 * served by Maven Central). Own code: a RecyclerView adapter of an optional header row, the item rows and an
 * optional footer row; a row is there when its header/footer object is set. Subclasses create and bind each
 * kind of row; positions given to them are adapter positions, and getItem(position) maps one to its item.
 * Only the members the app uses: setItems, setFooter, getItem and the six create/bind methods (plus setHeader,
 * the header row's counterpart of setFooter).
 */
package com.karumi.headerrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderRecyclerViewAdapter<VH extends RecyclerView.ViewHolder, H, T, F>
        extends RecyclerView.Adapter<VH> {

    protected static final int TYPE_HEADER = -2;
    protected static final int TYPE_ITEM = -1;
    protected static final int TYPE_FOOTER = -3;

    private H header;
    private List<T> items = new ArrayList<>();
    private F footer;

    public void setHeader(H header) {
        this.header = header;
    }

    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    public void setFooter(F footer) {
        this.footer = footer;
    }

    protected boolean hasHeader() {
        return header != null;
    }

    protected boolean hasFooter() {
        return footer != null;
    }

    /** The item shown at the given adapter position. */
    protected T getItem(int position) {
        return items.get(hasHeader() ? position - 1 : position);
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader() && position == 0) {
            return TYPE_HEADER;
        }
        if (hasFooter() && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, viewType);
            case TYPE_FOOTER:
                return onCreateFooterViewHolder(parent, viewType);
            default:
                return onCreateItemViewHolder(parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                onBindHeaderViewHolder(holder, position);
                break;
            case TYPE_FOOTER:
                onBindFooterViewHolder(holder, position);
                break;
            default:
                onBindItemViewHolder(holder, position);
                break;
        }
    }

    protected abstract VH onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindHeaderViewHolder(VH holder, int position);

    protected abstract void onBindItemViewHolder(VH holder, int position);

    protected abstract void onBindFooterViewHolder(VH holder, int position);
}
