/*
 * Supplies the slides of a seven-page introduction to a Gallery. It inflates one slide layout and
 * fills it with the background, icon, title, text and page counter for its position. The item list
 * only sets how many slides there are and what getItem returns; the slide contents come from
 * resources chosen by position. The previous and next buttons step the gallery by sending it D-pad
 * left and right key events, and the close button removes the flipper's current child. The public
 * inflater, flipper and gallery fields must be assigned before the gallery asks for views, since
 * getView uses all three.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.R;

import java.util.ArrayList;

public class IntroductionAdapter extends BaseAdapter {

    /**
     * Assigned from outside the class; getView inflates every new slide with it.
     */
    public LayoutInflater inflater;
    /**
     * Serves as the parent for inflation and as the target of the close button, which removes its
     * displayed child.
     */
    public ViewFlipper flipper;
    public Context context;
    /**
     * Receives the synthetic D-pad key events from the next and previous buttons, which scroll it
     * by one slide.
     */
    public Gallery gallery;
    private final ArrayList<String> items;

    /**
     * Only the list is kept; the context argument is not stored, and the public context field is
     * left as it is.
     */
    public IntroductionAdapter(Context context, ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The slide count follows the list size, but getView has content branches only for
        // positions 0 to 6.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A slide is inflated only when there is no view to reuse. Its layout params are then
            // replaced with Gallery params that make each slide fill the gallery.
            convertView = inflater.inflate(R.layout.intro_slide, flipper, false);
            Gallery.LayoutParams l =
                    new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
            convertView.setLayoutParams(l);
        }

        ImageView i = (ImageView)convertView.findViewById(R.id.intro_picture);

        // Darkens the square panel behind the text; see shader for the version check.
        shader(convertView.findViewById(R.id.intro_square));

        Button close = (Button)convertView.findViewById(R.id.intro_close_button);
        // A new listener is set on each bind, replacing the one left on a recycled slide.
        close.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes whatever child the flipper is displaying, not anything tied to this
                // slide's position.
                flipper.removeView(flipper.getCurrentView());
            }
        });

        // Positions 0 to 5 get a next button; the last slide (position 6) hides it with GONE, so
        // the button takes no space.
        if (position < 6) {
            ImageButton moveNext = (ImageButton)convertView.findViewById(R.id.intro_next_button);
            moveNext.setVisibility(ImageButton.VISIBLE);
            moveNext.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps the gallery one slide right, as a D-pad press would. KeyEvent(0, 0) is
                    // a key-down event with key code 0, but Gallery acts on the key code argument
                    // passed beside it.
                    gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0));
                }
            });
        } else {
            ImageButton moveNext = (ImageButton)convertView.findViewById(R.id.intro_next_button);
            moveNext.setVisibility(ImageButton.GONE);
        }

        // The first slide uses INVISIBLE rather than GONE, so the hidden previous button still
        // keeps its space in the layout.
        if (position == 0) {
            ImageButton movePrevious = (ImageButton)convertView.findViewById(R.id.intro_previous_button);
            movePrevious.setVisibility(ImageButton.INVISIBLE);
        } else {
            ImageButton movePrevious = (ImageButton)convertView.findViewById(R.id.intro_previous_button);
            movePrevious.setVisibility(ImageButton.VISIBLE);
            movePrevious.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0));
                }
            });
        }

        // Every field is set again on each call because convertView may be a recycled slide that
        // still shows another page.
        if (position == 0) {
            // Position 0 maps to the first background, icon and strings and to the counter 1/7.
            // Each later branch raises every index by one, so position 4 shows slide 5 and the
            // counter 5/7.
            convertView.setBackgroundResource(R.drawable.intro_background_1);
            i.setImageResource(R.drawable.intro_icon_1);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_1_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_1_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            n.setText("1/7");
        } else if (position == 1) {
            convertView.setBackgroundResource(R.drawable.intro_background_2);
            i.setImageResource(R.drawable.intro_icon_2);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_2_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_2_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            n.setText("2/7");

        } else if (position == 2) {
            convertView.setBackgroundResource(R.drawable.intro_background_3);
            i.setImageResource(R.drawable.intro_icon_3);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_3_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_3_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            n.setText("3/7");
        } else if (position == 3) {
            convertView.setBackgroundResource(R.drawable.intro_background_4);
            i.setImageResource(R.drawable.intro_icon_4);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_4_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_4_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            n.setText("4/7");
        } else if (position == 4) {
            convertView.setBackgroundResource(R.drawable.intro_background_5);
            i.setImageResource(R.drawable.intro_icon_5);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_5_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_5_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            n.setText("5/7");
        } else if (position == 5) {
            convertView.setBackgroundResource(R.drawable.intro_background_6);
            i.setImageResource(R.drawable.intro_icon_6);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_6_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_6_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            n.setText("6/7");
        } else if (position == 6) {
            convertView.setBackgroundResource(R.drawable.intro_background_7);
            i.setImageResource(R.drawable.intro_icon_7);
            TextView title = (TextView)convertView.findViewById(R.id.intro_title);
            title.setText(R.string.intro_slide_7_title);
            TextView t = (TextView)convertView.findViewById(R.id.intro_message_text);
            t.setText(R.string.intro_slide_7_text);
            TextView n = (TextView)convertView.findViewById(R.id.intro_slide_number);
            // The counters are literals, so adding a slide means changing every "n/7" string as
            // well as the next-button limit of 6 above.
            n.setText("7/7");
        }

        return convertView;
    }


    /**
     * On API 11 and above, paints the view black at 20% opacity to give a translucent dark panel.
     * setAlpha does not exist below API 11, so on older versions the view keeps the look its
     * layout gives it.
     */
    void shader(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setBackgroundColor(Color.BLACK);
            v.setAlpha(0.2f);
        }
    }

    /**
     * Switches the field to a software layer before adding a black shadow with radius 10 and zero
     * offset, which spreads evenly around the glyphs.
     */
    public void shadeText(TextView textField) {
        textField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textField.setShadowLayer(10.0f, 0.0f, 0.0f, Color.BLACK);
    }

}
