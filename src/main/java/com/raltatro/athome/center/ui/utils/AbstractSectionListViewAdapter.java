package com.raltatro.athome.center.ui.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Generic {@link android.widget.ListAdapter} for a ListView with section headers and items in those sections.
 */
public abstract class AbstractSectionListViewAdapter extends BaseAdapter {
    
    /**
     * Marker for list view item views
     */
    public static interface ISectionItemViewHolder {}

    /**
     * Marker for section headers
     */
    public static interface ISectionHeaderViewHolder {}

    /**
     * Decoded list position: a section index plus a row in it, where row -1 is the header.
     * Equality and hashing use both fields. As a non-static inner class, each instance holds a
     * reference to its adapter.
     */
    public class SectionItemIndex {
        /** section index or -1 if not valid */
        public int section;
        /** row index within the section or -1 for headers 
         * @see AbstractSectionListViewAdapter#isSectionHeader(int) */
        public int row;
        
        @Override
        public boolean equals(Object o) {
            boolean ret = true;
            if (o != this) {
                if (o == null || getClass() != o.getClass()) {
                    ret = false;
                } else {
                    SectionItemIndex compareObj = (SectionItemIndex)o;
                    if ((section != compareObj.section) || (row != compareObj.row)) {
                        ret = false;
                    }
                }
            }
            return ret;
        }
        
        @Override
        public int hashCode() {
            // Equal indices always give equal hashes, as equals requires; e.g. section 2, row -1
            // gives 65.
            return ((section)*33+row);
        }
    }
    
    private static final int SECTION_ITEM_TYPE = 0;
    private static final int SECTION_HEADER_TYPE = 1;
    private static final int[] VIEW_TYPES = new int[] { SECTION_ITEM_TYPE, SECTION_HEADER_TYPE };
    
    
    /**
     * by default returns 0
     * @param sectionNumber index of the section
     * @return id of the section header
     */
    protected long getSectionHeaderId(int sectionNumber) {
        return 0;
    };
    
    /**
     * by default returns 0
     * @param sectionItem section index and item index of the item
     * @return id of the item
     */
    protected long getItem_id(SectionItemIndex sectionItem) {
        return 0;
    };

    /**
     * by default returns null 
     * @param sectionNumber index of the section
     * @return what was provided in {@link #getItem(int)} else null;
     */
    protected Object getSectionHeaderObject(int sectionNumber) {
        return null;
    };
    
    /**
     * by default returns null
     * @param sectionItem section index and item index of the item
     * @return data object of this item
     */
    protected Object getItemObject(SectionItemIndex sectionItem) {
        return null;
    };
    
    /**
     * Sets content for the given section (Header)
     * @param convertView recycled object - maybe a previous view from this header or item or is null
     * @param sectionNumber index of the section
     * @return view, if convertView is not of the proper type implement {@link ISectionHeaderViewHolder}
     *      You may want to {@link ViewHolderUtils#findViewHolder(View)} as code below.
     *      <code> View v = convertView;
     *           v = ViewHolderUtils.findViewHolder(v);
     *           if (!(v instanceof MyHeaderViewHolder)) {
     *              v = new MyHeaderViewHolder(inflater, container)
     *           } else {
     *              v = (MyHeaderViewHolder)v;
     *           }
     *           ((MyHeaderViewHolder)v).bind(section);
     *      </code>
     */
    abstract protected View getSectionHeaderView(View convertView, int sectionNumber);

    /**
     * Sets content for the given item in section.
     * @param convertView recycled object - see {@link #getSectionHeaderView(View, int)}
     * @param sectionItem section index and item index of the item, row < 0 never happens 
     * @return view, if convertView is not of the proper type implement {@link ISectionItemViewHolder}
     *      You may want to {@link ViewHolderUtils#findViewHolder(View)} in case of different item types look at {@link #getItemViewType(int)}
     *      <code> View v = convertView;
     *           if (getItemViewType(position) == ITEM_TYPE) {
     *               v = ViewHolderUtils.findViewHolder(v);
     *               if (!(v instanceof MyItemViewHolder)) {
     *                   v = new MyItemViewHolder(inflater, container)
     *               } else {
     *                   v = (MyItemViewHolder)v;
     *               }
     *               ((MyItemViewHolder)v).bind(item);
     *           } else
     *      </code>
     */
    abstract protected View getItemView(View convertView, SectionItemIndex sectionItem);

    /** @return number of sections in the adapter */
    protected abstract int getSectionCount();

    /**
     * @param sectionNumber must be in range of [0 .. {@link #getSectionCount()} )
     * @return items in the given section (headers don't count)
     */
    protected abstract int getItemCountOfSection(int sectionNumber);

    @Override
    public final long getItemId(int position) {
        long id;
        SectionItemIndex sectionItem = getSectionItemIndex(position);
        if (sectionItem.row == -1) {
            // header
            id = getSectionHeaderId(sectionItem.section);
        } else {
            id = getItem_id(sectionItem);
        }
        return id;
    }

    @Override
    public final Object getItem(int position) {
        SectionItemIndex sectionItem = getSectionItemIndex(position);
        if (sectionItem.row == -1) {
            // header
            return getSectionHeaderObject(sectionItem.section);
        } else {
            return getItemObject(sectionItem);
        }
    }

    @Override
    public final int getCount() {
        // Each section adds one header row plus its items, so an empty section still shows its
        // header. Counts 2 and 1 give 5 rows; no sections give 0.
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getItemCountOfSection(section) + 1;
        }
        return count;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SectionItemIndex sectionItem = getSectionItemIndex(position);
        // A recycled view whose tag is not the matching marker holder is dropped, so getItemView
        // never gets a header view and getSectionHeaderView never gets an item view.
        if (getItemViewType(position) == SECTION_ITEM_TYPE) {
            if (v != null && !(v.getTag() instanceof ISectionItemViewHolder)) {
                v = null;
            }
            v = getItemView(v, sectionItem);
        } else if (getItemViewType(position) == SECTION_HEADER_TYPE) {
            if (v != null && !(v.getTag() instanceof ISectionHeaderViewHolder)) {
                v = null;
            }
            v = getSectionHeaderView(v, sectionItem.section);
        }
        return v;
    }

    @Override
    public final int getViewTypeCount() {
        // ListView requires getItemViewType to return values in [0, getViewTypeCount()). The two
        // type constants 0 and 1 must stay below VIEW_TYPES.length.
        return VIEW_TYPES.length;
    }

    @Override
    public final int getItemViewType(int position) {
        SectionItemIndex sectionItem = getSectionItemIndex(position);
        return ((sectionItem.row == -1) ? SECTION_HEADER_TYPE : SECTION_ITEM_TYPE);
    }
    
    /**
     * @param position 
     * @return the index into the data, can be used to derive section and row, -1 indicates a header!
     * @see AbstractSectionListViewAdapter#getSectionItemIndex(int)
     */
    public SectionItemIndex getSectionItemIndex(int position) {
        // Starts at the last position and walks sections from last to first, subtracting each
        // block (header plus items) until the position lies above what remains. Every call walks
        // all sections, and getView triggers several such calls.
        int rest = getCount() - 1;
        SectionItemIndex ret = new SectionItemIndex();
        // always stop at -1 to make sure to give an index to section 0
        for (int section = getSectionCount() - 1; section >= -1; section--) {
            rest -= getItemCountOfSection(section) + 1;
            if (position > rest) {
                // -2 so that the header of the section gets row -1
                ret.section = section;
                // Counts 2 and 1: section 1 leaves rest 2, so position 3 is row -1 (header) and 4
                // is row 0. Section 0 leaves rest -1, so position 0 is its header and 1 and 2 are
                // rows 0 and 1.
                ret.row = position - rest - 2;
                break;
            } 
        }
        return ret;
    }
    
    /**
     * @param position
     * @return true, if position requires a section header, else false
     * @see #getItemViewType(int)
     */
    public final boolean isSectionHeader(int position) {
        SectionItemIndex sectionItem = getSectionItemIndex(position);
        return (sectionItem.row == -1);
    }
}
