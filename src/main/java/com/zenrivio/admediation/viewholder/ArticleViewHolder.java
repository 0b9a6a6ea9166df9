/*
 * Holds the views of an article card laid out in a RelativeLayout. startLoading puts an animated
 * spinner into the cover image, centred with fixed margins. showCover or applyCoverMargins later
 * replace those layout params with resource margins, and stopLoading hides the cover once a
 * spinner was started. The parent that is passed in is used to size the cover bitmap and the
 * source logo.
 */
package com.zenrivio.admediation.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.admediation.discovery.DiscoverAdapter;
import com.zenrivio.admediation.R;
import com.zenrivio.android.diagnostics.Log2;
import com.squareup.picasso.Picasso;

public class ArticleViewHolder extends RecyclerView.ViewHolder {
    private final String TAG = ArticleViewHolder.class.getSimpleName();
    public ImageView coverImage;
    private TextView poweredByView;
    private ImageView sourceLogo;
    /**
     * Set only by startLoading and null before it, which is why stopLoading and applyCoverMargins
     * check it.
     */
    public AnimationDrawable progressDrawable;
    private TextView titleView;
    public ViewGroup parent;

    public ArticleViewHolder(View itemView, ViewGroup parent) {
        super(itemView);
        this.parent = parent;
        titleView = (TextView) itemView.findViewById(R.id.title);
        coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
        poweredByView = (TextView) itemView.findViewById(R.id.poweredby);
        sourceLogo = (ImageView) itemView.findViewById(R.id.source_logo);
    }

    public void applyCoverMargins(Context context) {
        if (progressDrawable != null) {
            progressDrawable.stop();
        }
        // Uses fresh params rather than edited ones, so the CENTER_IN_PARENT rule and spinner
        // margins from startLoading are dropped. setMargins takes pixels, so the integer resources
        // are read as pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
          context.getResources().getInteger(R.integer.coverimage_top_margin),
          0,
          0);
        coverImage.setLayoutParams(layoutParams);
    }

    public void showCover(Context context, Bitmap bitmap) {
        coverImage.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
          context.getResources().getInteger(R.integer.coverimage_top_margin),
          0,
          0);
        coverImage.setLayoutParams(layoutParams);
        // The bitmap is set on the view returned by DiscoverAdapter.resizeCoverImage, replacing
        // the spinner drawable.
        DiscoverAdapter.resizeCoverImage(context, parent, bitmap, coverImage)
          .setImageBitmap(bitmap);
    }

    public void loadSourceLogo(Context context, String imageUrl) {
        try {
            // A target height of 0 lets Picasso keep the aspect ratio at the parent's width. If
            // the parent is not laid out yet, its width is 0 and Picasso rejects the resize; the
            // catch only logs the message.
            Picasso.with(context).load(imageUrl)
              .resize(parent.getWidth(), 0)
              .into(sourceLogo);
        } catch (Exception e) {
            Log2.error(TAG, e.getMessage());
        }
    }

    /**
     * Sets the full attribution label, while bindShortAuthorityTitle sets the abbreviated one.
     */
    public void bindAuthorityTitle(String title) {
        poweredByView.setText("Powered by Android Authority");
        titleView.setText(title);
    }

    public void bindShortAuthorityTitle(String title) {
        poweredByView.setText("Powered by AA");
        titleView.setText(title);
    }

    public void stopLoading() {
        // The drawable field is not cleared, so later calls still hide the cover.
        if (progressDrawable != null) {
            progressDrawable.stop();
            coverImage.setVisibility(View.GONE);
        }
    }


    public void startLoading() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These are fixed pixel margins, unlike the resource margins used in showCover.
        params.setMargins(10, 30, 10, 10);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        coverImage.setLayoutParams(params);

        coverImage.setVisibility(View.VISIBLE);
        coverImage.setImageResource(R.drawable.progressbar_animation);
        // progressbar_animation must resolve to an AnimationDrawable, or this cast throws.
        progressDrawable = (AnimationDrawable) coverImage.getDrawable();

        if (progressDrawable != null && !progressDrawable.isRunning()) {
            progressDrawable.start();
        }
    }
}
