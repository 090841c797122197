package com.talleren.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talleren.R;

import java.io.File;

public class ImageUtils {

    /*
     * set place holder for Fresco library
     */
    public static void setPlaceHolderFresco(SimpleDraweeView draweeView) {
        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        // FIT_XY stretches the placeholder to fill the view on both axes, ignoring its aspect
        // ratio.
        hierarchy.setPlaceholderImage(R.drawable.icon_les_bon_placeholder, ScalingUtils.ScaleType.FIT_XY);
    }

    /*
     * remove cache for Fresco library
     */
    public static void removeCacheForFrescoLib(String url,Activity activity) {
        // Picks the same Uri form that setImageUriLocalStorage returns for this path. That lets an
        // image shown through that Uri be evicted from the memory cache.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(url)));
        }else {
            Fresco.getImagePipeline().evictFromMemoryCache(getFileUriForNougat(activity, new File(url)));
        }
        // Both disk caches are cleared for a key built from the raw string passed in, not from the
        // Uri, so the argument must match the string the entry was keyed by.
        Fresco.getImagePipelineFactory().getMainFileCache().remove(new SimpleCacheKey(url));
        Fresco.getImagePipelineFactory().getSmallImageFileCache().remove(new SimpleCacheKey(url));
    }


    public static Uri setImageUriLocalStorage(String filePath,Activity activity) {
        Uri imageUri = null;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            imageUri = Uri.fromFile(new File(filePath));
        }else {
            imageUri = getFileUriForNougat(activity, new File(filePath));
        }
        return imageUri;
    }

    public static Uri getFileUriForNougat(Activity activity, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority, and the authority must match a provider declared for the
        // app.
        Uri providerUri = FileProvider.getUriForFile(activity, "com.facebook.drawee.backends.pipeline.provider", file);
        return providerUri;
    }

    /**
     * Uri.parse does not validate its input; a malformed string still yields a Uri.
     */
    public static Uri setImageUriNetworkUrl(String imageUrl) {
        Uri imageUri = Uri.parse(imageUrl);
        return imageUri;
    }
   
}
