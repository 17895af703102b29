/*
 * Keeps references to a row's icon, four text views and spinner image.
 */
package com.qualerel.android.objects;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView icon;
    public TextView h1;
    public TextView h2;
    public TextView h3;
    public TextView h4;
    public ImageView spinner;
}
