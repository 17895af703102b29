/*
 * Groups a checkbox, an image view and an integer id in one holder.
 */
package com.qualerel.android.objects;

import android.widget.CheckBox;
import android.widget.ImageView;

public class CheckImageViewHolder {
    public CheckBox checkbox;
    public int id;
    public ImageView imageview;
}
