package com.belretra.traffic.view.custom.lbanners.adapter;

import android.content.Context;
import android.view.View;

import com.belretra.traffic.view.custom.lbanners.LMBanners;

/**
 * Builds the page that LMBanners shows for one item.
 */
public interface BannerViewFactory<T> {

    View createView(LMBanners lBanners, Context context, int position, T data);
}
