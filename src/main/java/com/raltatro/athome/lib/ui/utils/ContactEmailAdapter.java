/*
 * Supplies contact email suggestions from the Android contacts provider to a dropdown. The
 * constructor queries every email row matching FILTER in ORDER, caches column indexes from that
 * cursor, and bindView reads them into each row's cached views. Each filter pass queries the
 * provider's filter URI with the typed text and swaps the new cursor in, closing the old one; the
 * chosen suggestion becomes its email address.
 */
package com.raltatro.athome.lib.ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.lib.R;

/**
 *
 * CursorAdapter: Simple cursor adapter to map a ContactsContract.Contacts column to an item
 * CursorFilter: Allows you to filter out whether to reissue a query publish a new cursor
 *
 */
public class ContactEmailAdapter extends CursorAdapter implements Filterable {
    final Context mContext;
    final LayoutInflater mLayoutInflater;

    /**
     * Indexes are taken once from the initial cursor; later filtered cursors use the same
     * PROJECTION, so these positions stay valid after swaps.
     */
    final int mEmailAddressIdx;
    final int mDisplayNameIdx;
    final int mPhotoThumbnailUriIdx;

    String mFilter;
    String mOrder;

    static final String[] PROJECTION = new String[] {
        Email._ID, //0
        Email.DISPLAY_NAME, //1
        Email.DATA, //2
        Email.IN_VISIBLE_GROUP, //3
        Email.PHOTO_THUMBNAIL_URI, //4
    };

    // Only non-empty addresses from visible groups.
    final static String FILTER =
        Email.DATA + " NOT LIKE ''"
        + " AND " + Email.IN_VISIBLE_GROUP + " LIKE 1";


    // 2 is mostly any @ (of course), 1 is just the name with no @
    final static String ORDER = "CASE WHEN " + Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
        Email.DISPLAY_NAME + ", " +
        Email.DATA + " COLLATE NOCASE";

    public ContactEmailAdapter(Context context) {
        super(context,
                context.getContentResolver().query(
                    Email.CONTENT_URI,
                    PROJECTION,
                    FILTER,
                    null,
                    ORDER
                ), true);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mEmailAddressIdx = getCursor().getColumnIndexOrThrow(Email.DATA);
        mDisplayNameIdx = getCursor().getColumnIndexOrThrow(Email.DISPLAY_NAME);
        mPhotoThumbnailUriIdx = getCursor().getColumnIndexOrThrow(Email.PHOTO_THUMBNAIL_URI);
    }

    public Filter getFilter() {
        return new CursorFilter();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String displayName = cursor.getString(mDisplayNameIdx);
        final String emailAddress = cursor.getString(mEmailAddressIdx);
        final String photoThumbnailUri = cursor.getString(mPhotoThumbnailUriIdx);

        // The tag set in newView holds the looked-up child views, so binding avoids repeated
        // findViewById calls.
        ViewTag vt = (ViewTag) view.getTag();

        vt.nameTv.setText(displayName);
        vt.emailTv.setText(emailAddress);
        // Rows without a thumbnail fall back to the bundled contact picture, which also replaces a
        // recycled view's previous image.
        if (photoThumbnailUri != null)
            vt.icon.setImageURI(Uri.parse(photoThumbnailUri));
        else
            vt.icon.setImageResource(R.drawable.ic_contact_picture);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so layout params from the item layout's root are not applied
        // here.
        View v = mLayoutInflater.inflate(R.layout.chips_recipient_dropdown_item, null);
        v.setTag(new ViewTag(v));

        return v;
    }

    /**
     * This is an inner class to allow direct access to variables of its enclosing class.
     */
    private class CursorFilter extends Filter {
        /**
         * Picking a suggestion inserts the email column of the selected row, not the display name.
         */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Cursor) resultValue).getString(mEmailAddressIdx);
        }

        /**
         * Runs on the Filter's worker thread; the constraint is appended as a path segment to the
         * email filter URI, queried with the same projection, selection and order as the
         * constructor so the cached indexes still apply.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // filters by name/email
            Cursor cursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(Email.CONTENT_FILTER_URI, constraint.toString()),
                    PROJECTION,
                    FILTER,
                    null,
                    ORDER
                   );

            FilterResults results = new FilterResults();
            // A null cursor from the provider is reported as zero results, and publishResults then
            // keeps the current cursor.
            if (cursor != null) {
                results.count = cursor.getCount();
                results.values = cursor;
            } else {
                results.count = 0;
                results.values = null;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Cursor oldCursor = getCursor();
            final Cursor newCursor = (Cursor) results.values;
            // Skipping null or identical cursors avoids closing the cursor still in use;
            // swapCursor returns the replaced one, which this adapter then closes.
            if (newCursor != null && newCursor != oldCursor) {
                oldCursor = swapCursor(newCursor);
                if (oldCursor != null)
                    oldCursor.close();
            }
        }
    }

    /**
     * Holds a row's title, text1 and icon views, found once in newView and reused by each
     * bindView.
     */
    private class ViewTag {
        public final TextView nameTv;
        public final TextView emailTv;
        public final ImageView icon;
        public ViewTag(View v) {
            nameTv = ((TextView) v.findViewById(android.R.id.title));
            emailTv = ((TextView) v.findViewById(android.R.id.text1));
            icon = ((ImageView) v.findViewById(android.R.id.icon));
        }
    }
}
