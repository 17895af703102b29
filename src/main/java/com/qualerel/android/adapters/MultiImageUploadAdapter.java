/*
 * Backs a grid of media-store image thumbnails in which the user ticks up to 20 pictures for
 * upload. The caller fills the public cursor, count and three arrays, each holding at least count
 * entries, and supplies the context and the upload button before any views are requested. getView
 * loads micro thumbnails lazily into thumbnails and file paths into arrPath, dropping cached
 * bitmaps 100 positions behind the scroll direction. A tap on either the check box or the image
 * flips that entry in thumbnailsselection, keeps the selected counter in step and writes the
 * counter onto the upload button.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.objects.CheckImageViewHolder;

public class MultiImageUploadAdapter extends BaseAdapter {
    /** The parent context */
    private Context context;

    /**
     * Rows are read in reverse order, so adapter position 0 uses the cursor's last row.
     */
    public Cursor imagecursor;
    /**
     * Per-position bitmap cache; an entry stays null until it is loaded, and returns to null when
     * it is evicted.
     */
    public Bitmap[] thumbnails;
    /**
     * Selection state per adapter position; it decides the check box state whenever a row is
     * rebound.
     */
    public boolean[] thumbnailsselection;
    public String[] arrPath;
    /**
     * Number of positions shown; it must not exceed the cursor's row count or the lengths of the
     * arrays.
     */
    public int count;
    /**
     * Position at the last eviction, compared with the current position to tell the scroll
     * direction.
     */
    private int last = 0;

    private final LayoutInflater mInflater;

    private Button uploadButton;
    private View multiUploadView;
    /**
     * Number of true entries in thumbnailsselection, changed only by the click listeners.
     */
    private int selected;
    private final int release;

    public MultiImageUploadAdapter(LayoutInflater inflater) {
        mInflater = inflater;
        selected = 0;
        release = 150;
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setButton(Button button) {
        uploadButton = button;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Loading and eviction run only for positions without a cached bitmap; cached positions go
        // straight to binding.
        if (thumbnails[position] == null) {
            int id;
            int index;
            int imagestart = 100; // These defines the number of bitmaps that the cache will keep at all time.
            // Example: with count 300, position 0 reads cursor row 299 and position 299 reads row
            // 0.
            index = count - position - 1;
            int columnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
            // Example with count 300: with last at 120, position 150 clears thumbnails[50] and
            // sets last to 150. Position 120 is then below both 200 and 150, so it clears
            // thumbnails[220]. Positions up to 100 never evict while scrolling down, and positions
            // 200 and above never evict while scrolling up.
            if (position > imagestart && position > last) { // If it entered here it scrolled down.
                thumbnails[position - imagestart] = null;
                last = position;
            } else if (position < count - imagestart && position < last) { // It entered here it scrolled up.
                thumbnails[position + imagestart] = null;
                last = position;
            }
            imagecursor.moveToPosition(index);
            id = imagecursor.getInt(columnIndex);
            int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
            thumbnails[position] = MediaStore.Images.Thumbnails.getThumbnail(
                context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);
            arrPath[position] = imagecursor.getString(dataColumnIndex);
        }
        CheckImageViewHolder holder;
        if (convertView == null) {
            holder = new CheckImageViewHolder();
            convertView = mInflater.inflate(R.layout.imagecheckbox, null);
            holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);

            holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (CheckImageViewHolder) convertView.getTag();
        }
        multiUploadView = convertView;
        LogHelper.d("MultiImageUploadView image bounds " + convertView.getHeight() + " " + convertView.getWidth());
        // Both views take the position as their id, so the listeners read the index from the check
        // box id instead of capturing the position.
        holder.checkbox.setId(position);
        holder.imageview.setId(position);
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                int id = cb.getId();
                // The cap is 20 selections: once 20 are selected, a tap on an unselected entry is
                // refused, but deselecting still works. The message quotes the current count,
                // which is 20 at that point.
                if (selected > 19 && !thumbnailsselection[id]){
                    Toast.makeText(context, "You've reached the maximum upload limit of " +selected+ " uploads.", Toast.LENGTH_LONG).show();
                    // The check box has already toggled itself on click, so this undoes the tick.
                    cb.setChecked(false);
                    return;
                }

                if (thumbnailsselection[id]) {
                    cb.setChecked(false);
                    thumbnailsselection[id] = false;
                    selected--;
                } else {
                    cb.setChecked(true);
                    thumbnailsselection[id] = true;
                    selected++;
                }
                uploadButton.setText("Upload " + selected);
            }
        });
        final CheckBox setBox = holder.checkbox;
        // A tap on the thumbnail runs the same toggle through the row's check box, which was
        // captured when the row was bound.
        holder.imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = setBox;
                int id = cb.getId();
                if (selected > 19 && !thumbnailsselection[id]) {
                    Toast.makeText(context, "You've reached the maximum upload limit of " + selected + " uploads.", Toast.LENGTH_LONG).show();
                    cb.setChecked(false);
                    return;
                }

                if (thumbnailsselection[id]) {
                    cb.setChecked(false);
                    thumbnailsselection[id] = false;
                    selected--;
                } else {
                    cb.setChecked(true);
                    thumbnailsselection[id] = true;
                    selected++;
                }
                uploadButton.setText("Upload " + selected);
            }
        });

        // The thumbnail is set as the background so it fills the ImageView. setBackground exists
        // only from API 16, so older versions use setBackgroundDrawable.
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), thumbnails[position]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.imageview.setBackground(bd);
        } else {
            holder.imageview.setBackgroundDrawable(bd);
        }
        // Restores the tick from the selection array, because a recycled row may still show
        // another position's state.
        holder.checkbox.setChecked(thumbnailsselection[position]);
        holder.id = position;
        return convertView;
    }

}
