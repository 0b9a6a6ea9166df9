package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;

/**
 * Invites the user to share the app once the last threat is removed.
 */
public class ShareInvitation {
    public static void show(Context context) {
        String product = ProductInfo.getString(context, "product_name");
        ShareManager.showShare(context, context.getString(R.string.vsm_share_title),
                context.getString(R.string.vsm_share_summary), context.getString(R.string.share_tip, product),
                context.getString(R.string.vsm_share_summary), context.getString(R.string.vsm_share_title),
                context.getString(R.string.vsm_share_body, product), "Out-App-Share-VSM");
    }
}
