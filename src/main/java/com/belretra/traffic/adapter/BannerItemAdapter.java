/*
 * Builds one carousel page per Banner: it inflates an item layout, loads the image from
 * AppConfig.ossUrl joined with the banner's image path, and makes a tap open WebViewActivity with
 * the banner's name and HTML URL as extras. The context given to the constructor is used for
 * inflating and for starting the activity, while the context passed into createView goes only to
 * the image loader.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belretra.traffic.AppConfig;
import com.belretra.traffic.bean.Banner;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.view.activities.WebViewActivity;
import com.belretra.traffic.view.custom.lbanners.LMBanners;
import com.belretra.traffic.view.custom.lbanners.adapter.BannerViewFactory;

public class BannerItemAdapter implements BannerViewFactory<Banner> {

    /**
     * Kept from construction and used later in the click listener, so it must be able to start an
     * activity.
     */
    private Context                         context;

    public BannerItemAdapter(Context con) {
        this.context = con;
    }

    @Override
    public View createView(LMBanners lmBanners, Context context, int position, final Banner banner) {
        View view  = LayoutInflater.from(this.context).inflate(R.layout.banners_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.id_image);
        // The same default banner drawable is passed for both fallback arguments of the loader.
        ImageLoader.loadImageResized(context, image, AppConfig.ossUrl + banner.getImgUrl(), R.drawable.def_banner, R.drawable.def_banner);

        // Name and URL are read once at bind time into finals, so a later tap opens the page of
        // this banner.
        final String bannerName = banner.getName();
        final String bannerUrl = banner.getHtmlUrl();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(BannerItemAdapter.this.context, WebViewActivity.class);
                intent.putExtra("name", bannerName);
                intent.putExtra("url", bannerUrl);
                BannerItemAdapter.this.context.startActivity(intent);
            }
        });
        return view;
    }
}
