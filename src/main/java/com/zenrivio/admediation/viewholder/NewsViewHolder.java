/*
 * Holds the views of a news card whose cover sits in a LinearLayout. startLoading shows an
 * animated spinner in the cover image, centred by gravity with fixed margins. showCover or
 * applyCoverMargins replace those params with margins read from integer resources, and stopLoading
 * hides the cover once a spinner exists. The title setters pair a title with one of three fixed
 * attribution labels.
 */
package com.zenrivio.admediation.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.admediation.discovery.DiscoverAdapter;
import com.zenrivio.admediation.R;
import com.zenrivio.android.diagnostics.Log2;
import com.squareup.picasso.Picasso;

public class NewsViewHolder extends RecyclerView.ViewHolder {

    private final String TAG = NewsViewHolder.class.getSimpleName();
    public ImageView coverImage;
    /**
     * Set only by startLoading; stopLoading does nothing while it is null.
     */
    public AnimationDrawable progressDrawable;
    private TextView poweredByView;
    private ImageView sourceLogo;
    private TextView titleView;
    public ViewGroup parent;

    public NewsViewHolder(View itemView,
                          ViewGroup parent) {
        super(itemView);
        this.parent = parent;

        titleView = (TextView) itemView.findViewById(R.id.title);
        coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
        sourceLogo = (ImageView) itemView.findViewById(R.id.source_logo);
        poweredByView = (TextView) itemView.findViewById(R.id.poweredby);
    }

    public void applyCoverMargins(Context context) {
        // This does not stop a running spinner. The new params drop the centre gravity and spinner
        // margins, and the resource values are used as pixels.
        LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        coverLayoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
          context.getResources().getInteger(R.integer.coverimage_top_margin),
          0,
          0);
        coverImage.setLayoutParams(coverLayoutParams);

    }

    public void showCover(Context context, Bitmap bitmap) {
        coverImage.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        coverLayoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
          context.getResources().getInteger(R.integer.coverimage_top_margin),
          0,
          0);
        coverImage.setLayoutParams(coverLayoutParams);
        // The bitmap goes to the view returned by DiscoverAdapter.resizeCoverImage, which is given
        // the parent to size against.
        DiscoverAdapter.resizeCoverImage(context, parent, bitmap, coverImage)
          .setImageBitmap(bitmap);
    }

    public void loadSourceLogo(Context context, String imageUrl) {
        try {
            // There is no resize here, so the logo loads at its natural size. Exceptions thrown
            // while setting up the request are only logged.
            Picasso.with(context).load(imageUrl)
              .into(sourceLogo);
        } catch (Exception e) {
            Log2.error(TAG, e.getMessage());
        }
    }


    /**
     * Each bind method overwrites both the label and the title, so the last one called wins.
     */
    public void bindNewsApiTitle(String title) {
        poweredByView.setText("Powered by News API");
        titleView.setText(title);
    }

    public void bindAuthorityTitle(String title) {
        poweredByView.setText("Powered by Android Authority");
        titleView.setText(title);
    }

    public void bindShortAuthorityTitle(String title) {
        poweredByView.setText("Powered by AA");
        titleView.setText(title);
    }

    public void stopLoading() {
        if (progressDrawable != null) {
            progressDrawable.stop();
            // progressDrawable is kept after stopping, so later calls hide the cover again.
            coverImage.setVisibility(View.GONE);
        }
    }


    public void startLoading() {

        LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 30, 10, 10);
        // Gravity centres the spinner inside the LinearLayout, the counterpart of CENTER_IN_PARENT
        // in the RelativeLayout holder.
        params.gravity = Gravity.CENTER;

        coverImage.setLayoutParams(params);

        coverImage.setVisibility(View.VISIBLE);
        coverImage.setImageResource(R.drawable.progressbar_animation);
        // The cast requires progressbar_animation to be an AnimationDrawable, and the null check
        // guards against a missing drawable.
        progressDrawable = (AnimationDrawable) coverImage.getDrawable();

        if (progressDrawable != null && !progressDrawable.isRunning()) {
            progressDrawable.start();
        }
    }

}
